/*
 * Shows a course certificate in a full-screen activity. onCreate reads a DBCourse from the
 * launching intent and looks up its enrolment in the local database. If an enrolment is found, a
 * loading dialog stays up while a background thread downloads the certificate with a signed,
 * token-authorized GET into the app cache directory. The thread hands the saved file path and the
 * response Content-Type to a main-thread Handler in a Message bundle. The handler dismisses the
 * dialog and either renders the file as a PDF or decodes it as a bitmap, switching which of the
 * two views is visible.
 */
package com.obvevio.hiuphub_android.views.courses

import android.annotation.SuppressLint
import android.app.Dialog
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
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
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

class CourseCertificateView : AppCompatActivity() {

    /**
     * Log tag for this activity's error logs; the download thread also logs under its own literal
     * tags.
     */
    private val tag = "CourseCertificateView"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_certificate_view)

        // set status bar background
        StatusBarManager.setStatusBarCustomColor(this.window, "#6f6f6f")

        // get intent data
        if (intent != null) {
            // Requires the launching intent to carry a DBCourse under the key "dbCourse", since
            // the cast is to a non-nullable type.
            val course: DBCourse = intent.getSerializableExtra("dbCourse") as DBCourse
            loadCertificate(course)
        } else {
            Toast.showToast(this, getString(R.string.failed))

            finish()
        }

        // The listener is attached even after the else branch calls finish(), because finish()
        // only schedules the activity to close.
        initListener()
    }

    private fun initListener() {
        // button listener
        val closeButton: CardView = findViewById(R.id.closeBtn)
        closeButton.setOnClickListener(clickListener)
    }

    /**
     * Dispatches by view id, and only closeBtn is handled, closing the screen.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.closeBtn -> {
                finish()
            }
        }
    }

    /**
     * Load certificate images or PDF
     */
    private fun loadCertificate(dbCourse: DBCourse) {
        // Find the enrolment for the course
        val dbEnrolment: DBEnrolment? = DBEnrolmentHandler().getEnrolmentFromCourseId(dbCourse.courseId)
        // When no enrolment matches the course id, nothing is downloaded, no dialog is shown and
        // neither view is changed.
        if (dbEnrolment != null) {
            val loadingCertificate = resources.getString(R.string.loadingCertificate)
            val progressDialog: Dialog = ProgressDialog.loadingProgressDialog(this@CourseCertificateView, loadingCertificate)
            progressDialog.show()
            /** handler to hold message from thread. */
            val handler: Handler = @SuppressLint("HandlerLeak")
            // The Handler is created on the UI thread during onCreate, so handleMessage runs on
            // the main thread, where views may be touched.
            object : Handler() {
                override fun handleMessage(msg: Message) {
                    progressDialog.dismiss()
                    val bundle: Bundle = msg.getData()
                    // The header value is compared whole and case-insensitively, so a value
                    // carrying parameters matches neither branch and only the dialog is dismissed.
                    if (bundle.getString("Content-Type").equals("application/pdf", ignoreCase = true) ) {
                        showPDF(bundle.getString("URI"))
                    } else if (bundle.getString("Content-Type")
                            .equals("image/jpeg", ignoreCase = true) || bundle.getString("Content-Type")
                            .equals("image/png", ignoreCase = true)
                    ) {
                        // JPEG and PNG are both decoded from the cached path with BitmapFactory,
                        // and the PDF view is hidden so only the image shows.
                        Log.e(tag, "content is imageView")
                        val imageView  = findViewById<ImageView>(R.id.imageView)
                        imageView.visibility = View.VISIBLE
                        val pdfView  = findViewById<PDFView>(R.id.pdfView)
                        pdfView.visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView).setImageBitmap(
                            BitmapFactory.decodeFile(
                                bundle.getString(
                                    "URI"
                                )
                            )
                        )
                    }
                }
            }

            /** Start a new thread to download the file. */
            object : Thread() {
                override fun run() {
                    try {
                        // One timestamp names both candidate files, so a time of 123456 ms gives
                        // "123456.pdf" or "123456.jpeg". The header below picks which name is
                        // used, and a PNG response is also saved under the .jpeg name.
                        val timestamp = System.currentTimeMillis().toString()
                        val fileName = timestamp + ".pdf"
                        val imageName = timestamp + ".jpeg"

                        var file: File? = null
                        // The path ends with "?" so the signature parameter can be appended
                        // directly, and this same string is what gets signed.
                        val path_part =
                            "/api/mobile/v2/member/certificate/" + dbEnrolment.enrolmentId + "/image?"

                        // create hmac url
                        val hmac: String = HmacManager.getHmac(path_part, "")
                        // The final URL is the base, then the signed path, then "signature=" and
                        // the HMAC of that path.
                        val url_full = ApiConstants.Api.URL_BASE + path_part + "signature=" + hmac
                        val url = URL(url_full)

                        Log.e("CourseCertificate ", "url: $url")

                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        // The stored user's token is sent as the Authorization value unchanged;
                        // with no stored user, the request goes out without that header.
                        val user = DBUserHandler().getUser()
                        if (user != null) {
                            connection.setRequestProperty("Authorization", user.token)
                        }
                        // Reading a header field makes HttpURLConnection send the request, so the
                        // Authorization property has to be set before this line.
                        val content_type = connection.getHeaderField("Content-Type")

                        // check for header
                        if (content_type.equals("application/pdf", ignoreCase = true)) {
                            file = File("${cacheDir.toString()}/$fileName")
                        } else if (content_type.equals("image/jpeg", ignoreCase = true) || content_type.equals("image/png", ignoreCase = true)) {
                            file = File("${cacheDir.toString()}/$imageName")
                        }

                        val inputStream: InputStream = connection.getInputStream()
                        val bufferedInputStream = BufferedInputStream(inputStream)
                        Log.e("content Type", connection.getHeaderField("Content-Type"))

                        // file is still null when the Content-Type is not PDF, JPEG or PNG, or the
                        // header is absent, and that case ends in the catch block below.
                        val outputStream = FileOutputStream(file!!)
                        val data = ByteArray(1024)

                        var count = 0
                        // Copies in 1024-byte chunks until read returns -1 at end of stream, so a
                        // 2500-byte body is written as 1024, 1024 and 452 bytes.
                        while (bufferedInputStream.read(data).also { count = it } > 0) {
                            outputStream.write(data, 0, count)
                        }

                        outputStream.close()

                        // check whether file exists
                        if (!file.exists()) {
                            Log.e(tag, "File '" + file.absolutePath + "' not found")
                            throw FileNotFoundException("The file does not exists")
                        }
                        // check content length
                        if (file.length() == 0L) {
                            Log.e(tag, "File '" + file.absolutePath + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }
                        // obtainMessage takes a pooled Message targeted at the handler, and the
                        // keys "URI" and "Content-Type" must match those read in handleMessage.
                        val msg: Message = handler.obtainMessage()
                        val b = Bundle()
                        b.putString("URI", file.absolutePath)
                        b.putString("Content-Type", content_type)
                        msg.setData(b)
                        Log.e("bundle", file.absolutePath)
                        handler.sendMessage(msg)
                    } catch (e: Exception) {
                        // Any exception during the request, copy or checks dismisses the dialog
                        // and is only logged, so no message is sent and neither view is updated.
                        progressDialog.dismiss()
                        e.printStackTrace()
                        Log.e(tag, "Exception while writing to device! " + e.message)
                    }
                }
            }.start()
        }
    }

    /**
     * Show certificate PDF file
     */
    private fun showPDF(path: String?) {
        // Hides the image view and shows the PDF view before loading, so only one certificate view
        // is visible after a PDF result.
        val imageView  = findViewById<ImageView>(R.id.imageView)
        imageView.visibility = View.GONE
        val pdfView  = findViewById<PDFView>(R.id.pdfView)
        pdfView.visibility = View.VISIBLE
        // A null path leaves the PDF view visible but empty.
        if (path != null) {
            val file = File(path)

            // Renders vertically scrolling pages starting at page 0, with swipe and double-tap
            // enabled, antialiasing on, no page spacing, no password, no scroll handle and
            // annotation rendering off.
            findViewById<PDFView>(R.id.pdfView).fromFile(file)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableAntialiasing(true)
                    .spacing(0).load()
        }
    }
}
