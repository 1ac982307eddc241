/*
 * Shows one certificate full screen by downloading its file on a background thread and displaying
 * it as a PDF or as a bitmap. onCreate takes the DBCertificates passed under "dbCertificate" and
 * calls loadCertificate. That method shows a progress dialog and fetches the signed image endpoint
 * for the certificate id. It writes the body to a timestamped file in cacheDir and reports back in
 * a Bundle through a Handler on the main thread. The Handler picks showPDF for application/pdf,
 * the ImageView for image/jpeg or image/png, and the no-preview text when the worker reports an
 * error.
 */
package com.obvevio.hiuphub_android.views.wallet.certificate

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.github.barteksc.pdfviewer.PDFView
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class CertificateDetailView : AppCompatActivity() {
    private val tag: String = "CertificateDetailView"

    /**
     * One listener that dispatches on view id; initListener wires only the close button to it.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                // close button
                R.id.closeBtn -> {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificate_detail_view)
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")

        // certificate
        if (intent != null) {
            // This is the Serializable DBCertificates that CertificateActive puts under the same
            // key.
            val dbCertificate = intent.getSerializableExtra("dbCertificate") as DBCertificates
            loadCertificate(dbCertificate)
        } else {
            // error
            Toast.showToast(this, getString(R.string.failed))
            finish()
        }

        initListener()

    }

    private fun initListener() {
        // close button
        this.findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
    }

    private fun loadCertificate(certificate: DBCertificates) {
        // The dialog stays up until the Handler gets a message; the worker's catch block also
        // dismisses it on failure.
        val mProgressDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.loadingCertificates))
        mProgressDialog.show()
        // Created on the thread running onCreate, so handleMessage runs on the main thread and can
        // touch views, while the worker thread only posts messages to it.
        val mHandler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                mProgressDialog.dismiss()
                val bundle = msg.data
                // The worker always sets "error", to "0" on success and to "1" on any exception,
                // so this check always finds a value.
                if (bundle.getString("error").equals("0", ignoreCase = true)) {
                    if (bundle.getString("Content-Type")
                            .equals("application/pdf", ignoreCase = true)
                    ) {
                        showPDF(bundle.getString("URI"))
                    } else if (bundle.getString("Content-Type")
                            .equals("image/jpeg", ignoreCase = true) || bundle.getString(
                            "Content-Type"
                        )
                            .equals("image/png", ignoreCase = true)
                    ) {
                        // Decodes the saved file directly. PNG bodies are also saved under a .jpeg
                        // name, but decodeFile reads the content, not the extension.
                        this@CertificateDetailView.findViewById<ImageView>(R.id.imageView).visibility =
                            View.VISIBLE
                        this@CertificateDetailView.findViewById<PDFView>(R.id.pdfView).visibility =
                            View.GONE
                        this@CertificateDetailView.findViewById<ImageView>(R.id.imageView)
                            .setImageBitmap(BitmapFactory.decodeFile(bundle.getString("URI")))
                    }

                } else {
                    // Shown for any worker failure; the image and PDF views are left as they are.
                    this@CertificateDetailView.findViewById<CustomTextView>(R.id.noPreviewAvailableTV).visibility =
                        View.VISIBLE
                }

            }
        }
        // The network and file work runs off the main thread, and its results come back only
        // through mHandler.
        object : Thread() {

            override fun run() {

                try {
                    // The file name comes from the current time in milliseconds, so a new load
                    // does not reuse an earlier file name.
                    val timestamp = System.currentTimeMillis().toString()
                    val pdfName = "$timestamp.pdf"
                    val imageName = "$timestamp.jpeg"

                    // The path ends in "?", so the signature becomes the query string. For id 42
                    // the request is URL_BASE +
                    // "/api/mobile/v2/member/certificate/42/image?signature=" + hmac, and the
                    // signed string includes that trailing "?".
                    val path = "/api/mobile/v2/member/certificate/" + certificate.certificatesId + "/image?"
                    val hmac = HmacManager.getHmac(path, "")
                    val url = URL(ApiConstants.Api.URL_BASE + path + "signature=" + hmac)
                    Log.d("D2R", url.toString())

                    val urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.requestMethod = "GET"
                    // Without a stored user, the request goes out with no Authorization header.
                    val dbUser = DBUserHandler().user
                    if (dbUser != null) {
                        urlConnection.setRequestProperty("Authorization", dbUser.token)
                    }

                    // Reading a header makes HttpURLConnection connect, so the method and
                    // Authorization must be set before this line. A missing header gives null,
                    // which matches none of the types below, so file stays null.
                    val contentType = urlConnection.getHeaderField("Content-Type")
                    var file: File? = null
                    if (contentType.equals("application/pdf", ignoreCase = true)) {
                        file = File(cacheDir.toString() + "/" + pdfName)
                    } else if (contentType.equals("image/jpeg", ignoreCase = true) || contentType.equals("image/png", ignoreCase = true)) {
                        // PNG bodies are also saved under the .jpeg name.
                        file = File(cacheDir.toString() + "/" + imageName)
                    }
                    val inputStream = urlConnection.inputStream
                    val buffer = BufferedInputStream(inputStream)
                    Log.e("content Type", urlConnection.getHeaderField("Content-Type"))

                    if (file != null) {
                        val outStream = FileOutputStream(file)
                        // Copies in 1024-byte chunks; read returns -1 at the end of the stream,
                        // which ends the loop.
                        val data = ByteArray(1024)
                        var length = buffer.read(data)
                        while (length > 0) {
                            // writing data to file
                            outStream.write(data, 0, length)
                            length = buffer.read(data)
                        }
                        // flushing output
                        outStream.close()
                    } else {
                        // Sends an unsupported or missing content type into the catch block, which
                        // reports error "1".
                        throw NullPointerException()
                    }

                    // checking if file was created...
                    val filePreview = File(file.path)
                    // A missing or zero-length file is reported as error "1" rather than handed to
                    // a viewer.
                    if (!filePreview.exists()) {
                        Log.e(tag, "File '" + filePreview.absolutePath + "' not found")
                        throw FileNotFoundException("The file does not exists")
                    } else {
                        if (filePreview.length() == 0L) {
                            Log.e(tag, "File '" + filePreview.absolutePath + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }
                    }

                    // File URI
                    val msg = mHandler.obtainMessage()
                    // The success message carries the absolute path and content type that the
                    // Handler uses to pick a viewer.
                    val b = Bundle()
                    b.putString("URI", filePreview.absolutePath)
                    b.putString("Content-Type", contentType)
                    msg.data = b
                    // msg.data holds this same Bundle, so adding the flag after the assignment
                    // still reaches the Handler.
                    b.putString("error", "0")
                    Log.e("bundle", filePreview.absolutePath)
                    mHandler.sendMessage(msg)
                } catch (e: Exception) {
                    // Any exception ends here, whether from the connection, the streams, the file
                    // checks or the exceptions thrown above.
                    mProgressDialog.dismiss()
                    Log.e(tag, "Exception while writing to device! " + e.message)
                    val msg = mHandler.obtainMessage()
                    val b = Bundle()
                    b.putString("error", "1")
                    msg.data = b
                    mHandler.sendMessage(msg)
                    e.printStackTrace()
                }
            }
        }.start()
    }


    // show pdf
    private fun showPDF(pdfPath: String?) {
        // Hides the image view so only the PDF view shows; a null path leaves the PDF view visible
        // but empty.
        this.findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        this.findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE

        if (pdfPath != null) {
            // Loads the cached file with vertical scrolling from the first page, with no password
            // and no scroll handle.
            this.findViewById<PDFView>(R.id.pdfView)
                .fromFile(File(pdfPath))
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
