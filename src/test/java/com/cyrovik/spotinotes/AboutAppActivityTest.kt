/*
 * Builds AboutAppActivity under Robolectric and checks its name and version texts. It then clicks
 * the website button and starts the recorded intent as WebViewActivity. Finally it checks that the
 * toolbar title and the WebView's last loaded address equal the two string resources.
 */
package com.cyrovik.spotinotes

import android.view.View
import android.webkit.WebView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutAppActivityTest {
    @Test
    fun showsNameAndVersionAndOpensTheSupportSite() {
        val about = Robolectric.buildActivity(AboutAppActivity::class.java).setup().get()
        assertEquals("SpotiNotes", about.findViewById<TextView>(R.id.about_name).text.toString())
        // The expected values are the label and version name of the package under test.
        assertEquals("1.0", about.findViewById<TextView>(R.id.about_version).text.toString())

        about.findViewById<View>(R.id.about_website).performClick()
        // nextStartedActivity returns the intent recorded by startActivity; building
        // WebViewActivity from it delivers the same extras.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        assertEquals(about.getString(R.string.title_about_website), web.findViewById<TextView>(R.id.mToolBar_textView_title).text.toString())
        assertEquals(about.getString(R.string.url_about_website), shadowOf(web.findViewById<WebView>(R.id.WebView)).lastLoadedUrl)
    }
}
