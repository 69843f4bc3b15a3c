/*
 * Exercises NoteActivity opened with the extras notelink, trackname and trackauthor. The first
 * test walks through adding, saving, editing and deleting with one button whose label changes,
 * checking Notes and the result code. The second starts from a stored note, checks the
 * open-in-Spotify menu item, and expects a cancelled result. The last two check playback: refused
 * with a snackbar on a free account, and played and paused through PlayerApi on premium.
 */
package com.cyrovik.spotinotes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Notes
import com.spotify.android.appremote.api.PlayerApi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NoteActivityTest : AppTest() {
    /**
     * Passed as notelink; it is also the key the note is stored under and the data of the
     * open-in-Spotify intent.
     */
    private val link = "spotify:track:7ouMYWpwJ422jRcDASZB7P"

    private fun open() = Robolectric.buildActivity(
        NoteActivity::class.java,
        Intent(context, NoteActivity::class.java).putExtra("notelink", link)
            .putExtra("trackname", "Harbour Lights").putExtra("trackauthor", "Sea Glass")
    ).setup()

    @Test
    fun addsSavesEditsAndDeletesTheNoteOfATrack() {
        val activity = open().get()
        val button = activity.findViewById<Button>(R.id.NA_button_editsaveadd)
        val title = activity.findViewById<EditText>(R.id.NA_editText_NoteTitle)
        val text = activity.findViewById<EditText>(R.id.NA_editTextMultiLine_TrackNote)
        // With no stored note, the button reads Add and the fields start disabled.
        assertEquals("Add", button.text.toString())
        assertFalse(title.isEnabled)

        button.performClick()
        assertTrue(title.isEnabled)
        text.setText("Whistled intro")
        // The second click saves the note with its track name and artist taken from the intent
        // extras.
        button.performClick()
        val saved = Notes.LoadNoteFromLink(link)!!
        assertEquals("Whistled intro", saved.fullNote)
        assertEquals("Harbour Lights", saved.trackName)
        assertEquals("Sea Glass", saved.trackArtist)
        assertEquals("Edit", button.text.toString())

        button.performClick()
        text.setText("")
        // Saving with both title and text empty deletes the note, and the button goes back to Add.
        button.performClick()
        assertNull(Notes.LoadNoteFromLink(link))
        assertEquals("Add", button.text.toString())

        activity.findViewById<ImageButton>(R.id.mToolBar_noteact_back).performClick()
        // Changes were made during the visit, so the back button returns RESULT_OK; compare
        // RESULT_CANCELED in the next test.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun showsAStoredNoteOpensItsTrackAndReturnsCancelledWhenNothingChanged() {
        // Saved before the screen opens, so the activity finds the note when it is created.
        note(link, "Chorus", "Sing along")
        val activity = open().get()
        assertEquals("Chorus", activity.findViewById<EditText>(R.id.NA_editText_NoteTitle).text.toString())
        assertEquals("Edit", activity.findViewById<Button>(R.id.NA_button_editsaveadd).text.toString())
        activity.findViewById<ImageButton>(R.id.mToolBar_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly. The started intent's data is the track link as a
        // URI.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_openinspotify))
        assertEquals(Uri.parse(link), shadowOf(activity).nextStartedActivity.data)

        activity.findViewById<ImageButton>(R.id.mToolBar_noteact_back).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun playIsRefusedOnAFreeAccount() {
        val activity = open().get()
        activity.findViewById<ImageButton>(R.id.imageButton_na_PlayPause).performClick()
        // userisPremium is false from AppTest; idling the looper lets the snackbar appear.
        ShadowLooper.idleMainLooper()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.toast_onlySpotifyPremium), snackbar.text.toString())
        // The player's track is still null, so nothing was sent to it.
        assertNull(PlayerApi.state.track)
    }

    @Test
    fun premiumPlaysAndPausesTheTrackThroughThePlayer() {
        SpotifyService.userisPremium = true
        val screen = open()
        val activity = screen.get()
        val play = activity.findViewById<ImageButton>(R.id.imageButton_na_PlayPause)
        play.performClick()
        // Waits for both the player's track and the activity's own playingState, since the
        // activity learns the state only by polling the player.
        waitFor { PlayerApi.state.track?.uri == link && activity.playingState == PlayingState.PLAYING }
        assertTrue(play.isEnabled)
        play.performClick()
        // The player pauses at once, but the activity sees it only on its next poll, hence the
        // wait.
        assertTrue(PlayerApi.state.isPaused)
        waitFor { activity.playingState == PlayingState.PAUSED }

        // Once the screen is closed, its player poll stops.
        screen.pause().stop().destroy()
        // Resuming the player after destroy would read as PLAYING on any further poll; a full
        // second of looper time lets any poll still scheduled run.
        SpotifyService.resume()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(PlayingState.PAUSED, activity.playingState)
    }
}
