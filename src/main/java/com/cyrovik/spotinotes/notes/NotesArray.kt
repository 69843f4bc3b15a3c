/*
 * Carries the notes map and a version number in the shape Gson writes to and reads from the notes
 * file.
 */
package com.cyrovik.spotinotes.notes

import android.util.ArrayMap

class NotesArray {
    var Version: Int? = 1
    var notes: MutableMap<String, Note> = ArrayMap<String,Note>()
}
