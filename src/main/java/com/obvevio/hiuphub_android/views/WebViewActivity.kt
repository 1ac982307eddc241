/*
 * Shows the page at the "url" intent extra in a WebView with JavaScript on, under a toolbar tinted
 * from ColorManager; a missing or empty url shows a failure toast and closes the activity.
 */
package com.obvevio.hiuphub_android.views

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity

class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.getColor()))

        if (intent != null) {
            val url = intent.getStringExtra("url")
            if (url == null || url.isEmpty())
                showErrorMsg()
            else
                loadWebView(url)
        } else
            showErrorMsg()

        // This runs even after showErrorMsg, because finish does not stop onCreate.
        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.backIV).setOnClickListener {
            finish()
        }

    }

    private fun showErrorMsg() {
        Toast.showToast(this, getString(R.string.failed))
        finish()
    }


    private fun loadWebView(url: String) {

        // The spinner is hidden after a fixed 3000 ms whether or not the page has finished
        // loading.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }, 3000)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled=true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        // Together with the wide viewport, this lays the page out at its own viewport width and
        // zooms out to fit the screen.
        webView.settings.setLoadWithOverviewMode(true)
        webView.settings.setUseWideViewPort(true)
        webView.loadUrl(url)
    }

}
