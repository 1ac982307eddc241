/*
 * Shows one submitted audit as a PDF or an image. The audit arrives as a Serializable extra,
 * getAuditDetail asks ApiAuditHandler for the address of its file, and loadAudit downloads that
 * address on a background thread into cacheDir. The thread reports through a Handler with a Bundle
 * that holds an error flag and, on success, the saved path and the server's Content-Type.
 * handleMessage then switches between the PDFView and the ImageView. Two progress dialogs are used
 * in turn, one for the detail request and one for the download, and each reply path checks
 * isDestroyed before touching them.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiAuditHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.tables.DBAuditSubmitted
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.github.barteksc.pdfviewer.PDFView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class AuditSubmittedView : AppCompatActivity() {

    val tag = "AuditSubmittedView"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_submitted_view)

        StatusBarManager.setStatusBarColorDark(window)
        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.getColor()))

        if (intent != null) {
            // The extra must be set: a missing one is null, and casting null to the non-null
            // DBAuditSubmitted throws. AuditSubmitted puts it under the key "audit".
            val audit = intent.getSerializableExtra("audit") as DBAuditSubmitted
            getAuditDetail(audit)
        }

    }

    private fun getAuditDetail(dbAudit: DBAuditSubmitted) {

        // Shown before the request and dismissed in whichever of the three callbacks runs.
        val progressDialog = ProgressDialog.loadingProgressDialog(this, getString(R.string.loadingAudit))
        progressDialog.show()
        val apiAuditHandler = ApiAuditHandler()
        apiAuditHandler.getAuditSubmittedDetail(this, dbAudit, object : ApiListener<String> {
            // The user may have left before the reply: the dialog's window and the views are gone.
            override fun success(response: String) {
                if (isDestroyed) return
                progressDialog.dismiss()
                //audit submitted url
                Log.e(tag, "Audit submitted url:  " + response)
                // The success text is used directly as the file URL.
                loadAudit(response)
            }

            override fun failure(response: String) {
                if (isDestroyed) return
                progressDialog.dismiss()
                Toast.showToast(this@AuditSubmittedView, response)
            }

            override fun tokenExpired(response: String) {
                if (isDestroyed) return
                progressDialog.dismiss()
                Toast.showToast(this@AuditSubmittedView, response)
            }

        })
    }

    private fun loadAudit(url: String) {

        // An empty reply gives nothing to download, so only a toast is shown.
        if (url.length > 0) {

            val progressDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.loadingAudit))
            progressDialog.show()

            // The no-argument Handler binds to the Looper of the thread that calls loadAudit, and
            // handleMessage runs there. The background thread only sends messages to it.
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    // The download can end after the user has left: the dialog's window and the
                    // views are gone then.
                    if (isDestroyed) return
                    progressDialog.dismiss()
                    val bundle: Bundle = msg.data

                    // getString returns null for a missing key, and the nullable equals then gives
                    // false, so a bundle without a flag goes to the error toast. A "0" bundle
                    // always carries a PDF, JPEG or PNG type, since the download throws for any
                    // other.
                    if (bundle.getString("error").equals("0", true)) {

                        if (bundle.getString("Content-Type").equals("application/pdf", true)) {
                            showPDF(bundle.getString("URI"))
                        }

                        else if (bundle.getString("Content-Type").equals("image/jpeg", true)
                               ||bundle.getString("Content-Type").equals("image/png", true)) {
                            Log.e(tag,"content is imageView")
                            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                            findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
                            // PNG files are saved with a .jpeg name too; BitmapFactory.decodeFile
                            // reads the format from the bytes, not from the name.
                            findViewById<ImageView>(R.id.imageView).setImageBitmap(BitmapFactory.decodeFile(bundle.getString("URI")))
                        }
                    }

                    else {
                        Toast.showToast(this@AuditSubmittedView, "Unable to get audit")

                    }
                }
            }

            // The download runs off the main thread, where Android forbids network access.
            object : Thread() {
                override fun run() {
                    var error: Int
                    try {
                        val uri: String?
                        val mimeType: String?
                        val url = URL(url)
                        val urlConnection = url.openConnection() as HttpURLConnection
                        urlConnection.requestMethod = "GET"

                        var file: File? = null
                        val currentTime = System.currentTimeMillis().toString()
                        // Names come from the clock in milliseconds: a time of 12345 gives
                        // 12345.pdf or 12345.jpeg in cacheDir.
                        val fileName = "$currentTime.pdf"
                        val imageFileName = "$currentTime.jpeg"

                        mimeType = urlConnection.getHeaderField("Content-Type")
                        // Content-Type must equal one of three values exactly, ignoring case. A
                        // header with extra parameters, or a missing header, leaves file null.
                        if (mimeType.equals("application/pdf", true)) {
                            file = File("${cacheDir}/${fileName}")
                        }
                        else if (mimeType.equals("image/jpeg", true) || mimeType.equals("image/png", true)) {
                            file = File("${cacheDir}/${imageFileName}")
                        }

                        val inputStream = urlConnection.inputStream
                        val inputBufferedStream: InputStream = BufferedInputStream(inputStream)
                        Log.e("content Type", urlConnection.getHeaderField("Content-Type"))

                        // Any other type ends here: the NullPointerException goes to the catch
                        // below, which sends error 1.
                        if (file == null)
                            throw  NullPointerException()

                            val outputStream = FileOutputStream(file)

                        val data = ByteArray(1024)
                        var total: Int
                        // read returns -1 at the end of the stream, which ends the loop. Each pass
                        // writes only the bytes just read into the 1024-byte buffer.
                        while (inputBufferedStream.read(data).also { total = it } > 0) {
                            outputStream.write(data, 0, total)

                        }
                        outputStream.close()

                        uri = file.path
                        file = File(uri)
                        // A missing or empty file is turned into an exception so it takes the same
                        // error path as a failed download.
                        if (!file.exists()) {
                            Log.e(tag, "File '" + file.absolutePath + "' not found")
                            throw FileNotFoundException("The file does not exists")
                        }
                        if (file.length() == 0L) {
                            Log.e(tag, "File '" + file.absolutePath + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }

                        // The success message carries the absolute path under "URI", the header
                        // type and the flag "0", which are the keys handleMessage reads.
                        error = 0
                        val message = handler.obtainMessage()
                        val bundle = Bundle()

                        bundle.putString("URI", file.absolutePath)
                        bundle.putString("Content-Type",mimeType)
                        bundle.putString("error", error.toString())

                        message.data = bundle
                        Log.e("bundle", file.absolutePath)
                        handler.sendMessage(message)

                    } catch (e: Exception) {
                        // Off the main thread dismiss is posted there; by then the user may have left.
                        runOnUiThread { if (!isDestroyed) progressDialog.dismiss() }
                        // The failure message holds only the flag "1", so handleMessage shows the
                        // "Unable to get audit" toast.
                        error = 1
                        val message = handler.obtainMessage()
                        val bundle = Bundle()

                        bundle.putString("error", error.toString())
                        message.data = bundle
                        handler.sendMessage(message)
                        e.printStackTrace()
                        Log.e(tag, "Exception while writing to device! " + e.message)
                    }
                }
            }.start()
        }
        else {
            Toast.showToast( this@AuditSubmittedView,"Cannot preview submitted audit")
        }
    }

    private fun showPDF(pdfPath: String?) {

        // The ImageView is hidden first so only one viewer shows. A null path leaves the PDFView
        // shown but empty.
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE

        if (pdfPath != null) {
            // Pages scroll vertically from page 0, with no password, no scroll handle and no
            // annotation rendering. Nothing draws until load() runs.
            val config = findViewById<PDFView>(R.id.pdfView).fromFile(File(pdfPath))
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableAntialiasing(true)
                    .spacing(0)
            config.load()
        }

    }


}
