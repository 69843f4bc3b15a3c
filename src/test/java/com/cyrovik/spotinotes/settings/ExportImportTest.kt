/*
 * Drives the export and import activities under Robolectric against the shared `Notes` store, so
 * each test starts from notes saved through the `AppTest` helpers. Export is checked three ways:
 * the text view, the clipboard and a file in Downloads must each match
 * `Notes.GetNotesFileString()`. Import reads data from the clipboard or from a picked file and
 * reports in a status line how many notes it would bring in. The start button then merges those
 * notes into the store. The overwrite switch changes that count and puts a confirmation dialog in
 * front of the merge. Bad or empty data must leave the start button off.
 */
package com.cyrovik.spotinotes.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.settings.exportnotes.ExportNotesActivity
import com.cyrovik.spotinotes.settings.importnotes.ImportNotesActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportImportTest : AppTest() {
    /**
     * Track link used both as the key in the JSON below and as that note's `trackLink`; the tests
     * also save an "old" note under it to force a clash.
     */
    private val a = "spotify:track:4uLU6hMCjMI75M1A2tKUQC"
    private val b = "spotify:track:7ouMYWpwJ422jRcDASZB7P"
    /**
     * A getter rather than a stored value, so every use asks the current test's context for the
     * clipboard service.
     */
    private val clipboard get() = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Holds two notes: `a` with quickNote "new", which clashes with an existing "old" note, and
     * `b`, which is always new; the import tests count on this split.
     */
    private val json = """{"Version":1,"notes":{"$a":{"quickNote":"new","trackLink":"$a"},"$b":{"quickNote":"other","trackLink":"$b"}}}"""

    /**
     * `setup()` takes the activity through its full start-up, so its views and listeners exist
     * before any click.
     */
    private fun importer() = Robolectric.buildActivity(ImportNotesActivity::class.java).setup().get()
    /**
     * The activity is built before the clip is set, so the data is read by the click on the
     * clipboard button, not during start-up.
     */
    private fun fromClipboard(text: String) = importer().apply {
        clipboard.setPrimaryClip(ClipData.newPlainText("notes", text))
        findViewById<View>(R.id.button_import_clipboard).performClick()
    }
    private fun Activity.status() = findViewById<TextView>(R.id.textView_import_status).text.toString()

    @Test
    fun exportsTheNotesToTheClipboardAndToAFile() {
        // The exported JSON must contain this note text, checked below.
        note(a, "Sunrise")
        val export = Robolectric.buildActivity(ExportNotesActivity::class.java).setup().get()
        // The expected export is whatever `Notes` produces itself; `!!` fails the test at once if
        // it gives null.
        val text = Notes.GetNotesFileString()!!
        assertEquals(text, export.findViewById<EditText>(R.id.editText_NotesJsonView).text.toString())
        assertTrue(text.contains("Sunrise"))

        export.findViewById<View>(R.id.button_export_copy).performClick()
        assertEquals(text, clipboard.primaryClip?.getItemAt(0)?.text.toString())

        // Without the folder, `listFiles()` below would return null and the `!!` would throw.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        export.findViewById<View>(R.id.button_export_tofile).performClick()
        // `single()` also asserts that the export wrote exactly one file into Downloads.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        // Only the suffix is fixed; the part of the name before it may vary, so the label check
        // below uses the real name.
        assertTrue(saved.name.endsWith(".SpotiNotes.json"))
        assertEquals(text, saved.readText())
        assertTrue(export.findViewById<TextView>(R.id.textView_underexportfile).text.contains(saved.name))
    }

    @Test
    fun importsFromTheClipboardKeepingExistingNotes() {
        note(a, "old")
        val import = fromClipboard(json)
        // Without overwrite, only `b` counts: `a` already exists, so 2 notes in the data give "1".
        assertEquals(import.getString(R.string.text_import_status_info, "1"), import.status())
        import.findViewById<View>(R.id.button_import_start).performClick()
        // The existing note keeps its text, and the clashing note is skipped rather than merged.
        assertEquals("old", Notes.LoadNoteFromLink(a)?.quickNote)
        assertEquals("other", Notes.LoadNoteFromLink(b)?.quickNote)
        // The import must flag the notes list for reload.
        assertTrue(Notes.reqNotesListreload)
        // The start button is switched off after one import, so the same data can't be imported
        // twice.
        assertFalse(import.findViewById<View>(R.id.button_import_start).isEnabled)
    }

    @Test
    fun overwritingAsksFirst() {
        note(a, "old")
        val import = fromClipboard(json)
        import.findViewById<Switch>(R.id.switch_useoverwrite).isChecked = true
        // With overwrite on, the clashing note counts too: "1" becomes "2".
        assertEquals(import.getString(R.string.text_import_status_info, "2"), import.status())
        import.findViewById<View>(R.id.button_import_start).performClick()
        // The click only opened the confirmation, so nothing has been overwritten yet.
        assertEquals("old", Notes.LoadNoteFromLink(a)?.quickNote)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work queued on the main thread by the dialog's button before the result is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals("new", Notes.LoadNoteFromLink(a)?.quickNote)
    }

    @Test
    fun reportsBadOrEmptyData() {
        val bad = fromClipboard("not a notes file")
        // Text that isn't a notes file gives the error status.
        assertEquals(bad.getString(R.string.text_import_status_error), bad.status())
        assertFalse(bad.findViewById<View>(R.id.button_import_start).isEnabled)
        // A well-formed file whose notes map is empty gets its own status, distinct from the
        // error.
        val empty = fromClipboard("""{"Version":1,"notes":{}}""")
        assertEquals(empty.getString(R.string.text_import_status_emptynotes), empty.status())
    }

    @Test
    fun importsAPickedFile() {
        // Written into the app's cache, with the same suffix the export uses.
        val file = File(context.cacheDir, "Notes_1.SpotiNotes.json").apply { writeText(json) }
        val import = importer()
        import.findViewById<View>(R.id.button_import_file).performClick()
        // The import button starts a chooser for a result, not the picker itself.
        val chooser = shadowOf(import).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // Hands back a result as a picker would, with the file's URI as its data.
        shadowOf(import).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The store starts empty here, so both notes in the file are new.
        assertEquals(import.getString(R.string.text_import_status_info, "2"), import.status())
        import.findViewById<View>(R.id.button_import_start).performClick()
        assertEquals(2, Notes.notesArray.size)
    }
}
