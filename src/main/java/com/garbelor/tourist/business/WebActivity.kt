/*
 * Shows the page at a URL from the intent in a WebView with JavaScript and DOM storage on, and a
 * progress bar driven by the chrome client. An optional menu shares the title and URL as plain
 * text. The back key walks back through the page history before leaving, and the WebView is
 * destroyed together with the activity.
 */
package com.garbelor.tourist.business

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.garbelor.tourist.BaseActivity
import com.garbelor.tourist.R

/**
 * 网页。Extras: title, url (older callers: uri), share ("true" adds a share menu).
 */
class WebActivity : BaseActivity() {

    private lateinit var vWeb: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_activity)

        val title = intent.getStringExtra("title") ?: ""
        // The url extra wins over uri; with neither, an empty string is loaded.
        val url = intent.getStringExtra("url") ?: intent.getStringExtra("uri") ?: ""
        // toBoolean is true only for "true" in any letter case, so any other value, or none,
        // leaves the share menu out.
        val share = intent.getStringExtra("share")?.toBoolean() ?: false

        layTitle?.title(title)
        if (share) {
            layTitle?.addTextMenu("分享")?.setOnClickListener {
                val send = Intent(Intent.ACTION_SEND)
                send.type = "text/plain"
                send.putExtra(Intent.EXTRA_SUBJECT, title)
                // The body carries the title as well, so a receiver that ignores the subject still
                // gets it.
                send.putExtra(Intent.EXTRA_TEXT, "$title $url")
                startActivity(Intent.createChooser(send, "分享"))
            }
        }

        val vProgress = findViewById<ProgressBar>(R.id.vProgress)
        vWeb = findViewById(R.id.vWeb)
        vWeb.settings.javaScriptEnabled = true
        vWeb.settings.domStorageEnabled = true
        // Links open inside this screen instead of the system browser.
        vWeb.webViewClient = WebViewClient()
        vWeb.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                vProgress.progress = newProgress
                // The bar hides once progress reaches 100 and shows again when a later load
                // reports less.
                vProgress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, receivedTitle: String?) {
                // The page title is used only when the caller gave none.
                if (title.isEmpty() && !receivedTitle.isNullOrEmpty()) layTitle?.title(receivedTitle)
            }
        }
        vWeb.loadUrl(url)
    }

    override fun onBackPressed() {
        // Without this, back would close the screen even after the user has followed links inside
        // it.
        if (vWeb.canGoBack()) vWeb.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is released before super runs, while the activity still exists. vWeb is
        // always set by then, because onCreate assigns it.
        vWeb.destroy()
        super.onDestroy()
    }
}
