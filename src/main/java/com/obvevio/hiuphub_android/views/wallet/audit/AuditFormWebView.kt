/*
 * Gets a launch URL for one audit from the server and shows it in a WebView. Pages that open new
 * windows get extra WebViews stacked on top of the root layout. A loading overlay stays up while
 * the viewsLoading counter is above zero. When navigation reaches the callback_url given in the
 * launch URL's query, or any page fails to load, the main WebView is torn down and the activity
 * finishes. Control flows from onCreate to getAuditDetail, then loadWebView, then the two clients'
 * callbacks.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiAuditHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.tables.DBAudit
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import kotlinx.android.synthetic.main.activity_audit_form_web_view.*

class AuditFormWebView : AppCompatActivity() {

    // Holds every WebView this activity adds: the main one from loadWebView and each popup from
    // onCreateWindow.
    private val webViews = ArrayList<WebView>()
    // Stays null when the launch URL has no callback_url parameter; then no navigated URL ever
    // equals it.
    private var callbackUrl: String? = null
    // Goes up once in loadWebView and once per overridden navigation, and down once per finished
    // page. For example, the launch load takes it to 1 and its onPageFinished brings it back to 0,
    // which hides the overlay.
    private var viewsLoading: Int = 0

    private val chromeClient = object : WebChromeClient() {
        // Builds the popup with the same webClient and this chrome client, so callback detection,
        // error handling and nested popups work in it too. It is handed back through the
        // WebViewTransport, and sendToTarget lets WebView load the new window into it. Returning
        // true reports that the window was created.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val newWebView = WebView(view.context)
            newWebView.settings.javaScriptEnabled = true
            newWebView.settings.allowFileAccess = true
            newWebView.webViewClient = webClient
            newWebView.webChromeClient = this
            newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            newWebView.addJavascriptInterface(
                MyJavaScriptInterface(),
                "HTMLOUT"
            )

            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView

            val rl = findViewById<RelativeLayout>(R.id.rootView)
            newWebView.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            rl.addView(newWebView)
            webViews.add(newWebView)

            // Places the popup above the main WebView inside the RelativeLayout.
            newWebView.bringToFront()
            // The overlay stays until a later onPageFinished brings viewsLoading to zero or below.
            findViewById<RelativeLayout>(R.id.loading_overlay).visibility = View.VISIBLE
            resultMsg.sendToTarget()
            return true
        }
    }


    private val webClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Runs script in the finished page that passes the whole document markup, wrapped in
            // html tags, to the object registered as HTMLOUT.
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            viewsLoading--
            if (viewsLoading <= 0) {
                findViewById<RelativeLayout>(R.id.loading_overlay).visibility = View.INVISIBLE
            }
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            Log.e("D2R", "html error code " + errorCode + " description " + description + " failing at " + failingUrl)
            // Any load error in any view ends the whole activity.
            closeWebViews()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling stops the page with the bad certificate. The dialog can only be
            // dismissed, and the activity stays open.
            handler.cancel()
            val builder = AlertDialog.Builder(this@AuditFormWebView)
            builder.setMessage(R.string.notification_error_ssl_cert_invalid)
            builder.setNegativeButton("cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            val dialog = builder.create()
            dialog.show()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Counted before the check, so the callback URL is counted too. That URL closes
            // everything and returns false. Any other URL is loaded in the same view, and
            // returning true stops WebView from loading it a second time.
            viewsLoading++
            return if (url == callbackUrl) {
                closeWebViews()
                false
            } else {
                view.loadUrl(url)
                true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_form_web_view)

        StatusBarManager.setStatusBarColorDark(window)
        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(
            Color.parseColor(
                ColorManager.getColor()
            )
        )

        intent?.let {
            // The extra is the DBAudit that AuditForm put under "audit" for the tapped row.
            getAuditDetail(it.getSerializableExtra("audit") as DBAudit)
        }
    }

    private fun getAuditDetail(dbAudit: DBAudit) {
        // The dialog is dismissed on every outcome. On failure or token expiry nothing else
        // happens, and the page stays empty.
        val progressDialog = ProgressDialog.loadingProgressDialog(this, getString(R.string.fetchingAuditDetail))
        progressDialog.show()
        ApiAuditHandler().getAuditFormDetail(this, dbAudit, object: ApiListener<String> {
            override fun success(response: String) {
                progressDialog.dismiss()
                Log.e("AuditFormWebView", "launchUrl: $response")
                // The response is used as the URL to load.
                loadWebView(response)
            }

            override fun failure(response: String) {
                progressDialog.dismiss()
            }

            override fun tokenExpired(response: String) {
                progressDialog.dismiss()
            }
        })
    }

    private fun loadWebView(url: String){
        try {
            // Clears cached data and history so each audit starts from a fresh page.
            webView.clearCache(true)
            webView.settings.useWideViewPort = true
            webView.setInitialScale(1)
            webView.settings.builtInZoomControls = true
            webView.clearHistory()
            webView.settings.allowFileAccess = true
            webView.settings.domStorageEnabled = true
            webView.settings.javaScriptEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            // Together with javaScriptCanOpenWindowsAutomatically, this makes window.open and
            // similar calls go to chromeClient.onCreateWindow.
            webView.settings.setSupportMultipleWindows(true)
            webView.webViewClient = webClient
            webView.webChromeClient = chromeClient

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Taken from the launch URL's own query, so shouldOverrideUrlLoading can recognise the
            // return address.
            callbackUrl = Uri.parse(url).getQueryParameter("callback_url")
            webView.requestFocus(View.FOCUS_DOWN)
            webViews.add(webView)
            // Counts the launch load; its onPageFinished brings the counter back down.
            viewsLoading++
            findViewById<RelativeLayout>(R.id.loading_overlay).visibility = View.VISIBLE

            webView.loadUrl(url)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    // Registered as HTMLOUT on each popup, and the script in onPageFinished calls its processHTML
    // with the page markup.
    class MyJavaScriptInterface {

        fun processHTML(html: String) {
        }
    }

    // Shows an exit message, then removes and destroys the main WebView. finish then ends the
    // activity along with any popups still in its layout.
    fun closeWebViews(){
        if (webView != null) {
            webView.loadData("<html><head></head><body><p>Your audit is exiting</p></body></html>", "text/html", null);
            findViewById<RelativeLayout>(R.id.rootView).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        finish()
    }
}
