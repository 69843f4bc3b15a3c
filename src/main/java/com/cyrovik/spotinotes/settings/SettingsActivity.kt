/*
 * Shows the signed-in Spotify user's name, plan and avatar, and routes the settings buttons to
 * export, import, about, support and sign-out flows. onCreate binds the views, creates a
 * main-looper Handler and then calls loadspotifyaccinfo. That method starts a background thread to
 * fetch the avatar while a Handler runnable polls the shared accbitmap field until it is set.
 * Signing out clears the stored login flag and Spotify auth cookies, schedules MainActivity
 * through AlarmManager and kills the process.
 */
package com.cyrovik.spotinotes.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.cyrovik.spotinotes.AboutAppActivity
import com.cyrovik.spotinotes.MainActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.classes.getwebdata
import com.cyrovik.spotinotes.settings.exportnotes.ExportNotesActivity
import com.cyrovik.spotinotes.settings.importnotes.ImportNotesActivity
import com.spotify.sdk.android.auth.AuthorizationClient

import kotlin.system.exitProcess

class SettingsActivity : AppCompatActivity() {

    var backbutton: ImageButton? = null

    var spotifyusername: TextView? = null
    var spotifyplan: TextView? = null
    var spotifyavatar: ImageView? = null

    var exitbutton: Button? = null

    var exportnotesbutton: Button? = null
    var importnotesbutton: Button? = null
    var aboutbutton: Button? = null
    var supportbutton: Button? = null

    var updhandler: Handler? = null

    private val updsecrunnable = object : Runnable {
        override fun run() {
            updhandler?.postDelayed(this, 250)
        }
    }

    /**
     * Written by the loader thread and read by the main-thread poll; a non-null value is the
     * signal that the avatar is ready.
     */
    var accbitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        backbutton = findViewById(R.id.mToolBar_noteact_back)
        backbutton?.setOnClickListener { Actfinish() }

        // Must be created before loadspotifyaccinfo runs at the end of onCreate; with updhandler
        // still null, the safe-call post of the poll runnable would be skipped and the avatar
        // never set.
        updhandler = Handler(Looper.getMainLooper())

        //Spotify user info
        spotifyusername = findViewById(R.id.spotify_acc_username)
        spotifyplan = findViewById(R.id.spotify_acc_plan)
        spotifyavatar = findViewById(R.id.spotify_acc_avatar)


        //ExportNotes
        exportnotesbutton = findViewById(R.id.Settings_Export_btn)
        exportnotesbutton?.setOnClickListener {
            val intent = Intent(this,ExportNotesActivity::class.java)
            // Each launched screen gets its own request code.
            startActivityForResult(intent, 34050)
        }
        //ImportNoteList
        importnotesbutton = findViewById(R.id.settings_Import_btn)
        importnotesbutton?.setOnClickListener {
            val intent = Intent(this,ImportNotesActivity::class.java)
            startActivityForResult(intent, 34051)
        }


        //About App
        aboutbutton = findViewById(R.id.settings_about_btn)
        aboutbutton?.setOnClickListener {
            val intent = Intent(this,AboutAppActivity::class.java)
            startActivityForResult(intent, 34052)
        }
        //Support
        supportbutton = findViewById(R.id.settings_support_btn)
        supportbutton?.setOnClickListener { onClickSupport() }

        // Exit spotify Account
        exitbutton =  findViewById(R.id.settings_spotify_acc_exit)
        exitbutton?.setOnClickListener { exitspotifyacc() }


        loadspotifyaccinfo()
    }


    fun loadspotifyaccinfo(){
        // A null user or null name leaves the label empty.
        spotifyusername?.text = SpotifyService.currentUser?.display_name
        if(SpotifyService.userisPremium){
            spotifyplan?.text = getString(R.string.title_spotifyplan_premium)
        }else{
            spotifyplan?.text = getString(R.string.title_spotifyplan_free)
        }

        // Polls until the avatar bitmap has been loaded, then shows it
        val bupd = object : Runnable {
            override fun run() {
                // Rechecks every 100 ms. Once the loader thread has stored a bitmap, it shows it
                // and stops. The thread stores either the avatar or the fallback logo unless it
                // throws, so the poll normally ends.
                if(accbitmap != null){
                    spotifyavatar?.setImageBitmap(accbitmap)
                    updhandler?.removeCallbacks(this)
                }else{
                    updhandler?.postDelayed(this,100)
                }
            }
        }

        val loadimage = object : Thread(){
            override fun run() {
                var needdefault = true
                // With no current user, an empty image list or an avatar that does not load,
                // needdefault is true and the bundled logo is used instead.
                if(SpotifyService.currentUser != null) {
                    if ((SpotifyService.currentUser?.images)?.size == 0) {
                        needdefault = true
                    } else {

                        // Only the first image in the user's image list is fetched.
                        accbitmap = getwebdata().getBitmapFromURL(
                            SpotifyService.currentUser!!.images[0].url,
                            this@SettingsActivity,
                            false,
                            "avatar_"
                        )
                        needdefault = accbitmap == null
                    }
                }

                if(needdefault){
                    // The bundled logo is decoded on the same background thread, so the poll picks
                    // up the fallback exactly like a fetched avatar.
                    accbitmap = BitmapFactory.decodeResource(resources, R.drawable.img_spotify_logo_green)
                }
            }
        }
        loadimage.start()
        // The poll starts at once on the main thread while the loader runs in parallel.
        updhandler?.post(bupd)
    }



    fun onClickSupport() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.title_alert_support))



        // Item indices follow the order of the supportbtn array. Index 0 opens a mail composer,
        // index 1 opens a web page, and any other index just closes the dialog.
        dialogBuilder.setItems(R.array.supportbtn
        ) { dialog, item ->
            when (item) {
                0 -> {
                    Log.d("Support", "Email")
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data =  Uri.parse("mailto:support@mail.example")
                    startActivity(intent)
                }
                1 -> {
                    Log.d("Support", "website")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://support.example/open.php")
                    startActivity(intent)
                }
                else -> {
                    dialog.cancel()
                }
            }
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    fun exitspotifyacc(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.title_exitmessage))
        builder.setMessage(R.string.text_exitmessage)
        // On confirm the steps run in order: store the logged-out flag, clear the cookies kept by
        // the Spotify authorization client, close the dialog, then restart the app.
        builder.setPositiveButton(R.string.button_yes) { dialog, _ ->

            //clear preload data

            savepreloaddata(false)

            AuthorizationClient.clearCookies(applicationContext)


            dialog.cancel()
            restartApp()
        }
        builder.setNegativeButton(R.string.button_no) { dialog, _ -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Writes the ISLOGIN flag into the private preloaddata preferences; apply() updates the
     * in-memory copy at once and writes to disk in the background.
     */
    fun savepreloaddata(islogin: Boolean) {
        val sharedPreferences = getSharedPreferences("preloaddata", AppCompatActivity.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("ISLOGIN", islogin)
        editor.apply()
    }

    fun Actfinish(){
        finish()
    }

    private fun restartApp() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // Request code for the PendingIntent. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with the same code and intent before this one is created.
        val mPendingIntentId = 4321
        val mPendingIntent = PendingIntent.getActivity(
            applicationContext, mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )
        val mgr = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The indexing assignment calls AlarmManager.set with RTC, a wall-clock alarm that does
        // not wake the device. It fires one second from now, so MainActivity is launched after
        // exitProcess has ended this process.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 1000] = mPendingIntent
        exitProcess(0)
    }

    override fun onDestroy() {
        if(updhandler != null) {
            // Drops every pending post, the avatar poll's included, so the handler does not run
            // them after the activity is gone.
            updhandler!!.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }
}
