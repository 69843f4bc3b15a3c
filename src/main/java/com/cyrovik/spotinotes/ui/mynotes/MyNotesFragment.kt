/*
 * Shows the user's notes as a list, filling it in pages by requesting track info from
 * SpotifyService for IDs taken from Notes.notesArraySorted and building one row per track with its
 * cover bitmap. The rows are built on the response thread and appended on the UI thread. A
 * main-looper handler ticks every 250 ms, sorting the rows newest first and refreshing the adapter
 * once the row count has changed. The shared flag loadcomplete gates both that refresh and scroll
 * paging. A note-screen result or Notes.reqNotesListreload clears the list and loads again from
 * offset 0.
 */
package com.cyrovik.spotinotes.ui.mynotes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.cyrovik.spotinotes.JSON.SpotifySeveralTracksJSON
import com.cyrovik.spotinotes.NoteActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.classes.getwebdata
import com.cyrovik.spotinotes.notes.Notes
import com.cyrovik.spotinotes.settings.SettingsActivity

class MyNotesFragment : Fragment() {
    var NoteList: ListView? = null
    var Progressbar: ProgressBar? = null
    var arraylist: ArrayList<MyNotesItemList>? = null
    /**
     * Row count at the last refresh tick; -1 never matches a real size, so it forces the next tick
     * to sort and notify even for an empty list.
     */
    var arraylistCurrentSize: Int? = -1
    var itemListAdapter: MyNotesItemListAdapter? = null
    /**
     * False while a track request is in flight; while false, no refresh tick runs and scrolling
     * requests no further page.
     */
    var loadcomplete = true
    var updlisthandler: Handler? = null
    var nonotesmessage: TextView? = null
    var Settingsbutton: ImageButton? = null

    // Refreshes the list view every 250 ms
    private val updsecrunnable: Runnable = object : Runnable {
        // Reschedules itself after each tick, so it keeps polling until onDestroy removes it from
        // the handler.
        override fun run() {
            updlistview()
            updlisthandler?.postDelayed(
                this,
                250
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mynotes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NoteList = requireView().findViewById(R.id.myNotes_NotesList)
        arraylist = ArrayList()
        // The adapter keeps this same ArrayList, so the code mutates it in place with addAll,
        // clear and sort rather than replacing it.
        itemListAdapter = MyNotesItemListAdapter(requireContext(), arraylist!!)
        NoteList?.adapter = itemListAdapter

        nonotesmessage = requireView().findViewById(R.id.myNotes_NoNotesMessage)
        nonotesmessage?.visibility = View.INVISIBLE
        Progressbar = requireView().findViewById(R.id.mToolBar_mlibrary_PBLoader)
        Progressbar?.visibility = View.VISIBLE
        Settingsbutton = requireView().findViewById(R.id.mToolBar_settingsbut)

        Settingsbutton?.setOnClickListener {
            val SettingsIntent = Intent(context, SettingsActivity::class.java)
            // Code 11011 is not matched in onActivityResult, so a reload after settings happens
            // only if Notes.reqNotesListreload was set.
            startActivityForResult(SettingsIntent, 11011)
        }

        // The position indexes arraylist directly, which stays aligned with the rows because the
        // refresh sorts that list in place before notifying the adapter.
        NoteList?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val clickedItem = arraylist!![position]
                Log.i("ItemClick", clickedItem.trackLink.toString())
                val NoteIntent = Intent(context, NoteActivity::class.java)
                NoteIntent.putExtra("trackimage", clickedItem.icon)
                NoteIntent.putExtra("notelink", clickedItem.trackLink)
                startActivityForResult(NoteIntent, 39810)
            }
        NoteList?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {}
            override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // End reached when first plus visible covers the total, e.g. first 3 with 7
                // visible of 10 gives 10 ≥ 10; a zero total never pages.
                val loadMore: Boolean =
                    (firstVisibleItem + visibleItemCount >= totalItemCount) and loadcomplete and (totalItemCount > 0)
                // Pages only while more notes exist than rows are shown, e.g. 50 rows and 60 notes
                // calls loaditems(51).
                if (loadMore && (Notes.notesArray.size > totalItemCount)) {
                    // Cleared before the request so repeated scroll events during the request
                    // cannot start a second page.
                    loadcomplete = false
                    loaditems(totalItemCount + 1);
                }
            }
        })

        updlisthandler = Handler(Looper.getMainLooper())
        // The first tick runs on the next main-loop pass, not after 250 ms.
        updlisthandler!!.post(updsecrunnable);

        loaditems()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 39810 is the note screen opened by a row click; only RESULT_OK from it reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("onActivityResult-MyNotes", requestCode.toString())
        if (requestCode == 39810 && resultCode == Activity.RESULT_OK) {
            Log.i("onActivityResult-MyNotes", "Reload ${39810}")
            reloadnotes()
        }
        //Or if Notes has requested a reload of the notes list
        if (Notes.reqNotesListreload) {
            Log.i("onActivityResult-MyNotes", "Reload Notes.reqNotesListreload")

            // Reset before reloading so a later result does not trigger the same reload again.
            Notes.reqNotesListreload = false
            reloadnotes()
        }
    }

    fun reloadnotes() {
        // Blocks refresh ticks and paging until the fresh first page arrives.
        loadcomplete = false
        arraylist?.clear()
        // Makes the next completed tick notify the adapter even if the new page has the same size
        // as before.
        arraylistCurrentSize = -1
        Log.i("ReloadNotes", "ClearArrays")
        itemListAdapter?.notifyDataSetChanged()
        loaditems()
    }

    fun updlistview() {

        // Refreshes only when the size differs from the last tick and no request is pending, so a
        // page is sorted once after it lands.
        if ((arraylistCurrentSize != arraylist?.size) and loadcomplete) {
            try {

                arraylist?.let {
                    if (it.size > 1) {
                        // Sorts newest first by updatedTimeStamp; a null stamp is allowed by the
                        // comparator.
                        it.sortByDescending({
                            it.updatedTimeStamp
                        })
                    }
                }
                itemListAdapter?.notifyDataSetChanged()
                // Storing the size makes later ticks skip the sort until another page or a clear
                // changes it.
                arraylistCurrentSize = arraylist?.size;
                Log.d("TEST123", "Tick")

            } catch (e: Exception) {
                Log.e("LOAD ITEMS ERROR", e.message.toString())
                Log.e("LOAD ITEMS ERROR", e.stackTrace.toString())
            }
            Log.d("NOTES123", arraylist?.size.toString())
            Log.d("NOTES123 LIST:", NoteList?.childCount.toString())
        }
        // The loader stays visible until rows are drawn, a load ends with none, or there is no
        // list view.
        if ((NoteList == null || NoteList!!.childCount != 0 || arraylist?.isEmpty() == true) && loadcomplete) {
            Progressbar?.visibility = View.INVISIBLE
        }

    }

    /**
     * Requests one window of track IDs; the window ends at offset + 50 counted from 1.
     */
    fun loaditems(offset: Int = 0) {
        val increaseloadint = offset + 50

        val tracklist =
            arrayListOf<String>()

        Log.d("NOTES123", Notes.notesArray.size.toString())
        //Check if there is any notes in the notesArray
        if (Notes.notesArray.isEmpty()) {
            //If there is none then show the message on the screen, hide the loader and return
            nonotesmessage?.visibility = View.VISIBLE
            Progressbar?.visibility = View.INVISIBLE
            return
        }
        //Hide the message a deletion of all notes left, and show the loader
        nonotesmessage?.visibility = View.INVISIBLE
        // Cleared here so the refresh timer and paging wait until the callback sets it again.
        loadcomplete = false
        Progressbar?.visibility = View.VISIBLE

        //Create the track ID array by going trough the notesArraySorted loaded max amount set by increaseloadint
        var i = 1

        // return@forEach skips only the current entry, so the whole sorted collection is still
        // walked.
        Notes.notesArraySorted.forEach {
            if (i > increaseloadint) {
                return@forEach
            }

            // With offset 0, entries 1 to 50 are taken; with offset 51, entries 51 to 101 are
            // taken.
            if (i >= offset) {
                tracklist.add(it.trackLink.toString())
            }
            i = i + 1
        }


        //getTrackInfoFromIDS with the generated track ID's to handle the rest of the work
        SpotifyService.getTrackInfoFromIDS(tracklist) { resp ->

            val r = resp.body?.string()
            // Only a successful response adds rows; any response sets loadcomplete.
            if (resp.isSuccessful) {
                Log.d("RESP", r.toString())
                //parse r as SpotifySeveralTracksJSON
                val trackinfo = Gson().fromJson(
                    r,
                    SpotifySeveralTracksJSON::class.java
                )
                // The rows are built on OkHttp's thread and handed to the list on the UI thread.
                val page = ArrayList<MyNotesItemList>()
                // Each returned track is matched back to its saved note by its uri; a track with
                // no matching note gets no row.
                trackinfo.tracks.forEach {
                    val note = Notes.LoadNoteFromLink(it.uri)

                    note?.let { it1 ->
                        var bmp: Bitmap? = null
                        var tracktitle = it1.trackName;

                        // The placeholder name is replaced by the name Spotify returned and saved
                        // back through Notes.SaveNote.
                        if (it1.trackName == "Unknown track") {
                            tracktitle = it.name
                            it1.trackName = tracktitle
                            Notes.SaveNote(it1)
                        }
                        try {
                            // Uses the album's last listed image; any failure leaves bmp null, and
                            // the row is still added without an icon.
                            bmp = getwebdata().getBitmapFromURL(
                                it.album.images[it.album.images.lastIndex].url,
                                requireContext()
                            )
                        } catch (e: Exception) {

                        }

                        page.add(
                            MyNotesItemList(
                                bmp,
                                tracktitle,
                                it1.quickNote,
                                it1.trackLink,
                                note.updatedTimeStamp
                            )
                        )

                    }

                }
                //After we got all ready we will set the bool loadcomplete on true and let the listener handle the rest.
                activity?.runOnUiThread {
                    // List and adapter are changed only on the UI thread, in one batch per page.
                    arraylist?.addAll(page)
                    itemListAdapter?.notifyDataSetChanged()
                    // Set after addAll, so the next tick sees a new size and sorts and refreshes
                    // the page.
                    loadcomplete = true
                }

            } else activity?.runOnUiThread { loadcomplete = true }

        }


    }


    fun loaditems2(ttt: Int) {

        for ((key, value) in Notes.notesArray) {
            SpotifyService.getTrackInfoFromLink(value.trackLink!!) { t ->
                val tracks = Gson().fromJson(t.body?.string(), SpotifySeveralTracksJSON::class.java)
                var bmp: Bitmap? = null

                if (value.trackName == "Unknown track") {
                    value.trackName = tracks.tracks[0].name
                    Notes.SaveNote(value)
                }
                try {

                    bmp =
                        getwebdata().getBitmapFromURL(tracks.tracks[0].album.images[tracks.tracks[0].album.images.lastIndex].url,
                            requireContext())
                } catch (e: Exception) {

                }
                arraylist?.add(
                    MyNotesItemList(
                        bmp,
                        value.trackName,
                        value.quickNote,
                        value.trackLink,
                        value.updatedTimeStamp
                    )
                )
                NoteList?.requestLayout()

            }

            Log.i("aa", value.quickNote!!.toString())

        }
        if (Notes.notesArray.isEmpty()) {

            nonotesmessage?.visibility = View.VISIBLE
            Progressbar?.visibility = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        arraylist?.clear()
        // Stops the 250 ms polling so the runnable no longer touches this fragment.
        updlisthandler?.removeCallbacks(updsecrunnable)
        super.onDestroy()
    }
}
