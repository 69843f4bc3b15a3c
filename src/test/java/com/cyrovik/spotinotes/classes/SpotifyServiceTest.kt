/*
 * Connects the player through startspotistream on a bare MainActivity with the application
 * context. It then plays, pauses and resumes through SpotifyService, checking playingState after
 * each step, and waits until the subscription has copied the track into CurrentPlayedTrack.
 */
package com.cyrovik.spotinotes.classes

import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.MainActivity
import com.spotify.android.appremote.api.PlayerApi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotifyServiceTest : AppTest() {
    /**
     * Reads the state synchronously; the result stays null if no remote is connected or the
     * callback has not run by the time playingState returns.
     */
    private fun state(): PlayingState? {
        var result: PlayingState? = null
        SpotifyService.playingState { result = it }
        return result
    }

    @Test
    fun playAndPauseThroughTheConnectedPlayerChangeThePlayingState() {
        MainActivity().startspotistream(context = context)
        // AppTest leaves the player with no track, which playingState maps to STOPPED.
        assertEquals(PlayingState.STOPPED, state())
        SpotifyService.play("spotify:track:3n3Ppam7vgaVa1iaRUc9Lp")
        assertEquals(PlayingState.PLAYING, state())
        SpotifyService.pause()
        assertEquals(PlayingState.PAUSED, state())
        SpotifyService.resume()
        assertEquals(PlayingState.PLAYING, state())
        assertEquals("spotify:track:3n3Ppam7vgaVa1iaRUc9Lp", PlayerApi.state.track?.uri)
        // trackLink is written only after the Web API lookup and cover download finish on OkHttp's
        // thread, so it has to be waited for.
        waitFor { CurrentPlayedTrack.trackLink == "spotify:track:3n3Ppam7vgaVa1iaRUc9Lp" }
        assertEquals(PlayingState.PLAYING, CurrentPlayedTrack.trackState)
    }
}
