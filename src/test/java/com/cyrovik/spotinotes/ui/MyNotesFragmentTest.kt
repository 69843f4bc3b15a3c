/*
 * Tests the notes tab of the main screen. Notes saved before sign-in are listed newest first, with
 * titles, cover icons and missing track names filled in from the test Web API. Tapping a row opens
 * `NoteActivity` for that note's link, and coming back reloads the list. Further tests cover the
 * empty message, the settings button, a refused tracks request that must still end the loading
 * state, and a reload after notes are imported while settings is open.
 */
package com.cyrovik.spotinotes.ui

import android.app.Activity
import android.view.View
import android.widget.ListView

import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.NoteActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.settings.SettingsActivity
import com.cyrovik.spotinotes.ui.mynotes.MyNotesFragment
import com.cyrovik.spotinotes.ui.mynotes.MyNotesItemList
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyNotesFragmentTest : AppTest() {
    @Test
    fun listsTheNotesNewestFirstWithTheirTracksAndOpensOne() {
        // Already has a track name and the newer timestamp (200 vs 100), so it would come first if
        // nothing changed.
        note("spotify:track:6habFhsOp2NvshLv26DqMb", "Late drive").apply { trackName = "City at Night (live)"; updatedTimeStamp = 200 }
        // No track name is set, so the list must fetch one.
        note("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "Sunrise").updatedTimeStamp = 100
        val main = signIn()
        main.findViewById<BottomNavigationView>(R.id.main_nav).selectedItemId = R.id.nav_mynotes
        // Waits for the rows to be laid out as well as counted, so the items and icons below are
        // in place.
        waitFor { main.findViewById<ListView>(R.id.myNotes_NotesList)?.let { it.adapter.count == 2 && it.childCount == 2 } == true }
        val list = main.findViewById<ListView>(R.id.myNotes_NotesList)
        // The untitled note takes its track's name from the Web API and is saved, so it is now the newest.
        val first = list.adapter.getItem(0) as MyNotesItemList
        // The title is the track name the server gives for this link, not the note text.
        assertEquals("Morning Light", first.title)
        // The note's own text is shown as the row's info line.
        assertEquals("Sunrise", first.noteinfo)
        assertNotNull(first.icon)
        assertEquals("Morning Light", Notes.LoadNoteFromLink("spotify:track:4uLU6hMCjMI75M1A2tKUQC")?.trackName)
        assertEquals("City at Night (live)", (list.adapter.getItem(1) as MyNotesItemList).title)
        // The empty-list message is hidden, not removed.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.myNotes_NoNotesMessage).visibility)

        // Row 1 is the "Late drive" note after the reordering above.
        shadowOf(list).performItemClick(1)
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(NoteActivity::class.java.name, opened.intent.component?.className)
        assertEquals("spotify:track:6habFhsOp2NvshLv26DqMb", opened.intent.getStringExtra("notelink"))

        // Deleted while `NoteActivity` is "open", then `RESULT_OK` is handed back; the list must
        // drop to one row.
        Notes.DeleteNote(Notes.LoadNoteFromLink("spotify:track:6habFhsOp2NvshLv26DqMb")!!)
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null)
        waitFor { list.adapter.count == 1 }
    }

    @Test
    fun saysSoWhenThereAreNoNotesAndOpensSettings() {
        val main = signIn()
        main.findViewById<BottomNavigationView>(R.id.main_nav).selectedItemId = R.id.nav_mynotes
        // Waits on the fragment itself, since with no notes there are no rows to wait for.
        waitFor { main.supportFragmentManager.findFragmentById(R.id.main_fragment) is MyNotesFragment }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.myNotes_NoNotesMessage).visibility)
        main.findViewById<View>(R.id.mToolBar_settingsbut).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun endsTheLoadWhenTheTracksRequestIsRefused() {
        note("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "Sunrise")
        val main = signIn()
        // A token the server doesn't hold, so its Web API calls are answered 401.
        SpotifyService.token = "expired"
        main.findViewById<BottomNavigationView>(R.id.main_nav).selectedItemId = R.id.nav_mynotes
        waitFor {
            (main.supportFragmentManager.findFragmentById(R.id.main_fragment) as? MyNotesFragment)?.loadcomplete == true &&
                main.findViewById<View>(R.id.mToolBar_mlibrary_PBLoader).visibility == View.INVISIBLE
        }
    }

    @Test
    fun reloadsAfterAnImport() {
        val main = signIn()
        main.findViewById<BottomNavigationView>(R.id.main_nav).selectedItemId = R.id.nav_mynotes
        waitFor { main.supportFragmentManager.findFragmentById(R.id.main_fragment) is MyNotesFragment }
        main.findViewById<View>(R.id.mToolBar_settingsbut).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        // Imported straight through `Notes` while settings is "open", as the import screen would.
        Notes.ImportNotes(mapOf("spotify:track:0VjIjW4GlUZAMYd2vXMi3b" to com.cyrovik.spotinotes.notes.Note().apply {
            trackLink = "spotify:track:0VjIjW4GlUZAMYd2vXMi3b"; quickNote = "Imported"
        }))
        // The list still reloads although settings returns `RESULT_CANCELED`; only the import
        // changed the notes.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitFor { main.findViewById<ListView>(R.id.myNotes_NotesList)?.adapter?.count == 1 }
        val list = main.findViewById<ListView>(R.id.myNotes_NotesList)
        // The imported note had no track name, so this title comes from the server.
        assertEquals("Paper Planes", (list.adapter.getItem(0) as MyNotesItemList).title)
    }
}
