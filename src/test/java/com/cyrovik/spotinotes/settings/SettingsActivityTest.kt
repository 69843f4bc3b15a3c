/*
 * Covers the settings screen in three tests. The first checks the account block (name, plan and
 * avatar) against a user loaded from the test server, then the support and about actions. The
 * second shows that an avatar URL the server cannot answer still leaves `accbitmap` set. The third
 * confirms leaving the account, which ends the app: a temporary `SecurityManager` catches that
 * exit. A fresh `MainActivity` must then show the sign-in view again.
 */
package com.cyrovik.spotinotes.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.cyrovik.spotinotes.AboutAppActivity
import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.JSON.SpotifyImageJSON
import com.cyrovik.spotinotes.JSON.SpotifyUserJSON
import com.cyrovik.spotinotes.MainActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.classes.SpotifyService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {
    /**
     * Each call builds a new settings activity and takes it through its full start-up.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun showsTheAccountAndOpensSupportAndAbout() {
        // Set before the user is loaded, so the profile that arrives carries this plan.
        server.plan = "premium"
        SpotifyService.loadCurrentUser()
        // The settings screen is opened only once a user is present, so the name and plan can be
        // checked at once.
        waitFor { SpotifyService.currentUser != null }
        val settings = open()
        assertEquals("Alex Demo", settings.findViewById<TextView>(R.id.spotify_acc_username).text.toString())
        assertEquals(settings.getString(R.string.title_spotifyplan_premium), settings.findViewById<TextView>(R.id.spotify_acc_plan).text.toString())
        // The avatar arrives later than the views are filled, hence a separate wait.
        waitFor { settings.accbitmap != null }

        settings.findViewById<View>(R.id.settings_support_btn).performClick()
        val support = ShadowDialog.getLatestDialog() as AlertDialog
        // The support dialog offers exactly two choices; item 0 leads to e-mail.
        assertEquals(2, support.listView.adapter.count)
        shadowOf(support.listView).performItemClick(0)
        // Lets the dialog's queued click handling run before the started activity is read.
        ShadowLooper.idleMainLooper()
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)

        settings.findViewById<View>(R.id.settings_about_btn).performClick()
        assertEquals(AboutAppActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    @Test
    fun showsTheLogoWhenTheAvatarDoesNotLoad() {
        // Sets the user directly, skipping the profile call, with an image name the server has no
        // colour for, so the image request gets a 404.
        SpotifyService.currentUser = SpotifyUserJSON("Alex Demo", "free", listOf(SpotifyImageJSON(server.url + "missing.png")))
        val settings = open()
        // `accbitmap` must still be set when the avatar fails to load.
        waitFor { settings.accbitmap != null }
    }

    @Test
    fun leavingTheAccountBringsTheSignInScreenBackOnTheNextStart() {
        signIn()
        val settings = open()
        settings.findViewById<View>(R.id.settings_spotify_acc_exit).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Kept so the `finally` can restore it; otherwise later tests would run under the
        // exit-blocking manager.
        val previous = System.getSecurityManager()
        // The app ends its process to restart; the test stops that exit.
        System.setSecurityManager(object : SecurityManager() {
            // Left empty so every other permission check passes; the default `SecurityManager`
            // would refuse checks that no policy grants.
            override fun checkPermission(perm: Permission) {}
            // Turns the app's exit into an exception the test can catch, instead of ending the
            // test JVM.
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            // Fails unless the confirmation really tried to end the process.
            assertThrows(SecurityException::class.java) {
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                ShadowLooper.idleMainLooper()
            }
        } finally {
            System.setSecurityManager(previous)
        }
        // Reads with a default of true, so a missing key fails the test just like a key still set
        // to true.
        assertFalse(context.getSharedPreferences("preloaddata", Context.MODE_PRIVATE).getBoolean("ISLOGIN", true))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_signin).visibility)
        // On the next start, nothing is launched for a result, unlike a signed-in start.
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
