/*
 * Runs MainActivity's sign-in through AppTest.signIn. A token answer hides the sign-in panel,
 * shows three tabs with CurrentPlayedFragment, stores ISLOGIN, and eventually loads the server's
 * profile on a free plan. A refused answer keeps the sign-in panel with the error text and leaves
 * the navigation hidden.
 */
package com.cyrovik.spotinotes

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView

import com.cyrovik.spotinotes.classes.SpotifyService
import com.cyrovik.spotinotes.ui.currentplayed.CurrentPlayedFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun signInShowsTheTabsAndLoadsTheProfile() {
        val main = signIn()
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_signin).visibility)
        assertEquals(3, main.findViewById<BottomNavigationView>(R.id.main_nav).menu.size())
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment) is CurrentPlayedFragment)
        assertTrue(context.getSharedPreferences("preloaddata", Context.MODE_PRIVATE).getBoolean("ISLOGIN", false))
        // loadCurrentUser completes on OkHttp's thread after signIn returns, so the profile has to
        // be waited for.
        waitFor { SpotifyService.currentUser != null }
        assertEquals("Alex Demo", SpotifyService.currentUser?.display_name)
        // The server's profile plan is not "premium", so userisPremium stays false.
        assertEquals(false, SpotifyService.userisPremium)
    }

    @Test
    fun aRefusedSignInShowsTheSignInScreenWithTheReason() {
        val main = signIn(Uri.parse("${MainActivity.REDIRECT_URI}?error=access_denied"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_signin).visibility)
        assertEquals("access_denied", main.findViewById<TextView>(R.id.main_signin_message).text.toString())
        // Only the token branch makes main_nav visible, so after an error it keeps its initial
        // GONE.
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_nav).visibility)
    }
}
