package com.cyrovik.spotinotes.notes

class Note {
    var QuickNote: String? = null
    var FullNote: String? = null
    var TrackName: String? = "Unknown track"
    var TrackArtist: String? = "Unknown artist"
    var TrackLink: String? = null
    /**
     * Seconds since the epoch, set on every Notes.SaveNote.
     */
    var UpdatedTimeStamp: Long? = 0
}
