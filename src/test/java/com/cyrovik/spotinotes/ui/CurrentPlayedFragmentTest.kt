/*
 * Tests the current-track panel of the main screen, which follows the stubbed App Remote
 * `PlayerApi`. Setting `PlayerApi.state` publishes to every subscription, so the panel shows a
 * track as soon as a test sets one. The first test then opens the track's link, toggles play/pause
 * through the stub and runs one note through add, save and delete. The second test covers the same
 * actions with no track, then a lost connection and the fragment being detached.
 */
package com.cyrovik.spotinotes.ui

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Notes
import com.spotify.android.appremote.api.PlayerApi
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CurrentPlayedFragmentTest : AppTest() {
    /**
     * Both the note's key and the link expected when the track is opened.
     */
    private val link = "spotify:track:0VjIjW4GlUZAMYd2vXMi3b"

    @Test
    fun showsThePlayingTrackPlaysPausesAndKeepsItsNote() {
        val main = signIn()
        // Setting the stub's shared state notifies every subscription at once, standing in for the
        // phone's player changing track.
        PlayerApi.state = PlayerState(Track(Artist("Kite Runners"), "Paper Planes", link), false)
        val name = main.findViewById<TextView>(R.id.textView_TrackName)
        waitFor { name.text.toString() == "Paper Planes" }
        assertEquals("Kite Runners", main.findViewById<TextView>(R.id.textView_TrackArtist).text.toString())
        // The connection status only reads "connected" once the stub's `connect` has called back.
        assertEquals(main.getString(R.string.status_spotify_connected), main.findViewById<TextView>(R.id.mToolBarCP_TextView_ConStatus).text.toString())
        assertNotNull(CurrentPlayedTrack.trackImageBitmap)

        main.findViewById<ImageButton>(R.id.mToolBar_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the menu item, since Robolectric doesn't show
        // the popup.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_openinspotify))
        assertEquals(link, shadowOf(main).nextStartedActivity.dataString)

        // Playing state starts as not paused, so the first click must pause (stub `pause` sets
        // `isPaused`) and the second resume.
        main.findViewById<ImageButton>(R.id.imageButton_PlayPause).performClick()
        assertEquals(true, PlayerApi.state.isPaused)
        main.findViewById<ImageButton>(R.id.imageButton_PlayPause).performClick()
        assertEquals(false, PlayerApi.state.isPaused)

        val button = main.findViewById<Button>(R.id.CP_button_editsaveadd)
        val title = main.findViewById<EditText>(R.id.CP_editText_NoteTitle)
        val text = main.findViewById<EditText>(R.id.NA_editTextMultiLine_TrackNote)
        assertEquals("Add", button.text.toString())
        // Two clicks per change: the first turns the button into edit mode, the second saves what
        // was typed.
        button.performClick()
        title.setText("Great bridge")
        text.setText("Listen at 2:10")
        button.performClick()
        assertEquals("Great bridge", Notes.LoadNoteFromLink(link)?.quickNote)
        // The track name is taken from the player state, not from the typed fields.
        assertEquals("Paper Planes", Notes.LoadNoteFromLink(link)?.trackName)
        assertEquals("Edit", button.text.toString())

        button.performClick()
        title.setText("")
        text.setText("")
        // Saving with both fields empty deletes the note rather than storing an empty one.
        button.performClick()
        assertNull(Notes.LoadNoteFromLink(link))
        // With the note gone, the button goes back to offering "Add".
        assertEquals("Add", button.text.toString())
    }

    @Test
    fun withNoTrackAddsAndOpensNothingReconnectsThePlayerAndStopsWithItsView() {
        val main = signIn()
        val button = main.findViewById<Button>(R.id.CP_button_editsaveadd)
        button.performClick()
        main.findViewById<EditText>(R.id.CP_editText_NoteTitle).setText("No track")
        button.performClick()
        // With no track there is no link to save under, so nothing is stored and the button stays
        // "Add".
        assertEquals("Add", button.text.toString())
        assertTrue(Notes.notesArray.isEmpty())

        // Drops activities started earlier in the test, so the check below sees only what the menu
        // item starts.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<ImageButton>(R.id.mToolBar_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_openinspotify))
        assertNull(shadowOf(main).nextStartedActivity)

        // Dropping the remote must lead the app to connect again; the stub's `connect` always
        // succeeds at once.
        SpotifyService.mSpotifyAppRemote = null
        waitFor { SpotifyService.mSpotifyAppRemote != null }

        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
        // Detaches the panel and then lets two seconds of delayed main-thread work run; the test
        // passes if none of it fails once the view is gone.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }
}
