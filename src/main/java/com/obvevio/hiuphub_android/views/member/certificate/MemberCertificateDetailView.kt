/*
 * Shows one member certificate, passed in the launching intent, as either a PDF or an image
 * downloaded from the server. onCreate reads the certificate and calls loadCertificate. That shows
 * a loading dialog, then on a background thread requests a signed URL and saves the response body
 * into the cache directory under a name chosen by its Content-Type. It then posts the saved path
 * and the type to a Handler, which dismisses the dialog and switches between the PDF view and the
 * image view. The close card finishes the activity.
 */
package com.obvevio.hiuphub_android.views.member.certificate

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
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.github.barteksc.pdfviewer.PDFView
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MemberCertificateDetailView: AppCompatActivity() {

    private val tag = "MemberCertiDetailView"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificate_detail_view)
        StatusBarManager.setStatusBarCustomColor(window,"#6f6f6f")
        if (intent != null) {
            // The extra is cast with a plain as, so a missing or differently typed
            // "dbMemberCertificate" extra throws here rather than reaching the else branch.
            val dbMemberCertificate = intent.getSerializableExtra("dbMemberCertificate") as DBMemberCertificate
            loadCertificate(dbMemberCertificate)
        } else {
            Toast.showToast(this, getString(R.string.failed))
            finish()
        }
        initListener()
    }

    private fun initListener(){
        findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
    }

    /**
     * One listener dispatches by view id, and initListener wires it only to closeBtn.
     */
    private val clickListener = View.OnClickListener {view->
        when(view.id){
            R.id.closeBtn->{
                finish()
            }
        }
    }

    private fun loadCertificate(certificate: DBMemberCertificate) {
        val loadingDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.loadingCertificates))
        loadingDialog.show()

        // Built on the thread that calls loadCertificate, which is the main thread when called
        // from onCreate, so handleMessage may touch views; the download thread only sends messages
        // to it.
        val handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                loadingDialog.dismiss()

                when {
                    // The type comes from the bundle the download thread filled from the response
                    // header. application/pdf goes to showPDF, and image/jpeg or image/png is
                    // decoded from the saved path into the ImageView. Any other value only
                    // dismisses the dialog and leaves both views as they are.
                    msg.data.getString("Content-Type").equals("application/pdf", ignoreCase = true) -> {
                        showPDF(msg.data.getString("URI"))
                    }
                    msg.data.getString("Content-Type").equals("image/jpeg", ignoreCase = true) ||
                            msg.data.getString("Content-Type").equals("image/png", ignoreCase = true) -> {
                        findViewById<ImageView>(R.id.imageView).visibility = android.view.View.VISIBLE
                        findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView).setImageBitmap(BitmapFactory.decodeFile(msg.data.getString("URI")))
                    }
                }
            }
        }

        Thread {
            var file: File? = null
            try {
                // One timestamp names both candidates, so time T gives T.pdf and T.jpeg and only
                // one is used; PNG responses are also saved under the .jpeg name, which decodeFile
                // does not depend on.
                val time = System.currentTimeMillis().toString()
                val pdfName = time + ".pdf"
                val imageName = time + ".jpeg"

                // The path ends in "?" so the signature parameter can be appended straight after
                // it; the HMAC is computed over this path with an empty second argument.
                val urlPath = "/api/mobile/v2/member/certificate/" + certificate.certificateId + "/image?"
                val hmacSignature = HmacManager.getHmac(urlPath,"")
                val path = ApiConstants.Api.URL_BASE + urlPath + "signature=$hmacSignature"
                val url = URL(path)
                Log.d("D2R",url.toString())
                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                // The Authorization header is set only when a logged-in user is found; otherwise
                // the request carries just the HMAC signature.
                val loginUser = DBUserHandler().user
                if (loginUser != null) {
                       conn.setRequestProperty("Authorization", loginUser.token)
                    }
                // getHeaderField connects and sends the GET, so every request property must be set
                // before this line.
                val contentType = conn.getHeaderField("Content-Type")

                // Any other content type leaves file null. The !! below then throws, and the
                // catch ends the load without sending a message.
                when {
                    contentType.equals("application/pdf", ignoreCase = true) -> {
                        file = File(cacheDir.toString() + "/" + pdfName)
                    }
                    contentType.equals("image/jpeg", ignoreCase = true) ||
                            contentType.equals("image/png", ignoreCase = true) -> {
                        file = File(cacheDir.toString() + "/" + imageName)
                    }
                }

                val inputStream: InputStream = conn.inputStream

                /* Define InputStreams to read from the URLConnection. */
                val bis = BufferedInputStream(inputStream)
                Log.e("content Type",conn.getHeaderField("Content-Type"))
                /* Create File Output Streams */
                val fos = FileOutputStream(file!!)

                /*
                 * Read bytes to the Buffer until there is nothing more to read.
                 */
                val buf = ByteArray(1024)
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                var bytesRead = bis.read(buf)

                while (bytesRead > 0) {
                    fos.write(buf, 0, bytesRead)
                    bytesRead = bis.read(buf)
                }

                /* Close the output stream. */
                fos.close()

                // Initialize the file
                val downloadedFile = File(file.toString())
                // Both checks throw into the catch below, so a missing or empty download dismisses
                // the dialog and sends no message.
                if (!downloadedFile.exists()) {
                    Log.e(tag, "File '${downloadedFile.absolutePath}' not found")
                    throw FileNotFoundException("The file does not exists")
                }
                if (downloadedFile.length() == 0L) {
                    Log.e(tag, "File '${downloadedFile.absolutePath}' has no length")
                    throw IllegalArgumentException("File has no length")
                }

                // The bundle keys "URI" and "Content-Type" must match the keys read in
                // handleMessage.
                val msg: Message = handler.obtainMessage()
                val bundle = Bundle()
                bundle.putString(
                    "URI",
                    downloadedFile.absolutePath
                )
                bundle.putString("Content-Type", contentType)
                msg.data = bundle
                Log.e("bundle", downloadedFile.absolutePath)
                handler.sendMessage(msg)
            } catch (e: Exception) {
                // Any failure ends here, including an unsupported content type, and the activity
                // stays open with no certificate shown.
                loadingDialog.dismiss()
                e.printStackTrace()
                Log.e(tag, "Exception while writing to device! ${e.message}")
            }

        }.start()
    }



    /**
     * Hides the image view and shows the PDF view; with a null path the PDF view is shown but
     * nothing is loaded into it. The PDF opens at page 0, scrolls vertically and has no page gap
     * or scroll handle.
     */
    private fun showPDF(pdfPath: String?) {
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility = android.view.View.VISIBLE
        if (pdfPath != null) {
            findViewById<PDFView>(R.id.pdfView).fromFile(File(pdfPath))
                .enableSwipe(true)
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
    }
}
