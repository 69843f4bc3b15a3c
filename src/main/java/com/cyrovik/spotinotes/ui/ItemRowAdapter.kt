package com.cyrovik.spotinotes.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.cyrovik.spotinotes.R

/**
 * Rows over the given list (callers add to it and call notifyDataSetChanged): a cover, or the
 * logo when there is none, a title and a second line, as row gives them for an item.
 */
open class ItemRowAdapter<T>(
    private val context: Context,
    private val items: ArrayList<T>,
    private val row: (T) -> Triple<Bitmap?, String?, String?>
) : BaseAdapter() {
    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
        val (icon, title, info) = row(items[position])
        val iconView = view.findViewById<ImageView>(R.id.list_item_icon)
        if (icon != null) iconView.setImageBitmap(icon) else iconView.setImageResource(R.drawable.img_spotify_logo_green)
        view.findViewById<TextView>(R.id.list_item_title).text = title
        view.findViewById<TextView>(R.id.list_item_info).text = info
        return view
    }
}
