/*
 * Shows the track held in CurrentPlayedTrack, a play/pause control, a Spotify connection label and
 * a note tied to the track's link. onViewCreated finds the views, starts a connection attempt and
 * loads the track once. It then posts a runnable on the main looper that calls updsec each second.
 * updsec redraws the track only when CheckNewTrack sees a new link, refreshes the play/pause image
 * and reconnects when needed. The note editor cycles through ADD, EDIT and SAVE, held in
 * NoteEditState and NoteIsEdit: LoadNote resets it on a track change, and onClick_AddEditSaveNote
 * moves it forward, saving or deleting through Notes.
 */
package com.cyrovik.spotinotes.ui.currentplayed

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrovik.spotinotes.MainActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.CurrentPlayedTrack
import com.cyrovik.spotinotes.classes.EditState
import com.cyrovik.spotinotes.classes.PlayingState
import com.cyrovik.spotinotes.classes.SpotifyConnectionStages
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.notes.Note
import com.cyrovik.spotinotes.notes.Notes
import com.spotify.android.appremote.api.SpotifyAppRemote

/**
 * The view fields stay null until onViewCreated fills them, and every call on them uses ?., so
 * before that point those calls do nothing.
 */
class CurrentPlayedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_currentplayed, container, false)
    }

    //region Drawing Properties
    var TrackNameTextView: TextView? = null
    var TrackArtistTextView: TextView? = null
    var TrackImageView: ImageView? = null
    var NoteTitleEditText: EditText? = null
    var NoteTrackEditText: EditText? = null

    var TrackPlayStopButton: ImageButton? = null
    var NoteEditAddSaveButton: Button? = null

    var ToolBarMenu: ImageButton? = null
    //endregion

    //region Note Properties
    var NoteEditState: EditState = EditState.ADD
    /**
     * Tracks whether the two note fields are enabled; only the SAVE stage sets it true.
     */
    var NoteIsEdit: Boolean = false

    //endregion

    var updsecev: Handler?=null


     // Refreshes the track info and connection state every second
     private val updsecrunnable = object : Runnable  {

        // This runs on the main looper, so its view updates need no thread switch. Posting itself
        // again at the end keeps the loop alive until its callbacks are removed.
        override fun run() {
            updsec()
            updsecev?.postDelayed(this, 1000)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TrackNameTextView =  requireView().findViewById(R.id.textView_TrackName)
        TrackArtistTextView =  requireView().findViewById(R.id.textView_TrackArtist)
        TrackImageView =  requireView().findViewById(R.id.ImageView_Track)
        TrackPlayStopButton =  requireView().findViewById(R.id.imageButton_PlayPause)
        NoteEditAddSaveButton =  requireView().findViewById(R.id.CP_button_editsaveadd)
        NoteTitleEditText =  requireView().findViewById(R.id.CP_editText_NoteTitle)
        NoteTrackEditText =  requireView().findViewById(R.id.NA_editTextMultiLine_TrackNote)


        //region listeners
        val constatus = requireView().findViewById<TextView>(R.id.mToolBarCP_TextView_ConStatus)
        // Only afterTextChanged acts. After each change of the status text, the icon turns green
        // when the text equals the connected string and white for any other text, so the icon
        // follows ChangeConnectStatusUI without being set there.
        constatus.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val view= requireView().findViewById<ImageView>(R.id.mToolBarCP_imageView_SpotifyIcon)
                if (constatus.text.toString() == getString(R.string.status_spotify_connected) )
                {
                    view.setImageResource(R.drawable.ic_spotify_logo_green)
                }else
                    {
                        view.setImageResource(R.drawable.ic_spotify_logo_white)
                    }
            }
        })
        //endregion

        ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTING)
        // ConnectToSpotify sets CONNECTING again itself, and switches to CONNECTED when the remote
        // already reports connected.
        ConnectToSpotify()
        // The first call always passes CheckNewTrack, so the track fields and note are filled once
        // even if no link is known yet.
        LoadTrackinfo()
        updplaypausebutton()



        TrackPlayStopButton?.setOnClickListener {
            onClick_PlayPause()
        }
        NoteEditAddSaveButton?.setOnClickListener {
            onClick_AddEditSaveNote()
        }

        // LoadNote, reached through LoadTrackinfo above, has already disabled the fields; only the
        // SAVE stage enables them.
        ChangeEnabledEditable(false)


        //region Timer Sec
        updsecev  = Handler(Looper.getMainLooper())
        // Posting with no delay runs the first tick right after the current main-thread work;
        // later ticks follow a second apart.
        updsecev?.post(updsecrunnable)
        //endregion


        // region Toolbar menu
        ToolBarMenu =  requireView().findViewById(R.id.mToolBar_menu);
        ToolBarMenu?.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View?) {
                //Creating the instance of PopupMenu
                val popup = PopupMenu(requireContext(), ToolBarMenu);
                //Inflating the Popup using xml file
                popup.menuInflater.inflate(R.menu.track_menu, popup.menu);

                // Forcing icons in the popup is only available from API 29
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popup.setForceShowIcon(true);
                }
                popup.setOnMenuItemClickListener(object  : PopupMenu.OnMenuItemClickListener{

                    override fun onMenuItemClick(item : MenuItem ): Boolean {
                        when(item.itemId)
                        {
                            R.id.menu_openinspotify -> if (CurrentTrackLink != null) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                // Opens the link CheckNewTrack last stored, not a fresh read of
                                // CurrentPlayedTrack; with no link yet there is nothing to open.
                                intent.data = Uri.parse(CurrentTrackLink)
                                startActivity(intent)}
                        }

                        // Returns true for every item, including items with no branch, so the
                        // click counts as handled.
                        return true
                    }
                })
                popup.show();

            }
        })
        //endregion

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * In the connected branch, ChangeConnectStatusUI skips setText when the label already reads
     * connected, so the TextWatcher does not fire every second.
     */
    private fun updsec() {
        LoadTrackinfo()
        updplaypausebutton()

        // Reconnects when there is no remote yet or it reports not connected.
        if (SpotifyService.mSpotifyAppRemote?.isConnected != true) {
            Log.d("TAG", "Tick")
            ConnectToSpotify()
        } else {
            ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTED)
        }

    }

    /**
     * The action follows the state the service reports in its callback, not
     * CurrentPlayedTrack.trackState. Any state other than PLAYING resumes. After the command, the
     * button image is refreshed by a second query.
     */
    fun onClick_PlayPause() {
        SpotifyService.playingState {
            when (it) {
                PlayingState.PLAYING -> SpotifyService.pause()
                else -> SpotifyService.resume()
            }
            updplaypausebutton()
        }
    }

    fun onClick_AddEditSaveNote() {
        // A note is kept under its track's link, so nothing is added while no track is known.
        if (CurrentPlayedTrack.trackLink == null) return

        // Example: a track with no note starts at ADD. A tap moves to SAVE and enables the fields.
        // Typing a title and tapping again saves and moves to EDIT. Clearing both fields and
        // tapping once more deletes the note and returns to ADD.
        when (NoteEditState) {
            EditState.ADD ->
            {
                NoteEditState = EditState.SAVE
                NoteIsEdit = true
            }

            EditState.EDIT ->
            {
                NoteEditState = EditState.SAVE
                NoteIsEdit = true
            }

            EditState.SAVE ->
            {
                // The delete branch needs both fields empty; a title with an empty body, or a body
                // with no title, is saved.
                if (NoteTitleEditText?.text?.length!! == 0 && NoteTrackEditText?.text?.length!! == 0)
                {
                    NoteEditState = EditState.ADD
                    NoteIsEdit = false
                    // Only trackLink is set on this Note, as the key handed to Notes.DeleteNote.
                    val n =Note()
                    n.trackLink = CurrentPlayedTrack.trackLink
                    Notes.DeleteNote(n)
                }else
                {
                    NoteEditState = EditState.EDIT
                    NoteIsEdit = false
                    SaveNote()
                }


            }
        }

        // After every branch, the button label and the fields' enabled state are redrawn from the
        // new stage.
        ChangeAddEditSaveButton(NoteEditState)
        ChangeEnabledEditable(NoteIsEdit)
    }

    //region helper functions
    var CurrentTrackLink:String? = null
    /**
     * Lets the first CheckNewTrack call return true even when the link is null, a case
     * CurrentTrackLink alone could not tell apart.
     */
    var CurrentTrackChecked = false

    /**
     * Returns true on the first call, and then when the link differs from the last one seen. While
     * CurrentPlayedTrack.trackLink stays null, later calls return false.
     */
    fun CheckNewTrack():Boolean {
        val tid = CurrentPlayedTrack.trackLink

        if (CurrentTrackLink == null && !CurrentTrackChecked)
        {
            CurrentTrackChecked = true
            CurrentTrackLink = tid
            return true
        }

        // Example: with A stored, reading B returns true and stores B. Reading B again returns
        // false. Going from B to null also returns true.
        if (CurrentTrackLink!=tid)
        {
            CurrentTrackLink = tid
            return true
        }

        return false
    }




    /**
     * Sets the button text and its left drawable for the stage; the three zeros leave the top,
     * right and bottom empty.
     */
    fun ChangeAddEditSaveButton(stage: EditState)
    {
        when(stage)
        {
            EditState.ADD -> {
                NoteEditAddSaveButton?.text = getString(R.string.button_add)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_compose,0,0,0)
            }
            EditState.EDIT -> {
                NoteEditAddSaveButton?.text = getString(R.string.button_edit)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_edit,0,0,0)
            }
            EditState.SAVE -> {
                NoteEditAddSaveButton?.text = getString(R.string.button_save)
                NoteEditAddSaveButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_buttons_save,0,0,0)
            }
        }
    }

    fun ChangeEnabledEditable(enabled:Boolean)
    {
        NoteTitleEditText?.isEnabled = enabled
        NoteTrackEditText?.isEnabled = enabled
    }

    /**
     * Redrawing only on a link change stops the once-a-second tick from overwriting note text that
     * is typed but not yet saved.
     */
    fun LoadTrackinfo() {
        if (CheckNewTrack()) {
            TrackNameTextView?.text = CurrentPlayedTrack.trackname
            TrackArtistTextView?.text = CurrentPlayedTrack.trackAuthor
            TrackImageView?.setImageBitmap(CurrentPlayedTrack.trackImageBitmap)

            LoadNote()
        }
    }

    /**
     * Always leaves edit mode. Unsaved text from the previous track is replaced by the new track's
     * saved note, or cleared when Notes returns none for the link.
     */
    fun LoadNote() {
        NoteIsEdit = false
        val n = Notes.LoadNoteFromLink(CurrentPlayedTrack.trackLink)
        if (n != null) {
            NoteEditState = EditState.EDIT
            NoteTitleEditText?.setText(n.quickNote)
            NoteTrackEditText?.setText(n.fullNote)
        } else {
            NoteEditState = EditState.ADD
            NoteTitleEditText?.setText(null)
            NoteTrackEditText?.setText(null)
        }

        ChangeAddEditSaveButton(NoteEditState)
        ChangeEnabledEditable(NoteIsEdit)
        CurrentPlayedTrack.trackLink?.let { Log.d("SURL", it) }
    }

    /**
     * Builds a new Note from the current field text and the track details in CurrentPlayedTrack at
     * the moment of saving; the track link is the key Notes stores it under.
     */
    fun SaveNote() {
        val note = Note()
        note.trackLink = CurrentPlayedTrack.trackLink
        note.quickNote = NoteTitleEditText?.text.toString()
        note.fullNote = NoteTrackEditText?.text.toString()
        note.trackName = CurrentPlayedTrack.trackname
        note.trackArtist = CurrentPlayedTrack.trackAuthor
        Notes.SaveNote(note)
    }

    fun updplaypausebutton() {
        // The button image and CurrentPlayedTrack.trackState change only inside this callback.
        SpotifyService.playingState {
            // Each reported state is copied into CurrentPlayedTrack, so other readers of
            // trackState see the last state reported here.
            CurrentPlayedTrack.trackState = it
            when (it) {
                PlayingState.PLAYING -> TrackPlayStopButton?.setImageResource(R.drawable.ic_player_pause)
                else -> TrackPlayStopButton?.setImageResource(R.drawable.ic_player_play)
            }
        }
    }

/**
 * Copy of SpotifyService.mSpotifyAppRemote, taken on each ConnectToSpotify call.
 */
var spotifyAppRemote : SpotifyAppRemote? = null

   /**
    * Calls MainActivity.startspotistream with the status label whenever there is no remote or the
    * remote is not connected. Otherwise it marks the label connected. The label reads connecting
    * until a later check finds the remote connected.
    */
   fun ConnectToSpotify()
    {
        ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTING)
        val con =  requireView().findViewById<TextView>(R.id.mToolBarCP_TextView_ConStatus)

        spotifyAppRemote = SpotifyService.mSpotifyAppRemote
        if (spotifyAppRemote == null) {
            (activity as MainActivity?)!!.startspotistream(con)
            ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTING)
        } else {
            if (SpotifyService.mSpotifyAppRemote!!.isConnected == false) {
                ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTING)
                (activity as MainActivity?)!!.startspotistream(con)
            } else {
                ChangeConnectStatusUI(SpotifyConnectionStages.CONNECTED)
                Log.d("AAAA","2")
            }
        }
    }
    /**
     * Looks the label up on every call, so it needs a created view. CONNECTED writes only when the
     * text differs, which keeps the TextWatcher quiet when nothing changes; the other stages
     * always set the text.
     */
    fun ChangeConnectStatusUI(stage: SpotifyConnectionStages)
    {
        val con =  requireView().findViewById<TextView>(R.id.mToolBarCP_TextView_ConStatus)
        when(stage)
        {
            SpotifyConnectionStages.CONNECTING -> {
                con.setText(getString(R.string.status_spotify_connecting))
            }
            SpotifyConnectionStages.CONNECTED -> {
                if (con.text.toString() != getString(R.string.status_spotify_connected) ) {
                    con.setText(getString(R.string.status_spotify_connected))
                }
            }
            SpotifyConnectionStages.DISCONNECTED -> {
                con.setText(getString(R.string.status_spotify_disconnected))
            }
        }
    }
    //endregion
    override fun onStop() {
        super.onStop()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The runnable posts itself again after every tick, so removing its callbacks here is what
        // ends the once-a-second loop; onViewCreated starts it again with a new view.
        updsecev?.removeCallbacks(updsecrunnable)
    }

}
