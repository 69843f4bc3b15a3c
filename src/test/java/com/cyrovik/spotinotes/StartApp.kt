package com.cyrovik.spotinotes

import android.widget.TextView

import com.cyrovik.spotinotes.classes.SpotifyService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.spotify.android.appremote.api.PlayerApi
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README): MainActivity under Robolectric against the Web API replacement. It plays
 * the host's part only: it answers the sign-in request with a token and lets the phone's player play a
 * track, then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        val main = signIn()
        PlayerApi.state = PlayerState(Track(Artist("Neon Bloom"), "City at Night", "spotify:track:6habFhsOp2NvshLv26DqMb"), false)
        val track = main.findViewById<TextView>(R.id.textView_TrackName)
        waitFor { track.text.toString() == PlayerApi.state.track?.name && SpotifyService.currentUser != null }
        val menu = main.findViewById<BottomNavigationView>(R.id.main_nav).menu
        println("Signed in as: " + SpotifyService.currentUser?.display_name)
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        println("Player: " + main.findViewById<TextView>(R.id.mToolBarCP_TextView_ConStatus).text)
        println("Playing: ${track.text} by ${main.findViewById<TextView>(R.id.textView_TrackArtist).text}")
    }
}
