/*
 * Shows one member document passed in the launching intent, in either a PDF viewer or an image
 * view. onCreate reads the serialized record and picks the view from its URL: a URL containing
 * ".pdf" goes to PdfManager with the PDF view, and any other non-empty URL is loaded into the
 * ImageView with Glide. loadDocument is a second path that fetches a document by key. A background
 * thread does a signed GET, writes the body into the cache directory and posts a Bundle to a
 * Handler. The Handler dismisses the progress dialog and then shows the file as a PDF or a decoded
 * bitmap, chosen by Content-Type, or shows a toast on failure. The close button finishes the
 * activity.
 */
package com.obvevio.hiuphub_android.views.member.document

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBRecordMemberDocument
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

class MemberDocumentDetailView : AppCompatActivity() {

    /**
     * Log tag for most log lines here; two log calls below use their own literal tags instead.
     */
    val tag = "DocumentDetailView"

    /**
     * One listener is shared by the clickable views; only the close button's id is handled and any
     * other id does nothing.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.closeBtn -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_detail_view)
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")


        // On the else path, finish() does not return early, so initListener below still runs
        // before the activity closes.
        if (intent != null) {
            // The caller must put a DBRecordMemberDocument under "dbMemberDocument"; a missing
            // extra makes this non-null cast throw.
            val dbMemberDocument =
                intent.getSerializableExtra("dbMemberDocument") as DBRecordMemberDocument

            Log.e(tag, "url: " + dbMemberDocument.documentUrl)
            // This is a substring test, so "docs/a.pdf?v=2" also takes the PDF path. An empty URL
            // matches neither branch and leaves both views as the layout set them.
            if (dbMemberDocument.documentUrl.contains(".pdf")) {
                PdfManager().loadPdf(
                    this,
                    dbMemberDocument.documentUrl,
                    findViewById(R.id.pdfView)
                )
                findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
            } else if (dbMemberDocument.documentUrl.isNotEmpty()) {
                Glide.with(this).load(dbMemberDocument.documentUrl)
                    .into(findViewById<ImageView>(R.id.imageView))
                findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            }
        } else {
            Toast.showToast(this, getString(R.string.failed))
            finish()
        }

        initListener()

    }

    private fun initListener() {
        findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
    }

    /**
     * Fetches the document by its key and shows it; the network work runs on a new thread and the
     * result comes back through the Handler below.
     */
    private fun loadDocument(dbMemberDocument: DBRecordMemberDocument) {
        // With an empty key no request is made and only a toast is shown.
        if (dbMemberDocument.documentKey.isNotEmpty()) {
            val progressDialog = ProgressDialog.loadingProgressDialog(
                this,
                resources.getString(R.string.loadingDocument)
            )
            progressDialog.show()

            // The Handler delivers messages on the looper of the thread that created it. The
            // worker thread must not touch views, so all view changes happen here.
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    // dismiss dialog when receiving the document
                    progressDialog.dismiss()

                    // convert message to data
                    val msgData = msg.data

                    // "error" is always "0" or "1" from the thread. A success with a Content-Type
                    // outside the listed ones changes no view, although the dialog is already
                    // dismissed.
                    if (msgData.getString("error").equals("0", ignoreCase = true)) {
                        if (msgData.getString("Content-Type")
                                .equals("application/pdf", ignoreCase = true)
                        ) {
                            showPDF(msgData.getString("URI"))
                        } else if (msgData.getString("Content-Type")
                                .equals("image/jpeg", ignoreCase = true)
                            || msgData.getString("Content-Type")
                                .equals("image/png", ignoreCase = true)
                            || msgData.getString("Content-Type")
                                .equals("image/jpg", ignoreCase = true)
                        ) {
                            Log.e(tag, "content is imageView")
                            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                            findViewById<PDFView>(R.id.pdfView).visibility = View.GONE

                            findViewById<ImageView>(R.id.imageView).setImageBitmap(
                                BitmapFactory.decodeFile(
                                    msgData.getString("URI")
                                )
                            )
                        }
                    } else {
                        Toast.showToast(this@MemberDocumentDetailView, "Unable to get document")
                    }
                }
            }

            object : Thread() {
                override fun run() {
                    try {
                        // One timestamp names both candidate files, e.g. 1234 gives "1234.pdf" or
                        // "1234.jpeg", and only one of them is created.
                        val currentTimeStamp = System.currentTimeMillis().toString()
                        val fileName = "$currentTimeStamp.pdf"
                        val imageName = "$currentTimeStamp.jpeg"

                        // The trailing "?" lets the signature be appended as the first query
                        // parameter. The HMAC is computed over this path with an empty second
                        // argument.
                        val path = "/api/mobile/v2/image/${dbMemberDocument.documentKey}/-1/-1?"
                        val hmac = HmacManager.getHmac(path, "")
                        val url =
                            URL("${ApiConstants.Api.URL_BASE}${path}signature=$hmac")

                        val httpURLConnection = url.openConnection() as HttpURLConnection
                        httpURLConnection.requestMethod = "GET"
                        val user = DBUserHandler().user
                        if (user != null) {
                            httpURLConnection.setRequestProperty("Authorization", user.token)
                        }

                        // Reading a header makes the connection send the request, so the method
                        // and Authorization must be set before this line.
                        val contentType: String? = httpURLConnection.getHeaderField("Content-Type")

                        // file stays null for any other or absent Content-Type. That leads to the
                        // throw below and so to the error message.
                        var file: File? = null;
                        if (contentType.equals("application/pdf", ignoreCase = true)) {
                            file = File(cacheDir.toString() + "/" + fileName)
                        } else if (contentType.equals("image/jpeg", ignoreCase = true)
                            || contentType.equals("image/png", ignoreCase = true)
                            || contentType.equals("image/jpg", ignoreCase = true)
                        ) {
                            // PNG bodies are also saved under the .jpeg name; BitmapFactory
                            // decodes by the file's content, not its extension.
                            file = File(cacheDir.toString() + "/" + imageName)
                        }

                        val inputStream: InputStream = httpURLConnection.inputStream
                        val bufferedInputStream = BufferedInputStream(inputStream)

                        Log.e("content Type", httpURLConnection.getHeaderField("Content-Type"))


                        if (file != null) {
                            val fileOutputStream = FileOutputStream(file)
                            // Copies in 1 KB chunks until read returns -1 at end of stream; a 0
                            // return would also stop the loop.
                            val buffer = ByteArray(1024)
                            var bytesRead = bufferedInputStream.read(buffer)
                            while (bytesRead > 0) {
                                fileOutputStream.write(buffer, 0, bytesRead)
                                bytesRead = bufferedInputStream.read(buffer)
                            }
                            fileOutputStream.close()
                        } else {
                            // Routes unsupported content types into the catch block, which reports
                            // error "1".
                            throw NullPointerException()
                        }

                        val downloadedFile = File(file.path)

                        if (!downloadedFile.exists()) {
                            Log.e(tag, "File '" + downloadedFile.absolutePath + "' not found")
                            throw FileNotFoundException("The file does not exists")
                        }

                        // An empty body counts as a failure, so the Handler never tries to render
                        // a zero-byte file.
                        if (downloadedFile.length() == 0L) {
                            Log.e(tag, "File '" + downloadedFile.absolutePath + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }

                        // Send message to handler
                        val msg = handler.obtainMessage()

                        val bundle = Bundle()
                        bundle.putString("URI", downloadedFile.absolutePath!!)
                        // contentType is non-null here because file is only set when it matched
                        // one of the listed types.
                        bundle.putString("Content-Type", contentType!!)
                        bundle.putString("error", "0")

                        msg.data = bundle
                        Log.e("bundle", downloadedFile.absolutePath!!)

                        handler.sendMessage(msg)
                    } catch (e: Exception) {
                        progressDialog.dismiss()
                        val msg = handler.obtainMessage()
                        val bundle = Bundle()
                        bundle.putString("error", "1")
                        msg.data = bundle
                        handler.sendMessage(msg)
                        e.printStackTrace()
                        Log.e(tag, "Exception while writing to device! " + e.message)
                    }
                }
            }.start()
        } else {
            Toast.showToast(this, "Cannot preview document")
        }
    }

    /**
     * Shows the PDF view and hides the image; with a null path only the visibility changes.
     */
    private fun showPDF(pdfPath: String?) {
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
        if (pdfPath != null) {
            // Renders the cached file in vertical scroll, starting at the first page, with no
            // annotations, password or scroll handle.
            findViewById<PDFView>(R.id.pdfView).fromFile(File(pdfPath))
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                // spacing between pages in dp. To define spacing color, set view background
                .spacing(0)
                .load()
        }
    }
}
