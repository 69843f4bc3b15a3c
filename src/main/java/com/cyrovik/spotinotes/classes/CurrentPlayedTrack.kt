/*
 * Holds one app-wide record of a track's name, artist, image, playing state and link, starting
 * with placeholder values.
 */
package com.cyrovik.spotinotes.classes

import android.graphics.Bitmap

object CurrentPlayedTrack {
    var trackname: String? = "Unknown track"
    var trackAuthor: String? = "Unknown artist"
    var trackImageBitmap: Bitmap? = null
    var trackState:PlayingState? = PlayingState.STOPPED
    var trackLink: String? = null
}
