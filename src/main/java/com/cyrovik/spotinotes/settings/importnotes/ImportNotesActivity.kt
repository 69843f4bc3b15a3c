/*
 * Imports notes from JSON that comes from either a picked file or the clipboard. Both sources go
 * through initimportnotes, which uses Gson to parse the text into NotesArray and stores its notes
 * map in ImportNotesArray. ImportCount then shows how many notes would be imported, based on the
 * overwrite switch. Pressing start hands the map and the flag to Notes.ImportNotes, after a
 * confirmation when overwriting. The settings panel stays hidden until the first load, and the
 * start button and switch are enabled only after a parse that succeeds and is not empty.
 */
package com.cyrovik.spotinotes.settings.importnotes

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.ArrayMap
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.notes.Note
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.notes.NotesArray

class ImportNotesActivity : AppCompatActivity() {
    var NotesJsonView: EditText? = null
    var btn_import_file: Button? = null
    var btn_import_clipboard: Button? = null
    var importsettings: ConstraintLayout? = null
    var StatusText: TextView? = null
    /**
     * Mirrors the overwrite switch. ImportCount and ImportNotesStart both read it, and it is
     * passed to Notes.ImportNotes as is.
     */
    var OverWriteNotes = false

    /**
     * Keyed by note key. Cleared at the start of every load, then replaced by the parsed map
     * itself rather than filled with copies.
     */
    var ImportNotesArray: MutableMap<String, Note> = ArrayMap()
    var ImportNotesCount: Int = 0
    var btn_importnotes: Button? = null
    var OverWriteSwitch: Switch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_notes)


        val mToolBar_Title = findViewById<TextView>(R.id.mToolBar_title)
        mToolBar_Title.text = getString(R.string.title_Import)

        val mToolBar_Back = findViewById<ImageButton>(R.id.mToolBar_noteact_back)
        mToolBar_Back.setOnClickListener { Actfinish() }

        btn_import_file = findViewById(R.id.button_import_file)

        if (btn_import_file != null) {
            btn_import_file!!.setOnClickListener {
                OpenFileDialog()
            }
        }

        btn_import_clipboard = findViewById(R.id.button_import_clipboard)

        if (btn_import_clipboard != null) {
            btn_import_clipboard!!.setOnClickListener {
                onClick_importclipboard()
            }
        }

        NotesJsonView = findViewById(R.id.editText_NotesJsonView)
        importsettings = findViewById(R.id.ConstraintLayout_importsettings)

        // INVISIBLE keeps the panel's layout space while it is hidden. Only initimportnotes makes
        // it visible.
        importsettings?.visibility = View.INVISIBLE

        StatusText = findViewById(R.id.textView_import_status)

        btn_importnotes = findViewById(R.id.button_import_start)

        if (btn_importnotes != null) {
            btn_importnotes!!.setOnClickListener {
                ImportNotesStart()
            }
        }

        OverWriteSwitch = findViewById(R.id.switch_useoverwrite)

        // Toggling the switch recounts against the current map, so the status always matches the
        // mode that the next import will use.
        OverWriteSwitch?.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            OverWriteNotes = isChecked
            ImportCount()
        }
    }

    fun OpenFileDialog() {
        // Any MIME type can be picked here. onActivityResult filters out unwanted types after the
        // file is chosen.
        val fileIntent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(
            Intent.createChooser(fileIntent, "Select a file"),
            111
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // check if the request code is same as what is passed  here it is 111
        super.onActivityResult(requestCode, resultCode, data)

        // Results with other request codes, and picks the user cancelled, are ignored apart from
        // the super call.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            try {
                val selectedFile = data?.data //The uri with the location of the file
                // use closes the reader. If openInputStream returns null, importfiletext is null,
                // and the !! below throws into the catch.
                val importfiletext =
                    contentResolver.openInputStream(selectedFile!!)?.bufferedReader().use { it?.readText() }

                // If the resolver knows no type, the text is "null", which passes the filter
                // below.
                val type = "${applicationContext.contentResolver.getType(selectedFile)}"

                Log.d("OpenFileDialog:Type", type)


                // Only image types and APK packages are rejected; for example, "text/plain" and
                // "application/json" both go on to be parsed.
                if (!type.startsWith("image") && type != "application/vnd.android.package-archive") {
                    initimportnotes(importfiletext!!)
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.text_import_status_openfile_type_error, Snackbar.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("OpenFileDialog: Message", e.message.toString())
                Snackbar.make(findViewById(android.R.id.content), R.string.text_import_openfile_unknown_error, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    fun onClick_importclipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // A null description means the clipboard holds nothing, so no clip is read.
        if (clipboard.primaryClipDescription == null) {
            Snackbar.make(findViewById(android.R.id.content), R.string.toast_message_error_emptyclipboard, Snackbar.LENGTH_LONG).show()
        } else {

            val pdes: ClipDescription? = clipboard.primaryClipDescription
            // Only clips that declare plain text are accepted; an HTML-only clip, for example,
            // falls through to the empty-clipboard message.
            if (pdes?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)!!) {
                val pdata: ClipData? = clipboard.primaryClip
                // Only the first item of the clip is used.
                val item: ClipData.Item? = pdata?.getItemAt(0)
                // If the item has no text, toString yields the string "null", which Gson parses to
                // null, so the load ends in the error status.
                val cliptext: String = item?.text.toString()

                if (cliptext != null) {
                    initimportnotes(cliptext)
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.toast_message_error_emptyclipboard, Snackbar.LENGTH_LONG).show()
                }
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.toast_message_error_emptyclipboard, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    fun initimportnotes(ImportJSONText: String) {
        if (importsettings != null) {
            importsettings?.visibility = View.VISIBLE
        }

        NotesJsonView?.setText(ImportJSONText)

        StatusText?.text = getString(R.string.text_readingdata)

        //disable import button
        btn_importnotes?.isEnabled = false
        OverWriteSwitch?.isEnabled = false

        // The old map is cleared and the controls are disabled before parsing. That way a failed
        // or empty load leaves nothing from an earlier load that could be imported.
        ImportNotesArray.clear()
        //read JSON

        val gson = GsonBuilder().create()
        var importnotearray: NotesArray? = null
        var error = false
        try {
            // Malformed JSON or a type mismatch makes Gson throw, which is recorded as error.
            // Whitespace-only input gives null.
            importnotearray = gson.fromJson(ImportJSONText, NotesArray::class.java)
        } catch (e: Exception) {
            error = true
        }
        // empty input parses to null
        if (error || importnotearray == null) {
            StatusText?.text = getString(R.string.text_import_status_error)
            return
        }

        if (importnotearray != null) {
            if (importnotearray.notes != null) {
                // An empty notes map returns early with the empty status, and the start button and
                // switch stay disabled.
                if (importnotearray.notes.size == 0) {
                    StatusText?.text = getString(R.string.text_import_status_emptynotes)
                    ImportNotesArray.clear()
                    return
                }
            }

        }

        // The parsed map becomes ImportNotesArray directly. The count is worked out before the
        // controls are enabled.
        ImportNotesArray = importnotearray!!.notes
        ImportCount()
        //is success
        //enable button
        btn_importnotes?.isEnabled = true
        OverWriteSwitch?.isEnabled = true
    }

    fun ImportCount() {
        if (!OverWriteNotes) {
            var NotesExists = 0
            // Each entry is destructured to its key and looked up among the stored notes in
            // Notes.notesArray.
            for ((key) in ImportNotesArray) {
                val note: Note? = Notes.notesArray[key]
                if (note != null) {
                    NotesExists++
                }
            }

            // Only new keys are counted: if 5 notes are parsed and 2 of their keys already exist,
            // the status shows 3.
            val NotesCountloadfromJSON = ImportNotesArray.size - NotesExists
            StatusText?.text = String.format(getString(R.string.text_import_status_info), NotesCountloadfromJSON.toString())
            ImportNotesCount = NotesCountloadfromJSON
        } else {
            // In overwrite mode every parsed note counts, so 5 parsed notes show 5 whatever
            // already exists.
            StatusText?.text = String.format(getString(R.string.text_import_status_info), ImportNotesArray.size.toString())
            ImportNotesCount = ImportNotesArray.size
        }
    }

    fun ImportNotesStart() {
        // Overwriting needs confirmation. The import runs only on Yes, and No leaves the start
        // button enabled.
        if (OverWriteNotes) {
            val outDialog = AlertDialog.Builder(this)
            outDialog.setTitle(getString(R.string.title_warning))
            outDialog.setMessage(R.string.text_import_overwrite_warning)
            outDialog.setPositiveButton(R.string.button_yes) { dialog: DialogInterface, _: Int ->
                Notes.ImportNotes(ImportNotesArray, OverWriteNotes)
                dialog.cancel()
                Snackbar.make(findViewById(android.R.id.content), R.string.toast_import_complete, Snackbar.LENGTH_LONG).show()

                // Disabling start after the import stops the same map from being imported twice; a
                // new successful load enables it again.
                btn_importnotes?.isEnabled = false
            }

            outDialog.setNegativeButton(R.string.button_no) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }

            val alert = outDialog.create()
            alert.show()
        } else {
            // Without overwrite the import runs at once, with no dialog.
            Notes.ImportNotes(ImportNotesArray, OverWriteNotes)
            Snackbar.make(findViewById(android.R.id.content), R.string.toast_import_complete, Snackbar.LENGTH_LONG).show()
            btn_importnotes?.isEnabled = false
        }
    }

    fun Actfinish() {
        finish()
    }
}
