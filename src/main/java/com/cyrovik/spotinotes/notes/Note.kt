/*
 * Holds one saved note: its short and full text, the track's name, artist and link, and its
 * last-saved time in seconds.
 */
package com.cyrovik.spotinotes.notes

class Note {
    var quickNote: String? = null
    var fullNote: String? = null
    var trackName: String? = "Unknown track"
    var trackArtist: String? = "Unknown artist"
    var trackLink: String? = null
    var updatedTimeStamp: Long? = 0
}
