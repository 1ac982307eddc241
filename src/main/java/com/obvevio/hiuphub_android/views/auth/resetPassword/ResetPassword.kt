/*
 * Shows the web password-reset page fullscreen in a WebView, loaded from the API base URL plus
 * "/password/reset" with JavaScript enabled. Its WebViewClient keeps followed links inside the
 * WebView and hides the progress bar once a page finishes.
 */
package com.obvevio.hiuphub_android.views.auth.resetPassword

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPassword : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        webView.settings.javaScriptEnabled = true
        // Together with useWideViewPort, this zooms out so the page's wide viewport fits the
        // screen width.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.loadUrl(ApiConstants.Api.hiupBaseUrl+"/password/reset")

        webView.webViewClient = object : WebViewClient() {
            // Loading the URL into the same view and returning true keeps navigation in this
            // activity rather than handing it to a browser.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                progressBar.isIndeterminate = false
                view?.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }
        }


    }

}
