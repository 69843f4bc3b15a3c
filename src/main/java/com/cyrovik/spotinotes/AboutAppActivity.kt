/*
 * Fills the about screen from the installed package: the app label from its application info and
 * the version name from its package info. The website button starts WebViewActivity with a title
 * and an address taken from string resources. The back button finishes the screen.
 */
package com.cyrovik.spotinotes

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's name and version, read from the package, and an entry that opens the support site.
 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        findViewById<ImageButton>(R.id.mToolBar_noteact_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.about_name).text = applicationInfo.loadLabel(packageManager)
        findViewById<TextView>(R.id.about_version).text = packageManager.getPackageInfo(packageName, 0).versionName

        findViewById<Button>(R.id.about_website).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // The extra keys "title" and "url" have to match what WebViewActivity reads;
            // AboutAppActivityTest checks both the toolbar title and the loaded address.
            intent.putExtra("title", getString(R.string.title_about_website))
            intent.putExtra("url", getString(R.string.url_about_website))
            startActivity(intent)
        }
    }
}
