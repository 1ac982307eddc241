/*
 * Shows a course enrolment in a full-screen WebView. onCreate reads a DBEnrolment from the intent,
 * asks ApiEnrolmentHandler for a launch URL and loads it. One shared webClient and chromeClient
 * drive navigation, and pages that open windows get extra WebViews stacked in rootView.
 * viewsLoading counts pending page loads to show or hide loading_overlay. When navigation reaches
 * the callbackUrl taken from the launch URL, closeEnrolment reports to the server, then either
 * relaunches for the next registration or returns a result and closes.
 */
package com.obvevio.hiuphub_android.views.courses

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiEnrolmentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment

import kotlinx.android.synthetic.main.activity_course_web_view.*

import org.json.JSONObject

class CourseWebViewActivity : AppCompatActivity() {

    private lateinit var enrolment: DBEnrolment
    val tag = "CourseWebViewActivity"
    /**
     * Null until loadWebView parses the launch URL, and stays null if it has no redirecturl
     * parameter, in which case no navigation ever matches it.
     */
    var callbackUrl: String? = null
    private val webViews = ArrayList<WebView>()
    /**
     * Raised in loadWebView and shouldOverrideUrlLoading and lowered in onPageFinished; for
     * example, the first launch takes it to 1 and its finish takes it to 0, which hides the
     * overlay.
     */
    private var viewsLoading = 0
    /**
     * While true, onLoadResource stops scanning for external links and shouldOverrideUrlLoading
     * lets the WebView navigate by itself; onResume clears it when the user comes back from the
     * other app.
     */
    private var gone_to_external_link = false
    /**
     * The last external link handed to another app; an empty value means none is pending.
     */
    private var link_url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_course_web_view)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        progressBar.visibility = View.GONE

        if (intent != null) {

            // enrolment is lateinit and later read by closeEnrolment and returnResult, so it must
            // be set here before anything else runs.
            enrolment = intent.getSerializableExtra("enrolment") as DBEnrolment

            launchCourse(enrolment)

        } else {
            Toast.showToast(this, getString(R.string.failedToLoadCourse))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        gone_to_external_link = false
    }

    /**
     * Fetches a fresh launch URL on every call, including the relaunch from closeEnrolment; a
     * failure or an expired token shows the message and closes the activity.
     */
    private fun launchCourse(enrolment: DBEnrolment) {

        progressBar.visibility = View.VISIBLE

        ApiEnrolmentHandler().getEnrolmentLaunchUrl(
            this,
            enrolment.enrolmentId,
            object : ApiListener<String> {
                override fun failure(response: String) {
                    Toast.showToast(this@CourseWebViewActivity, response)
                    finish()
                }

                override fun tokenExpired(response: String) {
                    Toast.showToast(this@CourseWebViewActivity, response)
                    finish()
                }

                override fun success(response: String) {

                    // The response is the course address without a scheme, which loadWebView
                    // completes.
                    loadWebView(response)

                }

            })
    }

    private fun loadWebView(url: String) {
        try {

            webView.clearCache(true)

            webView.settings.useWideViewPort = true
            // Together with useWideViewPort and loadWithOverviewMode, this very small initial
            // scale makes the page start zoomed out to fit the screen.
            webView.setInitialScale(1)

            webView.settings.builtInZoomControls = true
            webView.clearHistory()

            webView.settings.allowFileAccess = false
            webView.settings.domStorageEnabled = true
            webView.settings.javaScriptEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            // With automatic window opening allowed, pages that open new windows go to
            // chromeClient.onCreateWindow instead of replacing the current page.
            webView.settings.setSupportMultipleWindows(true)
            webView.webViewClient = webClient
            webView.webChromeClient = chromeClient
            CookieManager.getInstance().setAcceptCookie(true)

            // scorm_url comes without a scheme: the course is reached the way the configured
            // server is.
            val courseUrl = Uri.parse(ApiConstants.Api.URL_BASE).scheme + "://" + url
            val uri = Uri.parse(courseUrl)
            callbackUrl = uri.getQueryParameter("redirecturl")

            Log.e(tag, "callbackUrl: $callbackUrl")

            webView.requestFocus(View.FOCUS_DOWN)
            webViews.add(webView)
            viewsLoading++
            loading_overlay.visibility = View.VISIBLE
            webView.loadUrl(courseUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the popup WebViews made in onCreateWindow register this under the name HTMLOUT.
     */
    class MyJavaScriptInterface {
        fun processHTML(html: String) {
            // The page HTML is received here but not used
        }
    }

    /**
     * The main view and every popup share this one client, so the counter and link fields are
     * shared across all of them.
     */
    private val webClient = object : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            // Hands the loaded page's HTML to the HTMLOUT interface
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")

            viewsLoading--
            if (viewsLoading <= 0) loading_overlay.visibility = View.INVISIBLE
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            Log.e("D2R", "error code $errorCode description $description failing at $failingUrl")
        }

        // The handler waits until one of the dialog's buttons is tapped; a dialog is shown for
        // each error reported.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

            val builder = AlertDialog.Builder(this@CourseWebViewActivity)

            builder.setMessage(R.string.notification_error_ssl_cert_invalid)

            // A page whose certificate failed is never loaded, whichever button is tapped.
            builder.setPositiveButton("continue") { _, _ ->
                handler.cancel()
            }

            builder.setNegativeButton("cancel") { _, _ ->
                handler.cancel()
            }

            val dialog = builder.create()
            dialog.show()
        }

        // Runs for every resource a page loads and watches for the external-link marker in its
        // address.
        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)

            if (!gone_to_external_link) {
                if (url!!.contains("olive_html_course_play_external_link")) {
                    var cut_url = url.substring(url.lastIndexOf("url_link"), url.length)

                    cut_url = cut_url.substring("url_link=".length, cut_url.length)

                    link_url = cut_url

                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(link_url))
                    startActivity(i)

                    gone_to_external_link = true
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            // A navigation that contains the pending external link is let through once, and the
            // pending link is then cleared.
            if (!link_url.equals("", true) && url.contains(link_url)) {
                link_url = ""
                return false
            } else {
                // Counts the load that is about to start, whichever branch below returns.
                viewsLoading++

                if (gone_to_external_link) {
                    return false
                }

                Log.e(tag, "url : " + url + " \ncallbackUrl : " + callbackUrl)
                // An exact string match ends the course. Returning false lets the WebView go on
                // while the server call runs.
                if (url == callbackUrl) {
                    closeEnrolment()
                    return false
                } else {
                    // Returning true after loading the URL keeps the navigation in this same view,
                    // with the cache cleared first.
                    view.clearCache(true)
                    view.loadUrl(url)
                }
                return true
            }
        }
    }

    /**
     * Only the main webView is detached from rootView and destroyed here before the activity
     * finishes.
     */
    fun closeWebViews() {

        if (webView != null) {
            webView.loadData("<html><head></head><body><p>Your course is exiting</p></body></html>", "text/html", null)
            findViewById<RelativeLayout>(R.id.rootView).removeView(webView)
            webView.removeAllViews()
            webView.clearHistory()
            webView.clearCache(true)
            webView.onPause()
            webView.destroy()
        }
        this.finish()
    }

    fun closeEnrolment() {
        loading_overlay.visibility = View.VISIBLE
        // With the counter at 2, the overlay is hidden only after two more onPageFinished calls,
        // unless the server response hides it first.
        viewsLoading = 2
        ApiEnrolmentHandler().closeEnrolment(this, enrolment.enrolmentId, object : ApiListener<Any> {
            override fun success(response: Any) {
                loading_overlay.visibility = View.GONE
                val jObject = JSONObject(response as String)
                if(jObject.getString("success").equals("true", true)){
                    // An empty or JSON-null next_registration means the course is over; any other
                    // value relaunches through launchCourse.
                    if(jObject.getString("next_registration").equals("", true) || jObject.isNull("next_registration")){
                        val result = jObject.getJSONObject("result")
                        val is_completed = result.getInt("is_completed")
                        val is_successful = result.getInt("is_successful")
                        val is_failed = result.getInt("is_failed")
                        val is_active = result.getInt("is_active")
                        // A result is set only when completed and successful, when failed, or when
                        // active; any other combination closes the views without setting one.
                        if(is_completed == 1 && is_successful == 1){
                            returnResult(1)
                        } else if(is_failed == 1){
                            returnResult(0)
                        } else if(is_active == 1){
                            returnResult(0)
                        }
                        closeWebViews()
                    }else {
                        launchCourse(enrolment)
                    }
                }
            }

            // Both failure and an expired token close the views without setting a result.
            override fun failure(response: Any) {
                closeWebViews()
                loading_overlay.visibility = View.GONE
            }

            override fun tokenExpired(response: Any) {
                closeWebViews()
                loading_overlay.visibility = View.GONE
            }
        })
    }

    private val chromeClient = object : WebChromeClient() {
        // The new WebView is handed back through WebViewTransport, and sendToTarget lets the
        // requested window load into it; returning true reports that a window was created.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            val newWebView = WebView(view.context)

            newWebView.settings.javaScriptEnabled = true
            newWebView.settings.allowFileAccess = false
            newWebView.webViewClient = webClient
            // Passing this chrome client means windows opened from the popup are handled the same
            // way.
            newWebView.webChromeClient = this
            newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            newWebView.addJavascriptInterface(MyJavaScriptInterface(), "HTMLOUT")

            (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
            val container = findViewById<RelativeLayout>(R.id.rootView)
            newWebView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            container.addView(newWebView)
            webViews.add(newWebView)
            // Stacks the popup above the main view and any earlier popups in rootView.
            newWebView.bringToFront()
            loading_overlay.visibility = View.VISIBLE
            resultMsg.sendToTarget()

            return true
        }
    }

    /**
     * Returns RESULT_OK with the enrolment id under enrolment_id and finishes; closeEnrolment then
     * calls closeWebViews, which finishes again.
     */
    fun returnResult(result: Int) {
        val returnIntent = Intent()
        returnIntent.putExtra("enrolment_id", enrolment.enrolmentId)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
