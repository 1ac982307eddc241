/*
 * Runs as an AsyncTask. doInBackground creates the folder, opens the URL, copies the body into the
 * file and returns its path. onPostExecute then hands that string to the callback on the main
 * thread. A non-2xx status or any exception gives "failed".
 */
package com.obvevio.hiuphub_android.support.helper

import android.content.Context
import android.os.AsyncTask
import android.os.Environment

import com.obvevio.hiuphub_android.interfaces.Callback
import com.obvevio.hiuphub_android.support.utils.ShowLog

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads url into <external storage>/Hiup_hub/<folder>/<last path segment of url>, where the
 * screens look for files already fetched, and hands back the file's path, or "failed".
 */
class FileDownloader(
    private val context: Context,
    private val url: String,
    private val folder: String,
    private val callback: Callback<String>
) : AsyncTask<Void, Int, String>() {

    val TAG = "FileDownloader"

    override fun doInBackground(vararg params: Void?): String {
        return try {
            val dir = File(Environment.getExternalStorageDirectory().toString() + File.separator +
                    "Hiup_hub" + File.separator + folder)
            dir.mkdirs()
            // The file name is the text after the last "/", so ".../docs/id.pdf" is saved as
            // id.pdf. A file with the same name is overwritten.
            val file = File(dir, url.substring(url.lastIndexOf('/') + 1))
            val connection = URL(url).openConnection() as HttpURLConnection
            // Only 2xx responses are written. For a 404, 404 / 100 = 4, so it returns "failed"
            // before the file is opened.
            if (connection.responseCode / 100 != 2) return "failed"
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            ShowLog.errorLog(TAG, e.message + "")
            "failed"
        }
    }

    override fun onPostExecute(result: String) {
        callback.callback(result)
    }
}
