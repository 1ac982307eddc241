/*
 * Starts each viewer activity directly from an intent, both with a file URL built from
 * ApiConstants' base URL and with an empty one. The image viewer and the full-screen dialog load
 * the picture. The PDF viewer downloads into external storage and opens the stored file the next
 * time. The web view loads the URL and later hides its progress bar. Empty input either leaves the
 * screen open without content or shows a toast and finishes, depending on the screen.
 */
package com.obvevio.hiuphub_android.media

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.views.FullScreenDialog
import com.obvevio.hiuphub_android.views.ImageViewer
import com.obvevio.hiuphub_android.views.PdfViewer
import com.obvevio.hiuphub_android.views.WebViewActivity
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stub.StubServer

import java.io.File
import java.time.Duration

class ViewersTest : AppTest() {

    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The name picks a file under the server's /files/media/ path.
     */
    private fun file(name: String) = ApiConstants.Api.URL_BASE + "/files/media/" + name

    @Test
    fun imageViewerShowsTheImageOrNoPreview() {
        val viewer: ImageViewer = start(Intent(app, ImageViewer::class.java).putExtra("url", file("site-map.png")))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.noPreviewAvailableTV).visibility)
        waitUntil("the image") { viewer.findViewById<ImageView>(R.id.imageView).drawable != null }
        viewer.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(viewer.isFinishing)

        // An empty url leaves the viewer open with the no-preview text shown.
        val empty: ImageViewer = start(Intent(app, ImageViewer::class.java).putExtra("url", ""))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.noPreviewAvailableTV).visibility)
    }

    /** PDFView's renderer is native and does not run here: the test goes as far as its load(). */
    @Test
    fun pdfViewerDownloadsTheFileThenLoadsIt() {
        val viewer: PdfViewer = start(Intent(app, PdfViewer::class.java).putExtra("url", file("safety-handbook.pdf")))
        waitUntil("the download") { lastToast() == app.getString(R.string.fileDownloaded) }
        val saved = File(Environment.getExternalStorageDirectory(), "Hiup_hub/resourceStoragePath/safety-handbook.pdf")
        // ISO-8859-1 maps each byte to one char, so the binary file reads without decoding errors
        // and its header compares as text.
        assertTrue(saved.readText(Charsets.ISO_8859_1).startsWith("%PDF-1.4"))
        assertFalse(viewer.isFinishing)

        // A second opening finds the stored file and downloads nothing.
        StubServer.list("media_files").remove(StubServer.find(StubServer.list("media_files"), "name", "safety-handbook.pdf"))
        val again: PdfViewer = start(Intent(app, PdfViewer::class.java).putExtra("url", file("safety-handbook.pdf")))
        assertFalse(again.isFinishing)
        again.findViewById<View>(R.id.backIV).performClick()
        assertTrue(again.isFinishing)

        val empty: PdfViewer = start(Intent(app, PdfViewer::class.java).putExtra("url", ""))
        assertEquals(app.getString(R.string.cannotLoadPdf), lastToast())
        assertTrue(empty.isFinishing)
    }

    @Test
    fun webViewLoadsThePageOrShowsFailed() {
        val url = file("welcome.html")
        val viewer: WebViewActivity = start(Intent(app, WebViewActivity::class.java).putExtra("url", url))
        assertEquals(url, shadowOf(viewer.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.progressBar).visibility)
        // Three seconds of main-looper time pass before the bar is expected hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.progressBar).visibility)

        val empty: WebViewActivity = start(Intent(app, WebViewActivity::class.java).putExtra("url", ""))
        assertEquals(app.getString(R.string.failed), lastToast())
        assertTrue(empty.isFinishing)
    }

    @Test
    fun fullScreenDialogShowsTheImage() {
        val dashboard: Dashboard = signIn()
        val dialog = FullScreenDialog()
        // The dialog takes its image URL from the "URL" argument.
        dialog.arguments = Bundle().apply { putString("URL", file("site-map.png")) }
        dialog.show(dashboard.supportFragmentManager, "image")
        // Idling runs the pending show transaction, so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.dialog!!.isShowing)
        val image = dialog.dialog!!.findViewById<ImageView>(R.id.image)
        waitUntil("the image") { image.drawable != null }

        // Without a URL the dialog opens with no image.
        val empty = FullScreenDialog()
        empty.show(dashboard.supportFragmentManager, "empty")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(empty.dialog!!.isShowing)
        assertNull(empty.dialog!!.findViewById<ImageView>(R.id.image).drawable)
    }
}
