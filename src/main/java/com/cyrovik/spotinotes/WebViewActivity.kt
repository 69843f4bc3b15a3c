/*
 * Shows a page in a WebView, taking the toolbar title and the URL from the intent extras "title"
 * and "url", with a back button that closes the screen.
 */
package com.cyrovik.spotinotes

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    var webview: WebView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        webview = findViewById(R.id.WebView)

        val bundle: Bundle? = intent.extras
        val title: String = bundle?.get("title").toString()
        // If an extra is missing, toString on null gives the text "null", and that text is passed
        // to loadUrl.
        val orgurl: String = bundle?.get("url").toString()
        //ToolBar
        val mToolBarBack = findViewById<ImageButton>(R.id.mToolBar_back_button)

        mToolBarBack.setOnClickListener { ActFinish() }



        val mToolBarTitle = findViewById<TextView>(R.id.mToolBar_textView_title)
        mToolBarTitle.text = title

        //WebViewStart
        webview?.loadUrl(orgurl)





    }
    /**
     * Sets no result, so the caller receives RESULT_CANCELED.
     */
    fun ActFinish(){

        finish()
    }
}
