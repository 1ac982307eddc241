/*
 * Shows one member document full screen, either as a PDF or as an image. onCreate reads a
 * DBMemberDocument from the intent and chooses the viewer from its documentUrl: PDFs go to
 * PdfManager, other non-empty URLs to Glide through showImage. loadDocument is a second route that
 * downloads the file by documentKey on a worker thread, writes it to the cache directory, and
 * posts the result to a Handler that opens it with showPDF or as a decoded bitmap.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.helper.pdfManager.PdfManager
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.github.barteksc.pdfviewer.PDFView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DocumentDetailView : AppCompatActivity() {
    val tag = "DocumentDetailView"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_detail_view)
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")

        intent?.let {
            // The extra must hold a DBMemberDocument; its documentUrl alone decides which viewer
            // is made visible.
            val dbMemberDocument =
                intent.getSerializableExtra("dbMemberDocument") as DBMemberDocument
            Log.d(tag, "url: " + dbMemberDocument.documentUrl)

            // Any URL containing ".pdf" anywhere, for example ".../file.pdf?x=1", counts as a PDF;
            // an empty URL leaves both viewers hidden.
            if (dbMemberDocument.documentUrl.contains(".pdf")) {
                PdfManager().loadPdf(
                    this,
                    dbMemberDocument.documentUrl,
                    findViewById<PDFView>(R.id.pdfView)
                )
                findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
            } else if (dbMemberDocument.documentUrl.isNotEmpty()) {
                findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                showImage(dbMemberDocument.documentUrl)
            }

        } ?: run {
            Toast.showToast(this, this.getString(R.string.failed))
            finish()
        }

        initListener()
    }

    /**
     * Both callbacks hide the spinner, and a failure also shows the no-preview text; returning
     * false from onResourceReady lets Glide set the drawable on imageView itself.
     */
    private fun showImage(documentUrl: String) {
        Glide.with(this)
            .load(documentUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<CustomTextView>(R.id.noPreviewAvailableTV).visibility = View.VISIBLE
                    // important to return false so the error placeholder can be placed
                    return false
                }
            })
            .into(findViewById(R.id.imageView))
    }

    /**
     * Dispatches by view id; closeBtn is the only view initListener attaches it to.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view!!.id) {
            R.id.closeBtn -> {
                finish()
            }
        }
    }


    private fun initListener() {
        findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
    }

    /**
     * Downloads the document by documentKey and shows it according to the response Content-Type.
     * The worker thread reports back through a Message whose Bundle carries "error" as "0" or "1",
     * plus "URI" (the cached file path) and "Content-Type" on success. An empty key only shows a
     * toast and starts no download.
     */
    private fun loadDocument(dbMemberDocument: DBMemberDocument) {
        if (dbMemberDocument.documentKey.isNotEmpty()) {
            val progressDialog =
                ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.loadingDocument))
            progressDialog.show()

            @SuppressLint("HandlerLeak")
            val handler: Handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    progressDialog.dismiss()
                    val b = msg.data
                    // "error": 0 -> ok, 1 -> not ok
                    if (b.getString("error")
                            .equals("0", ignoreCase = true)
                    ) {
                        // Only these four types can arrive with error "0", since the worker fails
                        // for any other type; application/pdf goes to showPDF and the image types
                        // are decoded from the cached file.
                        if (b.getString("Content-Type")
                                .equals("application/pdf", ignoreCase = true)
                        ) {
                            showPDF(b.getString("URI"))
                        } else if (b.getString("Content-Type")
                                .equals("image/jpeg", ignoreCase = true) || b.getString("Content-Type")
                                .equals("image/png", ignoreCase = true) || b.getString("Content-Type")
                                .equals("image/jpg", ignoreCase = true)
                        ) {
                            Log.e(tag, "content is imageView")
                            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                            findViewById<PDFView>(R.id.pdfView).visibility =
                                View.GONE
                            findViewById<ImageView>(R.id.imageView).setImageBitmap(
                                BitmapFactory.decodeFile(
                                    b.getString("URI")
                                )
                            )
                        }
                    } else {
                        Toast.showToast(this@DocumentDetailView, "Unable to get document")
                    }
                }
            }
            val thread: Thread = object : Thread() {
                override fun run() {
                    try {
                        // One timestamp names both candidate files, so each download gets a fresh
                        // cache name; a PNG is also saved under the .jpeg name, which
                        // BitmapFactory accepts because it reads the format from the bytes.
                        val time = System.currentTimeMillis().toString()
                        val fileName: String = time + ".pdf"
                        val fileNameJpeg: String = time + ".jpeg"
                        // For key "abc" this gives "/api/mobile/v2/image/abc/-1/-1?"; the trailing
                        // "?" lets "signature=" follow directly, and the HMAC is computed over
                        // this same path string.
                        val path: String =
                            "/api/mobile/v2/image/" + dbMemberDocument.documentKey + "/-1/-1?"
                        val hmac: String = HmacManager.getHmac(path, "")
                        val url: URL = URL(ApiConstants.Api.URL_BASE + path + "signature=" + hmac)
                        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                        conn.setRequestMethod("GET")

                        val user = DBUserHandler().user
                        // Authorization has to be set before getHeaderField below, which opens the
                        // connection; request properties cannot be added once it is connected.
                        if (user != null) conn.setRequestProperty("Authorization", user.token)
                        val contentType: String? = conn.getHeaderField("Content-Type")
                        var file: File? = null
                        // Kotlin's equals on a nullable String gives false for null, so a missing
                        // or unlisted Content-Type leaves file null and file!! below throws into
                        // the catch, which reports error "1".
                        if (contentType.equals("application/pdf", ignoreCase = true)) {
                            file = File(cacheDir.toString() + "/" + fileName)
                        } else if (contentType.equals("image/jpeg", ignoreCase = true) || contentType
                                .equals("image/png", ignoreCase = true) || contentType
                                .equals("image/jpg", ignoreCase = true)
                        ) {
                            file = File(cacheDir.toString() + "/" + fileNameJpeg)
                        }
                        val inputStream: InputStream = conn.getInputStream()

                        val buffer: BufferedInputStream = BufferedInputStream(inputStream)
                        Log.e("content Type", conn.getHeaderField("Content-Type"))
                        val fos: FileOutputStream = FileOutputStream(file!!)
                        val data = ByteArray(1024)
                        var count: Int
                        // read returns -1 at end of stream, which ends the loop; a 2500-byte body
                        // is written as 1024, 1024 and 452 bytes.
                        while (buffer.read(data).also { count = it } > 0) {
                            fos.write(data, 0, count)
                        }
                        fos.close()
                        val downloadedFile = File(file.getPath())
                        // A missing or empty file is turned into an exception so it goes through
                        // the same error "1" path as a network failure.
                        if (!downloadedFile.exists()) {
                            Log.e(tag, "File '" + downloadedFile.getAbsolutePath() + "' not found")
                            throw FileNotFoundException("The file does not exists")
                        }
                        if (downloadedFile.length() == 0L) {
                            Log.e(tag, "File '" + downloadedFile.getAbsolutePath() + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }
                        // obtainMessage ties the message to this handler, so sendMessage delivers
                        // the Bundle to handleMessage on the handler's thread.
                        val msg: Message = handler.obtainMessage()
                        val b: Bundle = Bundle()
                        b.putString("URI", downloadedFile.getAbsolutePath())
                        b.putString("Content-Type", contentType)
                        b.putString("error", "0")
                        msg.setData(b)
                        Log.e("bundle", downloadedFile.getAbsolutePath())
                        handler.sendMessage(msg)
                    } catch (e: Exception) {
                        progressDialog.dismiss()
                        val msg: Message = handler.obtainMessage()
                        val b: Bundle = Bundle()
                        b.putString("error", "1")
                        msg.setData(b)
                        handler.sendMessage(msg)
                        e.printStackTrace()
                        Log.e(tag, "Exception while writing to device! " + e.message)
                    }
                }
            }
            thread.start()
        } else {
            Toast.showToast(this, "Cannot preview document")
        }
    }

    /**
     * The PDF viewer is shown even when path is null, in which case it stays empty; otherwise the
     * file opens on its first page with vertical swiping, double-tap zoom, and no annotations or
     * password.
     */
    private fun showPDF(path: String?) {
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility =
            View.VISIBLE
        if (path != null) {
            findViewById<PDFView>(R.id.pdfView).fromFile(File(path))
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load()
        }
    }

}
