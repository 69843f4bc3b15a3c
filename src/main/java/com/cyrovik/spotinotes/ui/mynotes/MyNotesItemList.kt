/*
 * One notes-list row; updatedTimeStamp orders rows, trackLink opens the note.
 */
package com.cyrovik.spotinotes.ui.mynotes

import android.graphics.Bitmap

class MyNotesItemList(
    var icon: Bitmap?,
    var title: String?,
    var noteinfo: String?,
    var trackLink: String?,
    var updatedTimeStamp: Long?
)
