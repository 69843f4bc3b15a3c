package com.cyrovik.spotinotes.classes

import android.graphics.Bitmap

/**
 * Shared current-track state; every field is nullable, so readers must handle null despite
 * defaults.
 */
object CurrentPlayedTrack {
    var Trackname: String? = "Unknown track"
    var TrackAuthor: String? = "Unknown artist"
    var TrackImageBitmap: Bitmap? = null
    var TrackState:PlayingState? = PlayingState.STOPPED
    var TrackLink: String? = null
}
