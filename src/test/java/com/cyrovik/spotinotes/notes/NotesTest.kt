/*
 * Checks that Notes keeps one note per track link, that saving an existing link replaces its note,
 * and that the sorted list puts the newest first. It also checks that Init reloads notes from
 * storage after the map is replaced, and that DeleteNote's removal survives a reload.
 */
package com.cyrovik.spotinotes.notes

import android.util.ArrayMap

import com.cyrovik.spotinotes.AppTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest : AppTest() {
    @Test
    fun savedNotesAreKeyedByLinkSortedNewestFirstAndReloadedFromTheFile() {
        note("spotify:track:a", "first").updatedTimeStamp = 10
        note("spotify:track:b", "second")
        note("spotify:track:a", "replaced")
        // Three saves over two links leave two entries.
        assertEquals(2, Notes.notesArray.size)
        // The replacing note was saved last, so it sorts ahead of "second".
        assertEquals(listOf("replaced", "second"), Notes.notesArraySorted.map { it.quickNote })

        // A fresh empty map forces Init to rebuild from storage alone.
        Notes.notesArray = ArrayMap()
        Notes.Init(context)
        assertEquals("replaced", Notes.LoadNoteFromLink("spotify:track:a")?.quickNote)
        Notes.DeleteNote(Notes.LoadNoteFromLink("spotify:track:a")!!)
        // Reloading after the delete shows that it was written to storage, not just removed from
        // memory.
        Notes.Init(context)
        assertNull(Notes.LoadNoteFromLink("spotify:track:a"))
        assertEquals(listOf("second"), Notes.notesArraySorted.map { it.quickNote })
    }
}
