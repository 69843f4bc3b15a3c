package com.cyrovik.spotinotes.classes

import android.util.Log

import com.cyrovik.spotinotes.JSON.SpotifyUserJSON
import com.google.gson.Gson
import com.spotify.android.appremote.api.SpotifyAppRemote

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * The signed-in user's Web API calls (each reply, or a 503 when none came, goes to its callback on
 * OkHttp's thread) and the player through the App Remote.
 */
object SpotifyService {
    // The Web API's base address; runs and tests set the property to the replacement on this machine.
    var apiUrl: String = System.getProperty("spotinotes.webapi") ?: "https://api.spotify.com/v1/"
    var token: String? = null
    var mSpotifyAppRemote: SpotifyAppRemote? = null
    var currentUser: SpotifyUserJSON? = null
    var userisPremium: Boolean = false
    private val client = OkHttpClient()

    private fun get(path: String, callback: (Response) -> Unit) {
        val request = Request.Builder().url(apiUrl + path).header("Authorization", "Bearer $token").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SpotifyService", e.toString())
                // A request that got no reply reaches its caller as an unsuccessful one, so a load
                // waiting on it ends.
                callback(Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1).code(503).message(e.toString()).build())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use(callback)
            }
        })
    }

    /** The API takes the id after the last ":" of a spotify:track:… or spotify:playlist:… link. */
    fun idOf(link: String) = link.substringAfterLast(":")

    fun loadCurrentUser() = get("me") { resp ->
        if (resp.isSuccessful) {
            currentUser = Gson().fromJson(resp.body?.string(), SpotifyUserJSON::class.java)
            userisPremium = currentUser?.product == "premium"
        }
    }

    fun getTrackInfoFromIDS(links: List<String>, callback: (Response) -> Unit) =
        get("tracks?ids=" + links.joinToString(",") { idOf(it) }, callback)

    fun getTrackInfoFromLink(link: String, callback: (Response) -> Unit) = getTrackInfoFromIDS(listOf(link), callback)

    fun getPlayListTracks(link: String, offset: Int, callback: (Response) -> Unit) =
        get("playlists/${idOf(link)}/tracks?offset=$offset&limit=100", callback)

    fun getUserPlaylists(callback: (Response) -> Unit) = get("me/playlists?limit=50", callback)

    fun play(uri: String) {
        mSpotifyAppRemote?.playerApi?.play(uri)
    }

    fun pause() {
        mSpotifyAppRemote?.playerApi?.pause()
    }

    fun resume() {
        mSpotifyAppRemote?.playerApi?.resume()
    }

    /** Calls back with the player's state; a player with no track is STOPPED. */
    fun playingState(callback: (PlayingState) -> Unit) {
        mSpotifyAppRemote?.playerApi?.playerState?.setResultCallback { state ->
            callback(
                when {
                    state.track == null -> PlayingState.STOPPED
                    state.isPaused -> PlayingState.PAUSED
                    else -> PlayingState.PLAYING
                }
            )
        }
    }
}
