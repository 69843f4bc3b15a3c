/*
 * Keeps every note in memory, keyed by track link, and mirrors the map to Notes.json in the app's
 * files directory through Gson. Init must run first: it stores the context and directory, then
 * LoadNoteFile either reads the file or creates it from the empty map. Each save, delete or import
 * rewrites the whole file and rebuilds notesArraySorted, a newest-first list of the same notes.
 */
package com.cyrovik.spotinotes.notes

import android.content.Context
import android.graphics.BitmapFactory
import android.util.ArrayMap
import android.util.Log

import com.google.gson.GsonBuilder
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.ui.mynotes.MyNotesItemList

import java.io.File

object Notes {
    var gcontext: Context? = null
    private var NotesFileName = "Notes.json"
    var NotesFile: File? = null
    /**
     * Version holds the number read from the file, while CVersion is what every save writes.
     */
    var Version: Int? = 1
    private var CVersion: Int = 1
    var notesArray: MutableMap<String, Note> = ArrayMap<String,Note>()
    var notesArraySorted: ArrayList<Note> = ArrayList<Note>()
    var NotesListArray: MyNotesItemList? = null
    /**
     * Only ImportNotes sets this; nothing here clears it.
     */
    var reqNotesListreload: Boolean = false
    var internalStorageDir:File? = null

    fun Init(context: Context){
        gcontext = context
        internalStorageDir = context.filesDir
        LoadNoteFile()
    }

    fun LoadSortedArray(){
        notesArraySorted.clear()
        for(n in notesArray){notesArraySorted.add(n.value)}
        // Example: stamps 100, 300, 200 end up ordered 300, 200, 100.
        if (notesArraySorted.count()>1) notesArraySorted.sortByDescending { t -> t.updatedTimeStamp }
    }


    fun LoadNoteFromLink(link:String?):Note?
    {
        // Returns null when no note is stored under the link, including a null link.
        return notesArray.get(link);
    }

    fun SaveNote(note:Note):Boolean
    {
        // Seconds since the epoch, which is what the sorted list orders by.
        note.updatedTimeStamp=getunixtimestamp();
        // Keyed by trackLink: saving a note for a link that already has one replaces it, and a
        // null link throws.
        notesArray.put(note.trackLink!!,note);
        Log.d("Note/Save",note.trackLink.toString())
        SaveNoteFile();
        LoadSortedArray();
        return true;
    }
    fun DeleteNote(note:Note):Boolean
    {
        // Removing a link that has no note changes nothing, yet the file is still rewritten and
        // true returned.
        notesArray.remove(note.trackLink);
        Log.d("Note/Delete",note.trackLink.toString())
        SaveNoteFile();
        LoadSortedArray();
        return true;
    }

    fun SaveNoteFile()
    {
        // This calls the NotesArray class constructor.
        var _toSave = NotesArray()
        _toSave.notes = notesArray;
        _toSave.Version = CVersion;
        var gson = GsonBuilder().create();
        val tmpJson = gson.toJson(_toSave);
        // Throws unless LoadNoteFile has set NotesFile, so Init must come first; the file is
        // replaced whole.
        NotesFile!!.writeText(tmpJson)
        Log.i("Files:Note:SaveNoteFile",tmpJson)
    }

    fun GetNotesFileString():String?
    {
        return NotesFile?.readText()
    }
    fun LoadNoteFile()
    {
        NotesFile = File(internalStorageDir, NotesFileName)

        if (NotesFile!!.exists()){
            var gson = GsonBuilder().create();
            var JsonString = NotesFile!!.readText();
            Log.i("Files:Note:LoadNoteFile",JsonString)
            // The in-memory map is replaced by the one Gson builds, so anything held before
            // loading is dropped.
            var _loaded:NotesArray = gson.fromJson(JsonString, NotesArray::class.java)
            Version = _loaded.Version
            notesArray =_loaded.notes
            LoadSortedArray()
        }
        else{
            // Writes the current, normally empty, map so that later loads find a file.
            SaveNoteFile()
            Log.i("Files:Note","Create Notes File")
        }
    }

    fun ImportNotes(ImportNotes:Map<String,Note>,overwrite:Boolean = false):Boolean
    {
        for (n in ImportNotes){
            // Without overwrite, existing notes win on key clashes; with it, imported ones replace
            // them. Keys come from the import map, not from each note's trackLink.
            if (!overwrite)
            {
                if (notesArray.get(n.key) == null){
                    notesArray.put(n.key,n.value)
                    Log.d("Note/Import",n.value.trackLink.toString())
                }
            }
            else{
                notesArray.put(n.key,n.value)
                Log.d("Note/Import",n.value.trackLink.toString())
            }
        }
        SaveNoteFile();
        LoadSortedArray()
        // Tells whoever shows the notes list that it must be rebuilt.
        reqNotesListreload = true;
        return true
    }

    /**
     * Builds one item per note in map order rather than sorted order, giving each the green
     * Spotify logo, the quick note, the track link twice and the timestamp, then hands the list to
     * handler on the calling thread.
     */
    fun GetNotesList(handler: (NotesArrayreturn:ArrayList<MyNotesItemList>) -> Unit)
    {
        var _returnnotearray = ArrayList<MyNotesItemList>()
        for (n in notesArray) {
            var _note = MyNotesItemList(
                BitmapFactory.decodeResource(gcontext?.resources, R.drawable.img_spotify_logo_green),
                n.value.quickNote,
                n.value.trackLink,
                n.value.trackLink,
                n.value.updatedTimeStamp,
            )
            _returnnotearray.add(_note)
            // Every note needs a quickNote here, or this log line throws.
            Log.i("aa", n.value.quickNote!!.toString());
        }
        handler(_returnnotearray);
        Log.i("aa",_returnnotearray.count().toString())
    }


    fun getunixtimestamp():Long
    {
        // Integer division truncates, so 1999 ms gives 1.
        return System.currentTimeMillis()/1000;
    }

}
