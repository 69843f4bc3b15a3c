/*
 * Base class for the Robolectric tests. Before each test it starts WebApiServer and points
 * SpotifyService at its address and token. It also resets every shared singleton (user, plan,
 * remote, player, current track and notes) so nothing carries over between tests; the server stops
 * after each test. waitFor drives the main looper until a condition holds, signIn goes through
 * MainActivity's login, and note saves a note through Notes.
 */
package com.cyrovik.spotinotes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.ArrayMap
import android.widget.Button

import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Note
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.webapi.WebApiServer
import com.spotify.android.appremote.api.PlayerApi
import com.spotify.protocol.types.PlayerState
import com.spotify.sdk.android.auth.AuthorizationResponse

import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/**
 * Each test gets the Web API replacement, a signed-out app, an empty notes file and a stopped player.
 */
abstract class AppTest {
    lateinit var server: WebApiServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startWebApi() {
        server = WebApiServer()
        // These have to be set before any activity makes a request, because SpotifyService reads
        // apiUrl and the token each time it builds one.
        SpotifyService.apiUrl = server.url
        SpotifyService.token = server.token
        SpotifyService.currentUser = null
        SpotifyService.userisPremium = false
        SpotifyService.mSpotifyAppRemote = null
        // A stopped player: no track, and paused.
        PlayerApi.state = PlayerState(null, true)
        CurrentPlayedTrack.trackLink = null
        CurrentPlayedTrack.trackState = PlayingState.STOPPED
        // Both in-memory collections are emptied before Init, so only what Init loads is present.
        Notes.notesArray = ArrayMap()
        Notes.notesArraySorted.clear()
        Notes.Init(context)
    }

    @After
    fun stopWebApi() = server.stop()

    /** Runs the main looper, step ms a step (0: only what is due now), until what holds (10 s at most). */
    fun waitFor(step: Long = 100, what: () -> Boolean) {
        // Ten-second deadline; once it passes, check throws IllegalStateException with "timed
        // out".
        val end = System.currentTimeMillis() + 10000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives OkHttp threads time to deliver replies. Idling then runs main-looper
            // tasks due within the next step milliseconds of looper time, for example up to 100 ms
            // per pass by default.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        }
    }

    /** Starts the app and answers its sign-in request the way the sign-in service would. */
    fun signIn(answer: Uri = Uri.parse("${MainActivity.REDIRECT_URI}#access_token=${server.token}&token_type=Bearer&expires_in=3600")): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With ISLOGIN already set, MainActivity opened the login screen itself in onCreate;
        // otherwise the click does it. Either way exactly one login request is pending.
        if (!context.getSharedPreferences("preloaddata", Context.MODE_PRIVATE).getBoolean("ISLOGIN", false)) {
            main.findViewById<Button>(R.id.main_signin_button).performClick()
        }
        val login = shadowOf(main).nextStartedActivityForResult
        // The default answer carries server.token in the URI fragment and becomes a TOKEN
        // response. An answer with an error query parameter becomes an ERROR response instead.
        val reply = Bundle().apply { putParcelable("response", AuthorizationResponse.fromUri(answer)) }
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("EXTRA_AUTH_RESPONSE", reply))
        // Runs the UI updates and the fragment commit that onActivityResult posted.
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * Saves through Notes.SaveNote, so the note is in memory and stored as a real save would be;
     * the note is returned so callers can adjust it.
     */
    fun note(link: String, title: String, text: String = ""): Note = Note().apply {
        trackLink = link
        quickNote = title
        fullNote = text
        Notes.SaveNote(this)
    }
}
