/*
 * Shows the notes JSON from Notes.GetNotesFileString in a text field and lets the user copy it to
 * the clipboard or write it as a file in the public Downloads folder. The JSON is read once in
 * onCreate and kept in noteTextJSON. Both the copy action and the save action use that stored
 * string, not the text field. When saving throws any exception, a dialog appears whose OK button
 * asks for write-storage permission.
 */
package com.cyrovik.spotinotes.settings.exportnotes

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.snackbar.Snackbar
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.notes.Notes

import java.io.File
import java.io.FileOutputStream

class ExportNotesActivity : AppCompatActivity() {
    var NotesJsonView: EditText? = null
    var textView_underexportfile: TextView? = null
    var btn_export_tofile: Button? = null
    var btn_export_copy: Button? = null
    /**
     * Set only by LoadNotesJSONText. Copying and saving both read this value, so anything typed
     * into NotesJsonView is not exported.
     */
    var noteTextJSON: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_notes)

        val mToolBar_Title = findViewById<TextView>(R.id.mToolBar_title)
        mToolBar_Title.text = getString(R.string.title_Export)

        val mToolBar_Back = findViewById<ImageButton>(R.id.mToolBar_noteact_back)
        mToolBar_Back.setOnClickListener { Actfinish() }

        btn_export_tofile = findViewById(R.id.button_export_tofile)

        if (btn_export_tofile != null) {
            btn_export_tofile!!.setOnClickListener { SaveFile() }
        }

        btn_export_copy = findViewById(R.id.button_export_copy)

        if (btn_export_copy != null) {
            btn_export_copy!!.setOnClickListener { Copytoclipboard() }
        }

        NotesJsonView = findViewById(R.id.editText_NotesJsonView)
        textView_underexportfile = findViewById(R.id.textView_underexportfile)

        // This must run after NotesJsonView is looked up; if the view were still null, the safe
        // call would skip setting its text.
        LoadNotesJSONText()
    }

    fun LoadNotesJSONText() {
        noteTextJSON = Notes.GetNotesFileString()
        NotesJsonView?.setText(noteTextJSON)
    }

    fun Copytoclipboard() {
        val clipboard =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("SpotiNotes Export", noteTextJSON)
        clipboard.setPrimaryClip(clip)
        Snackbar.make(findViewById(android.R.id.content), R.string.toast_message_copiedtoclipboard, Snackbar.LENGTH_LONG).show()
    }

    fun SaveFile() {
        try {
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            Log.d("DIR123", root?.path.toString())
            // The name is built from the timestamp, so a timestamp of 123 gives
            // "Notes_123.SpotiNotes.json".
            val filenamefull = "Notes_" + Notes.getunixtimestamp() + ".SpotiNotes.json"
            val myfile = File(root, filenamefull)
            // FileOutputStream creates the file or truncates an existing one, so a second save
            // with the same timestamp replaces the earlier file.
            val output = FileOutputStream(myfile)
            // If noteTextJSON is null, the !! throws, and the catch below handles it the same way
            // as a write failure.
            val bytes = noteTextJSON!!.toByteArray(Charsets.UTF_8)
            output.write(bytes)
            output.close()
            val toast_text =
                getString(R.string.word_file) + " " + filenamefull + " " + getString(R.string.text_message_toast_filesaveas_dwn)

            textView_underexportfile?.text = toast_text
            Snackbar.make(findViewById(android.R.id.content), toast_text, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {
            val outDialog = AlertDialog.Builder(this)
            outDialog.setTitle(getString(R.string.title_error))
            outDialog.setMessage(R.string.title_error_nofilepermissions)
            outDialog.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
                dialog.cancel()
            }

            val alert = outDialog.create()
            alert.show()
        }
    }

    fun Actfinish() {
        finish()
    }
}
