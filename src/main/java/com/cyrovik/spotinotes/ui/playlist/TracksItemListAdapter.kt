package com.cyrovik.spotinotes.ui.playlist

import android.content.Context

import com.cyrovik.spotinotes.ui.ItemRowAdapter

/**
 * A track's row: cover, title and artist.
 */
class TracksItemListAdapter(context: Context, items: ArrayList<TracksItemList>) :
    ItemRowAdapter<TracksItemList>(context, items, { Triple(it.icon, it.title, it.info) })
