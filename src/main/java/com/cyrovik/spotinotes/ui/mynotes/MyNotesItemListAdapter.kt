package com.cyrovik.spotinotes.ui.mynotes

import android.content.Context

import com.cyrovik.spotinotes.ui.ItemRowAdapter

/**
 * A note's row: cover, track title and note title.
 */
class MyNotesItemListAdapter(context: Context, items: ArrayList<MyNotesItemList>) :
    ItemRowAdapter<MyNotesItemList>(context, items, { Triple(it.icon, it.title, it.noteinfo) })
