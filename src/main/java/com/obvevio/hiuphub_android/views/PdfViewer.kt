/*
 * Shows a PDF from the "url" intent extra. It first looks in the Hiup_hub/resourceStoragePath
 * folder on external storage for a file named like the url's last segment. It renders that file if
 * found, and otherwise downloads it with FileDownloader behind a progress dialog, rendering the
 * path the callback returns. The progressDialog field is shared between downloadPdf and that
 * callback, and any missing url shows a toast and finishes.
 */
package com.obvevio.hiuphub_android.views

import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.interfaces.Callback
import com.obvevio.hiuphub_android.support.helper.FileDownloader
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class PdfViewer : BaseActivity() {


    /**
     * Set only in downloadPdf and dismissed in the download callback.
     */
    private var progressDialog: ProgressDialog? = null

    private val TAG = "PdfViewer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        StatusBarManager.setStatusBarColorDark(window)
        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.getColor()))

        if (intent != null) {
            val pdfUrl = intent.getStringExtra("url")
            if (pdfUrl == null || pdfUrl.isEmpty())
                showErrorMsg()
            else {
                loadPdf(pdfUrl)
            }
        } else
            showErrorMsg()

        // This still runs after showErrorMsg, since finish only schedules the end and onCreate
        // carries on.
        initListener()

    }

    private fun loadPdf(pdfUrl: String) {
        val file = File(
            Environment.getExternalStorageDirectory().toString() + File.separator + "Hiup_hub" + File.separator + "resourceStoragePath"
        )
        // listFiles gives null when the folder does not exist or cannot be read, so a first run
        // goes straight to downloading.
        val files = file.listFiles()
        if (files != null) {
            val pdfLocalPath = checkIfPdfIsAlreadyDownloaded(pdfUrl)
            // An empty result is the "not found" signal from checkIfPdfIsAlreadyDownloaded.
            if (pdfLocalPath == "" || pdfLocalPath.isEmpty())
                downloadPdf(pdfUrl)
            else
                configurePdfViewer(pdfLocalPath)
        } else {
            downloadPdf(pdfUrl)
        }
    }

    private fun checkIfPdfIsAlreadyDownloaded(pdfUrl: String): String {
        // For "docs/files/Guide.pdf" the last '/' is at index 10, so the name is "Guide.pdf"; with
        // no '/', lastIndexOf gives -1 and the whole string is used.
        val startIndex = pdfUrl.lastIndexOf('/') + 1
        val pdfFileName = pdfUrl.substring(startIndex)
        val file = File(
            Environment.getExternalStorageDirectory().toString() + File.separator + "Hiup_hub" + File.separator + "resourceStoragePath"
        )
        // The listing is read again here, and files!! depends on loadPdf having just found it
        // non-null.
        val files = file.listFiles()
        for (f in files!!) {
            // The match ignores case, so "guide.PDF" on disk matches "Guide.pdf" in the url.
            if (f.name.equals(pdfFileName, true))
                return f.absolutePath
        }
        return ""
    }

    /**
     * Renders the local file with vertical scrolling, starting at the first page.
     */
    private fun configurePdfViewer(pdfPath: String) {
        findViewById<PDFView>(R.id.pdfView).fromFile(File(pdfPath))
            .enableSwipe(true) // allows to block changing pages using swipe
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
            .password(null)
            .scrollHandle(null)
            .enableAntialiasing(true) // improve rendering a little bit on low-res screens
            // spacing between pages in dp. To define spacing color, set view background
            .spacing(0)
            .load()
    }

    private fun downloadPdf(pdfUrl: String) {
        if (pdfUrl.isNotEmpty()) {
            // Kept in the field so the download callback can dismiss the same dialog.
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage(getString(R.string.downloading))
            progressDialog?.isIndeterminate = true
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            // Passes the same folder name that loadPdf searches, so a downloaded file is found on
            // the next open; data is either a file path or the literal "failed".
            val downloader = FileDownloader(this, pdfUrl, "resourceStoragePath",object : Callback<String>{
                override fun callback(data: String) {
                    progressDialog?.dismiss()
                    // On "failed" only the dialog is dismissed; no toast is shown and the activity
                    // stays open.
                    if(data != "failed"){
                        val downloadedFile =  File(data)
                        // The path is checked on disk before rendering; if no file is there, a
                        // toast is shown and the activity closes.
                        if (downloadedFile.exists()) {
                            configurePdfViewer(data)
                            Toast.showToast(this@PdfViewer, getString(R.string.fileDownloaded))
                        } else {
                            Toast.showToast(this@PdfViewer, getString(R.string.unableToDownload))
                            finish()
                        }
                    }

                }
            })
            // The download is started before the cancel listener is attached.
            downloader.execute()
            progressDialog?.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {
                    downloader.cancel(true)
                }
            })
        } else
            Log.e(TAG, "empty pdf url")

    }

    private fun initListener(){
        findViewById<ImageView>(R.id.backIV).setOnClickListener {
            finish()
        }
    }


    /**
     * Used both when the intent is null and when the url is null or empty.
     */
    private fun showErrorMsg() {
        Toast.showToast(this, getString(R.string.cannotLoadPdf))
        finish()
    }
}
