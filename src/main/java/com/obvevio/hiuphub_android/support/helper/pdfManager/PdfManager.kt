/*
 * Downloads a document from a URL into the app cache on a background thread and shows it in a
 * PDFView once the download is known to be a non-empty PDF. The worker thread reports back through
 * a Handler built on the caller's thread, passing a Bundle whose "error" key is "0" on success,
 * with the file path under "URI" and the response type under "Content-Type", or "1" on any
 * failure. The handler renders the file or shows an error toast, so loadPdf must be called on a
 * thread with a Looper, normally the main thread.
 */
package com.obvevio.hiuphub_android.support.helper.pdfManager

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log

import com.obvevio.hiuphub_android.customViews.Toast
import com.github.barteksc.pdfviewer.PDFView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PdfManager {

    val tag = "PdfManager"

    fun loadPdf(
        context: Context, url: String,
        pdfView: PDFView
    ) {
        // An empty URL starts no download and only shows a toast.
        if (url.count() > 0) {
            // The no-argument Handler binds to the calling thread's Looper, so handleMessage runs
            // on that thread, where touching the view is allowed.
            val myHandler: Handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    val bundle: Bundle = msg.data
                    if (bundle.getString("error").equals("0", true)) {
                        // only PDF content is rendered
                        if (bundle.getString("Content-Type")
                                .equals("application/pdf", true)
                        ) {
                            val path = bundle.getString("URI")
                            if (path != null) {
                                pdfView.fromFile(File(path))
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
                        }
                    } else {
                        // download failed
                        Toast.showToast(context, "Unable to get document")
                    }
                }
            }

            val myThread: Thread = object : Thread() {
                override fun run() {
                    var connection: HttpURLConnection
                    try {
                        // A millisecond timestamp name gives each download its own cache file.
                        val fileName = "${System.currentTimeMillis()}.pdf"
                        connection = URL(url).openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        val contentType = connection.getHeaderField("Content-Type")
                        var storagePath: File? = null
                        // A missing Content-Type header makes this comparison false, as does any
                        // other type such as text/html, leaving storagePath null.
                        if (contentType.equals("application/pdf", true) == true) {
                            storagePath = File("${context.cacheDir}/${fileName}")
                        }
                        val inputStream = connection.inputStream

                        // download the file
                        val input: InputStream = BufferedInputStream(inputStream)
                        Log.e("content Type", connection.getHeaderField("Content-Type"))
                        // A non-PDF response is turned into an exception here so it takes the same
                        // error path as network failures.
                        if (storagePath == null) {
                            throw NullPointerException()
                        }
                        val myOutput = FileOutputStream(storagePath)
                        val data = ByteArray(1024)
                        var count: Int
                        // read returns -1 at the end of the stream, ending the loop; each pass
                        // writes only the count bytes actually filled, so for example a 2500-byte
                        // body can be written as 1024, 1024 and 452.
                        while (input.read(data).also { count = it } > 0) {
                            myOutput.write(data, 0, count)
                        }
                        // close the output stream
                        myOutput.close()
                        val file = File(storagePath.path)
                        if (!file.exists()) {
                            Log.e(
                                tag,
                                "File '" + file.absolutePath + "' not found"
                            )
                            throw FileNotFoundException("The file does not exists")
                        }
                        // An empty download counts as a failure rather than being handed to the
                        // viewer.
                        if (file.length() == 0L) {
                            Log.e(tag, "File '" + file.absolutePath + "' has no length")
                            throw IllegalArgumentException("File has no length")
                        }
                        // The success message carries the Content-Type too, and the handler checks
                        // it a second time before rendering.
                        val message = myHandler.obtainMessage()
                        val bundle = Bundle()
                        bundle.putString("URI", file.absolutePath)
                        bundle.putString("Content-Type", contentType)
                        bundle.putString("error", "0")
                        message.data = bundle
                        Log.e("bundle", file.absolutePath)
                        myHandler.sendMessage(message)
                    } catch (e: Exception) {
                        // send an error message via handler
                        val msg = myHandler.obtainMessage()
                        val bundle = Bundle()
                        bundle.putString("error", "1")
                        msg.data = bundle
                        myHandler.sendMessage(msg)
                        e.printStackTrace()
                        Log.e(tag, "Exception while writing to device! " + e.message)
                    }
                }
            }
            // calling the thread
            myThread.start()
        } else {
            // show a toast saying error, cannot preview document
            Toast.showToast(context, "Cannot preview document")
        }
    }
}
