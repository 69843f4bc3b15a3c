/*
 * Shows and edits a text note tied to one track link, and lets the user play that track. onCreate
 * loads the note from Notes by the link passed in the intent, or builds a new one from the
 * intent's name and artist, then starts a main-looper Handler that runs checkplayer. The
 * add/edit/save button cycles NoteEditState, which decides whether the two text fields are enabled
 * and whether Notes saves or deletes the note. The play button either pauses or queues
 * waitplayerhandobj on the same Handler; both runnables share playingState and trackisplayedstart
 * and stop when onDestroy clears the Handler.
 */
package com.cyrovik.spotinotes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.EditState
import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Note
import com.cyrovik.spotinotes.notes.Notes

class NoteActivity : AppCompatActivity() {

    var TrackNameTV: TextView? = null
    var TrackArtistTV: TextView? = null
    var TrackPlayStopButton: ImageButton? = null
    var ToolBarMenu: ImageButton? = null
    var FullNoteET: EditText? = null
    var NoteTitleET: EditText? = null
    var NoteEditAddSaveButton: Button? = null
    /**
     * Set by any click made in SAVE state, and read by ActFinish to choose the result code
     * returned to the caller.
     */
    var NoteEdited:Boolean = false
    /**
     * Tracks whether the fields should be enabled; after each button click it is passed to
     * ChangeEnabledEditable.
     */
    var NoteIsEdit: Boolean = false
    /**
     * The action the button offers next: it stays EDIT for an existing note, and onCreate switches
     * it to ADD for a new one.
     */
    var NoteEditState: EditState = EditState.EDIT
    var note: Note? = null
    var trackimage: Bitmap? = null
    /**
     * Null until onCreate creates it, so the runnables' ?. calls do nothing before then.
     */
    var waitplayerhand:Handler? = null
    /**
     * Becomes true on the first play request and is never reset; until then checkplayer leaves the
     * button icon alone.
     */
    var trackisplayedstart: Boolean = false
    // Waits until the Spotify remote is connected, then starts the note's track
    private val waitplayerhandobj = object : Runnable {
        override fun run() {

            // Retries every 100 ms until the remote exists and is connected, or the screen is
            // destroyed. Only then does it start the track and re-enable the play button.
            if ((SpotifyService.mSpotifyAppRemote != null) && SpotifyService.mSpotifyAppRemote!!.isConnected){
                SpotifyService.play(note?.trackLink.toString())
                TrackPlayStopButton?.isEnabled = true
                // Drops any copy of this runnable still queued, so this pass is the last one.
                waitplayerhand?.removeCallbacks(this)

            }
            else
                {
                    waitplayerhand?.postDelayed(this, 100)
                }


        }
    }

    // Polls the player state and keeps the play/pause button in sync
    private val checkplayer = object : Runnable {
        override fun run() {

            if (trackisplayedstart){

                // The real player state is queried only while this note's track is the current
                // one; any other track shows the play icon.
                if (CurrentPlayedTrack.trackLink == note?.trackLink)
                {
                    // The state arrives through a callback, which stores it before redrawing the
                    // button.
                    SpotifyService.playingState { PlayState ->
                        playingState = PlayState
                        updplaypausebutton(playingState)
                    }

                }
                else
                {
                    playingState = PlayingState.STOPPED
                    updplaypausebutton(playingState)

                }

            }

            // Reposts itself every 250 ms whether or not playback was started, until onDestroy.
            waitplayerhand?.postDelayed(this, 250)
        }
    }

    /**
     * Written by checkplayer and read by onClick_Play to choose between pause and play.
     */
    var playingState = PlayingState.STOPPED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)
        val mToolBarBack = findViewById<ImageButton>(R.id.mToolBar_noteact_back)
        val TrackImageView = findViewById<ImageView>(R.id.imageView_na_Track)
        TrackNameTV = findViewById(R.id.textView_na_TrackName)
        TrackArtistTV = findViewById(R.id.textView_na_TrackArtist)
        NoteTitleET = findViewById(R.id.NA_editText_NoteTitle)
        FullNoteET = findViewById(R.id.NA_editTextMultiLine_TrackNote)
        NoteEditAddSaveButton = findViewById(R.id.NA_button_editsaveadd)
        TrackPlayStopButton = findViewById(R.id.imageButton_na_PlayPause)
        mToolBarBack.setOnClickListener { ActFinish() }
        NoteEditAddSaveButton?.setOnClickListener { onClick_AddEditSaveNote() }
        TrackPlayStopButton?.setOnClickListener { onClick_Play() }

        val bundle: Bundle? = intent.extras
        // If the extra is missing, toString on null gives the text "null", and that text is used
        // as the link.
        val trackLink: String = bundle?.get("notelink").toString()
        // A null result means no saved note exists for this link yet.
        note = Notes.LoadNoteFromLink(trackLink)

        //TrackImage
        trackimage = bundle?.get("trackimage") as Bitmap?

        if (trackimage != null)
        {
            TrackImageView.setImageBitmap(trackimage)
        }

        Log.i("TB2", trackLink)

        if (note == null)
        {
            // Name and artist are copied from the extras into both the labels and the Note, so a
            // later save keeps them.
            note = Note()
            note!!.trackLink = trackLink
            TrackNameTV?.text = bundle?.get("trackname").toString()
            TrackArtistTV?.text = bundle?.get("trackauthor").toString()
            note?.trackName = TrackNameTV?.text.toString()
            note?.trackArtist = TrackArtistTV?.text.toString()
            NoteEditState = EditState.ADD

            ChangeAddEditSaveButton(NoteEditState)


        }else
        {
            TrackNameTV?.text = note?.trackName
            TrackArtistTV?.text = note?.trackArtist
            // An existing note keeps the initial EDIT state.
            ChangeAddEditSaveButton(NoteEditState)
        }
        NoteTitleET?.setText(note?.quickNote)
        FullNoteET?.setText(note?.fullNote)
        // The fields start read-only in every case, and only the button can enable them.
        ChangeEnabledEditable(false)
        waitplayerhand = Handler(Looper.getMainLooper())
        // Starts checkplayer right away; it keeps running for the life of the screen.
        waitplayerhand?.post(checkplayer)


        ToolBarMenu = findViewById(R.id.mToolBar_menu)
        ToolBarMenu?.setOnClickListener { anchor ->
                val popup = PopupMenu(this@NoteActivity, anchor)
                /** Adding menu items to the popupMenu  */
                popup.menuInflater.inflate(R.menu.track_menu, popup.menu)

                // setForceShowIcon exists only from API 29, so older devices show the menu without
                // icons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popup.setForceShowIcon(true)
                }

                //registering popup with OnMenuItemClickListener

                popup.setOnMenuItemClickListener { item ->


                    when (item.itemId) {
                        R.id.menu_openinspotify -> {
                            val openURL = Intent(Intent.ACTION_VIEW)
                            // Hands the note's link to whichever app handles ACTION_VIEW for it.
                            openURL.data = Uri.parse(note?.trackLink)
                            startActivity(openURL)
                        }
                    }
                    // Returning true marks every menu click as handled.
                    true
                }
                popup.show()
        }

    }

    fun ActFinish(){
        // The result is RESULT_OK only if a SAVE-state click happened during this visit.
        if (NoteEdited) setResult(Activity.RESULT_OK)
        else setResult(Activity.RESULT_CANCELED)
        finish()

    }

    override fun onBackPressed() {

        ActFinish()

        super.onBackPressed()


    }
    override fun onDestroy() {
        // Ends both polls, which repost themselves, with the screen.
        waitplayerhand?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    fun onClick_Play()
    {
        // Users who are not premium get only a snackbar, and nothing is connected or played.
        if (!SpotifyService.userisPremium){
            Snackbar.make(
                findViewById(android.R.id.content), R.string.toast_onlySpotifyPremium,
                Snackbar.LENGTH_LONG
            ).show()
            return
        }else
        {
            if (playingState == PlayingState.PLAYING){
                SpotifyService.pause()
            }
            else {
                // Connects only when the remote is missing or disconnected; otherwise
                // waitplayerhandobj starts playback on its first run.
                if ((SpotifyService.mSpotifyAppRemote != null)  && !SpotifyService.mSpotifyAppRemote!!.isConnected ||
                    (SpotifyService.mSpotifyAppRemote == null)){
                    ConnectToSpotify()
                    Log.d("AAAA123", "Conenct Spoti")
                }
                // The button stays disabled until waitplayerhandobj finds a connected remote and
                // re-enables it.
                TrackPlayStopButton?.isEnabled = false
                waitplayerhand?.post(waitplayerhandobj)
                trackisplayedstart = true
            }
        }


        Log.d("AAAA123", "OnPlay")
    }
    fun onClick_AddEditSaveNote()
    {
        // ADD and EDIT both go to SAVE and open the fields. SAVE closes the fields and goes to
        // EDIT after saving, or back to ADD after deleting when both fields are empty. For
        // example, clearing the title and the body and then pressing Save deletes the note and
        // shows Add again.
        when (NoteEditState)
        {
            EditState.ADD -> {NoteEditState = EditState.SAVE  ; NoteIsEdit = true}
            EditState.SAVE -> {
                if (NoteTitleET!!.text.isEmpty())
                {
                    if (FullNoteET!!.text.isEmpty())
                    {
                        NoteEditState = EditState.ADD
                        NoteIsEdit = false
                        Notes.DeleteNote(note!!)
                    }
                    else
                    {
                        // An empty title with some body text is still saved.
                        NoteEditState = EditState.EDIT
                        NoteIsEdit = false
                        SaveNote()
                    }

                }
                else
                {
                    NoteEditState = EditState.EDIT
                    NoteIsEdit = false
                    SaveNote()

                }

                // Any SAVE click, even one that deletes, marks the note as changed.
                NoteEdited = true
            }
            EditState.EDIT -> {NoteEditState = EditState.SAVE ; NoteIsEdit = true}

        }
        // After every click the label and the field state are redrawn from the new state.
        ChangeAddEditSaveButton(NoteEditState)
        ChangeEnabledEditable(NoteIsEdit)

    }

    fun SaveNote()
    {
        // Copies both fields into the note before Notes stores it; onCreate ensures that note is
        // non-null by this point.
        note?.quickNote = NoteTitleET?.text.toString()
        note?.fullNote = FullNoteET?.text.toString()

        Notes.SaveNote(note!!)

    }
    fun ChangeEnabledEditable(value: Boolean)
    {
        NoteTitleET?.isEnabled = value
        FullNoteET?.isEnabled = value

    }
    /**
     * Maps each state to its button label and left icon.
     */
    fun ChangeAddEditSaveButton(stage:EditState)
    {
        when (stage){
            EditState.ADD -> {NoteEditAddSaveButton?.text = getString(R.string.button_add)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_compose, 0, 0, 0)}
            EditState.EDIT ->{NoteEditAddSaveButton?.text = getString(R.string.button_edit)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_edit, 0, 0, 0)}
            EditState.SAVE -> {NoteEditAddSaveButton?.text = getString(R.string.button_save)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_save, 0, 0, 0)}
        }
    }
    /**
     * Any state other than PLAYING shows the play icon.
     */
    fun updplaypausebutton(pstate:PlayingState = PlayingState.STOPPED){
        if (pstate == PlayingState.PLAYING) TrackPlayStopButton?.setImageResource(R.drawable.ic_player_pause )
        else  TrackPlayStopButton?.setImageResource(R.drawable.ic_player_play)
    }


        fun ConnectToSpotify()
        {

            // Both branches start the stream only when no connected remote exists, passing this
            // activity as the context.
            if (SpotifyService.mSpotifyAppRemote == null) MainActivity().startspotistream(context = this)
            else
            {
                if ((!SpotifyService.mSpotifyAppRemote!!.isConnected))  MainActivity().startspotistream(context = this)
            }
        }



}
