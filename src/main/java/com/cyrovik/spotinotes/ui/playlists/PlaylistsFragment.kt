/*
 * Lists the first page of the user's playlists, up to 50. onViewCreated binds the adapter over
 * arraylist, wires row taps, then requests the playlists. The reply is parsed and each cover is
 * downloaded on OkHttp's thread. Both lists are then appended together on the UI thread, so index
 * n in playlists always belongs to row n in arraylist, which the tap handler relies on.
 */
package com.cyrovik.spotinotes.ui.playlists

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.cyrovik.spotinotes.JSON.SpotifyPlaylistJSON
import com.cyrovik.spotinotes.JSON.SpotifyPlaylistsJSON
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.classes.getwebdata
import com.cyrovik.spotinotes.ui.playlist.PlaylistScrollingActivity
import com.cyrovik.spotinotes.ui.playlist.TracksItemList
import com.cyrovik.spotinotes.ui.playlist.TracksItemListAdapter

/**
 * The user's playlists (the first page): cover, name and owner; a tap opens the playlist.
 */
class PlaylistsFragment : Fragment() {
    /**
     * Kept index-aligned with arraylist; the tap handler looks up the tapped row's playlist here
     * by position.
     */
    var playlists = ArrayList<SpotifyPlaylistJSON>()
    var arraylist = ArrayList<TracksItemList>()
    var itemListAdapter: TracksItemListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.playlists_list)
        itemListAdapter = TracksItemListAdapter(requireContext(), arraylist)
        list.adapter = itemListAdapter
        list.setOnItemClickListener { _, _, position, _ ->
            val playlist = playlists[position]
            val intent = Intent(context, PlaylistScrollingActivity::class.java)
            intent.putExtra("title", playlist.name)
            // The detail screen gets the first image, while rows use the last one. A playlist with
            // no images passes null.
            intent.putExtra("ImageLink", playlist.images.firstOrNull()?.url)
            intent.putExtra("PlaylistLink", playlist.uri)
            startActivity(intent)
        }

        // Captured before the asynchronous call, because requireContext throws if the fragment has
        // been detached by the time the reply arrives.
        val context = requireContext()
        SpotifyService.getUserPlaylists { resp ->
            if (resp.isSuccessful) {
                val loaded = Gson().fromJson(resp.body?.string(), SpotifyPlaylistsJSON::class.java).items
                val rows = loaded.map {
                    // Covers download one after another on the callback thread, before anything
                    // reaches the UI.
                    TracksItemList(getwebdata().getBitmapFromURL(it.images.lastOrNull()?.url, context), it.name, it.owner.display_name, it.uri)
                }
                // If the fragment is no longer attached, activity is null and the loaded rows are
                // dropped.
                activity?.runOnUiThread {
                    playlists.addAll(loaded)
                    arraylist.addAll(rows)
                    itemListAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
