/*
 * Runs sign-in and then the main tabs. onCreate wires the sign-in button and the bottom
 * navigation. If the "ISLOGIN" flag in the "preloaddata" preferences is set, it opens the login
 * screen at once; otherwise it shows the sign-in panel. The login result comes back through
 * onActivityResult under AUTH_REQUEST. A token is stored in SpotifyService, the flag is set, the
 * profile load and notes start, and the tabs appear by selecting the current-played item.
 * startspotistream is separate: it connects the App Remote and keeps CurrentPlayedTrack in step
 * with player state events.
 */
package com.cyrovik.spotinotes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.cyrovik.spotinotes.JSON.SpotifySeveralTracksJSON
import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.classes.getwebdata
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.ui.currentplayed.CurrentPlayedFragment
import com.cyrovik.spotinotes.ui.mynotes.MyNotesFragment
import com.cyrovik.spotinotes.ui.playlists.PlaylistsFragment
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

/**
 * The start: signs in (asking at once when ISLOGIN is set, else after the sign-in button), then shows
 * the tabs: the playing track, the playlists and My notes.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        // The app's client id and redirect address as registered with Spotify's developer dashboard.
        const val CLIENT_ID = "spotinotes-client-id"
        const val REDIRECT_URI = "spotinotes://callback"
        /**
         * Request code for the login activity; onActivityResult passes results with any other code
         * on to super only.
         */
        const val AUTH_REQUEST = 1337
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.main_signin_button).setOnClickListener { signin() }
        // Each selection builds a new fragment and replaces whatever sits in main_fragment;
        // returning true marks the item as selected. Any id other than playlists and my notes
        // falls through to CurrentPlayedFragment.
        findViewById<BottomNavigationView>(R.id.main_nav).setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.nav_playlists -> PlaylistsFragment()
                R.id.nav_mynotes -> MyNotesFragment()
                else -> CurrentPlayedFragment()
            }
            supportFragmentManager.beginTransaction().replace(R.id.main_fragment, fragment).commit()
            true
        }

        // Only the token branch of onActivityResult sets ISLOGIN, so after one successful sign-in,
        // later starts open the login screen without waiting for the button.
        if (getSharedPreferences("preloaddata", MODE_PRIVATE).getBoolean("ISLOGIN", false)) signin()
        else showsignin(getString(R.string.text_signin))
    }

    /**
     * Asks for a token response with three scopes: the private profile (read for the plan in
     * loadCurrentUser), private playlists, and remote control of the player. The answer arrives in
     * onActivityResult under AUTH_REQUEST.
     */
    fun signin() {
        val request = AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.TOKEN, REDIRECT_URI)
            .setScopes(arrayOf("user-read-private", "playlist-read-private", "app-remote-control"))
            .build()
        AuthorizationClient.openLoginActivity(this, AUTH_REQUEST, request)
    }

    fun showsignin(message: String?) {
        findViewById<TextView>(R.id.main_signin_message).text = message
        findViewById<View>(R.id.main_signin).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != AUTH_REQUEST) return
        val response = AuthorizationClient.getResponse(resultCode, data)
        when (response.type) {
            AuthorizationResponse.Type.TOKEN -> {
                // The token has to be stored before loadCurrentUser, because SpotifyService builds
                // each request's Authorization header from it.
                SpotifyService.token = response.accessToken
                getSharedPreferences("preloaddata", MODE_PRIVATE).edit().putBoolean("ISLOGIN", true).apply()
                SpotifyService.loadCurrentUser()
                Notes.Init(this)
                findViewById<View>(R.id.main_signin).visibility = View.GONE
                findViewById<View>(R.id.main_fragment).visibility = View.VISIBLE
                val nav = findViewById<BottomNavigationView>(R.id.main_nav)
                nav.visibility = View.VISIBLE
                // Setting selectedItemId fires the listener set in onCreate, which commits
                // CurrentPlayedFragment into the now visible main_fragment.
                nav.selectedItemId = R.id.nav_currentplayed
            }
            // An error response shows its error text, for example "access_denied" in
            // MainActivityTest. Every other type, such as a cancelled login, shows the cancelled
            // message and leaves the tabs hidden.
            AuthorizationResponse.Type.ERROR -> showsignin(response.error)
            else -> showsignin(getString(R.string.text_signin_cancelled))
        }
    }

    /**
     * Connects the player with the given context (a bare MainActivity() has none of its own), writes
     * the status into con, and keeps CurrentPlayedTrack on the playing track; a new track's fields
     * change together once its cover is fetched, the link last.
     */
    fun startspotistream(con: TextView? = null, context: Context? = null) {
        // A caller without an attached activity passes its own context; SpotifyServiceTest does
        // this by calling MainActivity().startspotistream(context = context).
        val ctx = context ?: this
        val params = ConnectionParams.Builder(CLIENT_ID).setRedirectUri(REDIRECT_URI).build()
        SpotifyAppRemote.connect(ctx, params, object : Connector.ConnectionListener {
            override fun onConnected(appRemote: SpotifyAppRemote) {
                SpotifyService.mSpotifyAppRemote = appRemote
                con?.text = ctx.getString(R.string.status_spotify_connected)
                // Each event updates play or pause. The track fields change only when the event's
                // uri differs from trackLink, which the lookup callback writes last.
                appRemote.playerApi.subscribeToPlayerState().setEventCallback { state ->
                    CurrentPlayedTrack.trackState = if (state.isPaused) PlayingState.PAUSED else PlayingState.PLAYING
                    val track = state.track
                    if (track != null && track.uri != CurrentPlayedTrack.trackLink) {
                        SpotifyService.getTrackInfoFromLink(track.uri) { resp ->
                            CurrentPlayedTrack.trackImageBitmap = try {
                                // The cover is the first image of the album of the first returned
                                // track. A failed request has no body, so Gson yields null and
                                // .tracks throws. That case, an unparsable body, an empty list or
                                // a failed download all end in a null bitmap.
                                val images = Gson().fromJson(resp.body?.string(), SpotifySeveralTracksJSON::class.java).tracks[0].album.images
                                getwebdata().getBitmapFromURL(images[0].url, ctx)
                            } catch (e: Exception) {
                                null
                            }
                            // These writes run on OkHttp's callback thread, after the cover
                            // download, not on the UI thread.
                            CurrentPlayedTrack.trackname = track.name
                            CurrentPlayedTrack.trackAuthor = track.artist.name
                            CurrentPlayedTrack.trackLink = track.uri
                        }
                    }
                }
            }

            // A failed connection only changes the status text; mSpotifyAppRemote keeps whatever
            // it held before.
            override fun onFailure(error: Throwable) {
                con?.text = ctx.getString(R.string.status_spotify_disconnected)
            }
        })
    }
}
