package com.cyrovik.spotinotes.ui.playlist

import android.graphics.Bitmap

/**
 * One list row: a track (or a playlist) with its cover, title, second line and link.
 */
class TracksItemList(
    var icon: Bitmap?,
    var title: String?,
    var info: String?,
    var trackLink: String?
)
