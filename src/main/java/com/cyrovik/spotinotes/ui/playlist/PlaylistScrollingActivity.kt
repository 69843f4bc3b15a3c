/*
 * Shows one playlist's tracks in a paged list under a collapsing toolbar with the playlist image,
 * and plays or pauses that playlist through SpotifyService. onCreate reads the title, image link
 * and playlist link from the intent extras and starts a thread that loads the header image. It
 * then posts three main-looper polls: one shows the image once it is ready, one refreshes the list
 * and loader every 250 ms, and one mirrors the player state on the play button. loaditems fetches
 * one page per offset, and the scroll listener asks for the next page only while loadcomplete is
 * true. Tapping a row opens NoteActivity for that track.
 */
package com.cyrovik.spotinotes.ui.playlist

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.cyrovik.spotinotes.JSON.SpotifyPlaylistTracks.JSONSpotifyPlaylistTracks
import com.cyrovik.spotinotes.MainActivity
import com.cyrovik.spotinotes.NoteActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.classes.getwebdata

class PlaylistScrollingActivity : AppCompatActivity() {
    var bigimagelink: String? = null
    var playlistname: String? = "Playlist"
    var nullbitmap: Bitmap? = null
    var ownername: String? = "Spotify"
    var playlistinfo: String? = null
    var playlistlink: String? = null
    var playlistimagebitmap: Bitmap? = null
    var toolbarimage: ImageView? = null

    var PlayPauseButton: FloatingActionButton? = null
    var tracklistview: ListView? = null
    var Progressbar: ProgressBar? = null
    var NoitemsMessage: TextView? = null
    var arraylist: ArrayList<TracksItemList>? = null
    var arraylistCurrentSize: Int? = -1
    var itemListAdapter: TracksItemListAdapter? = null
    var updhandler: Handler? = null
    /**
     * False while a page request is in flight; the scroll listener and updlistview both wait on
     * it, and only the UI-thread part of loaditems sets it back to true.
     */
    var loadcomplete = true
    /**
     * Total track count from the latest successful response; -1 until then, and 0 makes
     * updlistview show the empty message.
     */
    var totaltracks: Int? = -1
    private var totalplaylists: Int? = -1
    /**
     * Copied from CurrentPlayedTrack by checkplayer, and only after this activity has started
     * playback.
     */
    var playingState = PlayingState.STOPPED
    var thisplaylistplayed = false
    /**
     * While true, onClick_Play posts no waitplay; waitplay resets it to false after acting.
     */
    var playedstart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_scrolling)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        //----------------------------------------------------- Playlist is playing-Stopping
        PlayPauseButton = findViewById(R.id.fab)
        PlayPauseButton?.setOnClickListener { _ ->
            onClick_Play()

        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbarimage = findViewById(R.id.toolbar_layout_image)
        Progressbar = findViewById(R.id.Tracklist_PBLoader)
        tracklistview = findViewById(R.id.playlist_tracklist)
        NoitemsMessage = findViewById(R.id.Tracklist_noitemsMessage)
        NoitemsMessage?.visibility = View.INVISIBLE

        val extras: Bundle? = intent.extras

        // A missing extra or bundle becomes the string "null" here rather than null, which is why
        // loadplaylistimage compares against that string.
        playlistname = extras?.get("title").toString()
        bigimagelink = extras?.get("ImageLink").toString()
        playlistlink = extras?.get("PlaylistLink").toString()
        title = playlistname

        // Every poll runs on the main looper, so the runnables may touch views directly.
        updhandler = Handler(Looper.getMainLooper())

        // Shows the playlist image once the background thread has loaded it
        val imagerunnable: Runnable = object : Runnable {
            override fun run() {
                if (playlistimagebitmap != null) {
                    toolbarimage?.setImageBitmap(playlistimagebitmap)
                    updhandler?.removeCallbacks(this)
                } else {
                    // Retries every 100 ms, with no limit, until the background thread has set
                    // playlistimagebitmap.
                    updhandler?.postDelayed(this, 100)
                }
            }
        }
        // The image download runs off the main thread; its only output is playlistimagebitmap,
        // which imagerunnable picks up.
        object : Thread() {
            override fun run() {
                loadplaylistimage()
            }
        }.start()
        updhandler?.post(imagerunnable)
        // updsecrunnable and checkplayer reschedule themselves, so they keep running until
        // onDestroy removes them.
        updhandler?.post(updsecrunnable)
        updhandler?.post(checkplayer)

        val toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        toolbarLayout.title = title.toString()

        nullbitmap = BitmapFactory.decodeResource(
            resources,
            R.drawable.img_spotify_logo_green
        )

        arraylist = ArrayList()
        // The adapter wraps arraylist itself, so adding to the list and calling
        // notifyDataSetChanged is enough to show new rows.
        itemListAdapter = TracksItemListAdapter(this, arraylist!!)
        tracklistview?.adapter = itemListAdapter
        tracklistview?.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Not implement method
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Example: totalItemCount 20, firstVisibleItem 12 and visibleItemCount 8 reach the
                // end, so with totaltracks 57 the next page is requested from offset 20.
                if ((totalItemCount > 0) and ((firstVisibleItem + visibleItemCount >= totalItemCount) and loadcomplete)) {
                    if ((totaltracks!! > totalItemCount) && (totaltracks!! != -1) && (totaltracks!! != 0)) {
                        loadcomplete = false
                        loaditems(totalItemCount)
                    }
                }
            }
        })
        tracklistview?.setOnItemClickListener { arg0, arg1, pos, id ->
            val trackitem: TracksItemList = arraylist?.get(pos)!!
            Log.i("ItemClick", trackitem.trackLink.toString())
            val intent2 = Intent(this@PlaylistScrollingActivity, NoteActivity::class.java)
            intent2.putExtra("trackimage", trackitem.icon)
            intent2.putExtra("notelink", trackitem.trackLink)
            intent2.putExtra("trackname", trackitem.title)
            intent2.putExtra("trackauthor", trackitem.info)
            // Request code 39810 tags the result coming back from NoteActivity.
            startActivityForResult(intent2, 39810)
        }
        loaditems()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.playlist_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_openinspotify -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // ACTION_VIEW hands the playlist link to whichever installed app handles that
                    // URI.
                    intent.data = Uri.parse(playlistlink)
                    startActivity(intent)
            }
        }
        // Returns true for every item, handled or not; back navigation goes through the toolbar's
        // own listener.
        return true
    }

    /**
     * Appends one page starting at offset to arraylist and notifies the adapter in the same step;
     * a failed request only ends the load. updlistview then hides the loader on its next tick.
     */
    fun loaditems(offset: Int = 0) {
        loadcomplete = false
        // The loader stays visible until updlistview sees drawn rows or an empty finished load.
        Progressbar?.visibility = View.VISIBLE
        // --------------------------- Load items list
        SpotifyService.getPlayListTracks(playlistlink!!, offset) { response ->
            if (response.isSuccessful) {
                val s = response.body!!.string()
                val jsonObj = Gson().fromJson(s, JSONSpotifyPlaylistTracks::class.java)
                // Written on the callback thread and read on the UI thread by the scroll listener
                // and updlistview.
                totaltracks = jsonObj.total
                // The page is built on OkHttp's thread and handed to the list on the UI thread.
                val page = ArrayList<TracksItemList>()
                for (item in jsonObj.items) {
                    // Each row's image is downloaded one by one, on the callback thread, from the
                    // last entry in the album's image list; the row shows the first artist.
                    val tiitem = TracksItemList(
                        getwebdata().getBitmapFromURL(
                            item.track.album.images.lastOrNull()?.url, this
                        ),
                        item.track.name,
                        item.track.artists[0].name,
                        item.track.uri
                    )
                    page.add(tiitem)
                }
                // Adding happens on the UI thread because arraylist is the adapter's backing list.
                runOnUiThread {
                    arraylist?.addAll(page)
                    itemListAdapter?.notifyDataSetChanged()
                    loadcomplete = true
                }
            } else runOnUiThread { loadcomplete = true }
        }
    }

    fun loadplaylistimage() {
        // ---- Get playlist image-------------
        run {
            // Matches both a real null and the "null" string produced from a missing extra.
            if (bigimagelink.toString() != "null") {
                Log.d("Image1234", bigimagelink.toString())
                playlistimagebitmap =
                    getwebdata().getBitmapFromURL(bigimagelink, this, prefix = "big_")

            } else {
                // Without a link, a bundled drawable is used as the header image instead.
                playlistimagebitmap = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.img_music_library_white
                )
            }

        }
    }

    fun updlistview()
    {

        // Notifies only when the list size changed since the last tick and no load is running. The
        // starting value of -1 for arraylistCurrentSize makes the first completed load always
        // notify.
        if ((arraylistCurrentSize != arraylist?.size) and (loadcomplete)) {
            try {
                itemListAdapter?.notifyDataSetChanged()
                arraylistCurrentSize = arraylist?.size
                Log.d("TEST123", "Tick")
            } catch (e: Exception) {
                Log.e("LOAD ITEMS ERROR", e.message.toString())
                Log.e("LOAD ITEMS ERROR", e.stackTrace.toString())
            }
            Log.d("NOTES123", arraylist?.size.toString())
            Log.d(
                "NOTES123 LIST:",
                if (tracklistview != null) tracklistview!!.childCount.toString() else "null"
            )
        }
        // --------------Hide loader once rows are drawn, or when a load ended with none
        if (((tracklistview == null) || (tracklistview!!.childCount != 0) || (arraylist?.isEmpty() == true)) and loadcomplete) {
            Progressbar?.visibility = View.INVISIBLE
        }
        // ---------------if no items hide loader and show message
        if ((totaltracks != null) and (totaltracks == 0)) {
            if (loadcomplete) {
                Progressbar?.visibility = View.INVISIBLE
                NoitemsMessage?.visibility = View.VISIBLE
                PlayPauseButton?.isEnabled = false
            }
        }
    }

    private val updsecrunnable: Runnable = object : Runnable {
        override fun run() {
            updlistview()
            // Only onDestroy stops this repeat, through removeCallbacksAndMessages.
            updhandler?.postDelayed(this, 250)
        }
    }
    fun onClick_Play() {
        // Example: with no remote, the first test is null == false, which is false, but the null
        // test is true, so a connection is started.
        if ((SpotifyService.mSpotifyAppRemote?.isConnected == false) or (SpotifyService.mSpotifyAppRemote == null)) {

            ConnectToSpotify()
            Log.d("AAAA123", "Conenct Spoti")
        }
        // waitplay does the actual toggle once the remote reports connected.
        if (!playedstart) {
            updhandler?.post(waitplay)
        }
        Log.d("AAAA123", "OnPlay")

    }
    private val waitplay : Runnable = object : Runnable {
        override fun run() {
            if (SpotifyService.mSpotifyAppRemote?.isConnected == true) {
                // playingState changes only after thisplaylistplayed is set, so the first press on
                // this screen always plays.
                if (playingState == PlayingState.PLAYING) {
                    SpotifyService.pause()
                } else {
                    // Playback is started by passing the playlist link, so the whole playlist
                    // plays and not a single track.
                    SpotifyService.play("$playlistlink")

                    thisplaylistplayed = true
                }
                playedstart = false
                // Also drops any extra queued copies from repeated taps, so one connection gives
                // one toggle.
                updhandler?.removeCallbacks(this)
            }
            else {
                // Polls every 250 ms until connected, with no limit.
                updhandler?.postDelayed(this,250)
            }
        }
    }
    /**
     * Both branches open the stream the same way, through a new MainActivity instance with this
     * activity as the second argument; a connected remote is left alone.
     */
    fun ConnectToSpotify() {

        if (SpotifyService.mSpotifyAppRemote == null)
            MainActivity().startspotistream(null,this)
        else {
            if (!SpotifyService.mSpotifyAppRemote?.isConnected!!) {
                MainActivity().startspotistream(null,this)
            }
        }
    }
    private val checkplayer : Runnable = object : Runnable {
        override fun run() {
            if (SpotifyService.mSpotifyAppRemote?.isConnected == true) {

                // Only mirrors the player after this activity started playback, so music started
                // elsewhere doesn't change this button first.
                if ((CurrentPlayedTrack.trackState != null) && (thisplaylistplayed)) {
                    playingState = CurrentPlayedTrack.trackState!!
                    updplaypausebutton(playingState)
                }
            }
            // Reposts itself whether or not the remote is connected.
            updhandler?.postDelayed(this,250)
        }
    }

    fun updplaypausebutton(pstate: PlayingState = PlayingState.STOPPED){
        // Only PLAYING shows the pause icon; any other state shows play.
        if (pstate == PlayingState.PLAYING) {
            PlayPauseButton?.setImageResource(R.drawable.ic_player_pause)
        } else {
            PlayPauseButton?.setImageResource(R.drawable.ic_player_play)
        }
    }

    /**
     * Stops the list, player, image and play-wait polls so they no longer run against this
     * activity's views.
     */
    override fun onDestroy() {
        arraylist?.clear()
        updhandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
