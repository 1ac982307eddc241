/*
 * Turns Bitmaps into JPEG files, Base64 strings and recompressed Bitmaps, rotates them, downloads
 * a server image into an ImageView, and resolves a content Uri to a file path. The class keeps no
 * state except a log tag, so its methods can be called in any order. compress chains
 * saveImageTemporary, the Compressor library and deleteFile, so the temporary JPEG lasts only
 * while the compression runs. fetchImageFromServer splits its work between a background Thread,
 * which signs the request and downloads the image into the cache directory, and a Handler. The
 * Handler receives a Bundle keyed "error", "URI" and "Content-Type" and decodes the file into the
 * view.
 */
package com.obvevio.hiuphub_android.support.helper.ImageManager

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.ImageView

import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.security.HmacManager

import id.zelory.compressor.Compressor

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ImageManager {
    private val TAG = "ImageManager"

    /**
     * Writes the bitmap as a quality-90 JPEG into a saved_images folder under external storage,
     * named by the current millisecond time. Returns the absolute path, or null if opening or
     * writing the stream throws.
     */
    fun saveImage(finalBitmap: Bitmap): String? {
        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File("$root/myImages/saved_images")
        myDir.mkdirs()
        val filename = "Image-" + System.currentTimeMillis() + ".jpg"
        val file = File(myDir, filename)
        Log.e(TAG, "filepath: ${file.absolutePath}")
        // A file that already has the same millisecond name is removed first, so the stream writes
        // a fresh file.
        if (file.exists()) file.delete()

        return try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }


    }

    /**
     * Only an existing file is deleted, and the result is logged either way; a path that does not
     * exist is silently ignored.
     */
    fun deleteFile(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            if (file.delete()) {
                Log.e(TAG, "file Deleted :" + filePath)
            } else {
                Log.e(TAG, "file not Deleted :" + filePath)
            }
        }
    }

    /**
     * Works like saveImage but uses quality 50 and a separate folder. compress reads the returned
     * path once and then deletes the file.
     */
    private fun saveImageTemporary(finalBitmap: Bitmap): String? {
        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File("$root/olive_hub/saved_images")
        myDir.mkdirs()
        val filename = "Image-" + System.currentTimeMillis() + ".jpg"
        val file = File(myDir, filename)
        Log.e(TAG, "filepath: ${file.absolutePath}")
        if (file.exists()) file.delete()

        return try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
            out.flush()
            out.close()
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Encodes with NO_WRAP so the result is a single line with no line breaks; decodeBase64 must
     * use the same flag to reverse it.
     */
    fun encodeToBase64(image: Bitmap): String {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    fun decodeBase64(input: String): Bitmap {
        val decodedByte = Base64.decode(input, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
    }

    /**
     * With degrees 0 the matrix stays the identity, and createBitmap may then return the same
     * object, in which case nothing is recycled. When a new bitmap is produced, the input b is
     * recycled, so callers must use only the returned bitmap afterwards. On OutOfMemoryError the
     * input is returned unchanged.
     */
    fun rotateBitmap(b: Bitmap, degrees: Float): Bitmap {
        var returnBitmap = b
        val matrix = Matrix()
        if (degrees != 0f) {
            // Rotate around the bitmap's centre
            matrix.postRotate(degrees, returnBitmap.width.toFloat() / 2, returnBitmap.height.toFloat() / 2)
        }
        try {
            // The filter flag true smooths pixels that are resampled by the rotation.
            var bitmap = Bitmap.createBitmap(returnBitmap, 0, 0, returnBitmap.width,
                    returnBitmap.height, matrix, true)
            if (returnBitmap != bitmap) {
                returnBitmap.recycle()
                returnBitmap = bitmap
            }
        } catch (ex: OutOfMemoryError) {
            ex.printStackTrace()
        }

        return returnBitmap
    }

    /**
     * An empty imageKey only logs and starts no thread. Otherwise the download runs off the
     * calling thread, and the result reaches the view through the handler below.
     */
    fun fetchImageFromServer(imageKey: String, context: Context, imageView: ImageView) {
        if (imageKey.isNotEmpty()) {

            // Handler() with no Looper argument binds to the calling thread's looper. The method
            // must therefore be called from a thread that has one, normally the main thread, so
            // that handleMessage can touch imageView.
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    var bundle = msg.data
                    // "error" is "0" only after the file has been written and checked to be
                    // non-empty; any exception in the thread sends "1" instead.
                    if (bundle.getString("error").equals("0", true)) {

                        if (bundle.getString("Content-Type").equals("image/jpeg", true)
                                || bundle.getString("Content-Type").equals("image/png", true)
                                || bundle.getString("Content-Type").equals("image/jpg", true)) {
                            Log.e(TAG, "content is imageView")
                            // The image is decoded straight from the cache path; the cached file
                            // is not removed here.
                            imageView.setImageBitmap(BitmapFactory.decodeFile(bundle.getString("URI")))

                        }
                    } else {
                        //error while fetching data from server
                        Log.d(TAG, "Unable to get image")
                    }
                }
            }
            val thread =
                    object : Thread() {

                        override fun run() {
                            try {
                                val filename = System.currentTimeMillis().toString() + ".jpeg"
                                // The signature is computed over this exact path with an empty
                                // body and then appended as a query parameter, which is why the
                                // path already ends with "?".
                                val urlPath = "/api/mobile/v2/image/$imageKey/-1/-1?"
                                //Generate HMAC signature for particular api
                                val hmac = HmacManager.getHmac(urlPath, "")
                                val url = ApiConstants.Api.URL_BASE + urlPath + "signature=" + hmac
                                val conn = URL(url).openConnection() as HttpURLConnection
                                conn.requestMethod = "GET"

                                // The Authorization header is added only when a stored user
                                // exists; otherwise the request goes out without it.
                                val user = DBUserHandler().user
                                if (user != null) {
                                    conn.setRequestProperty("Authorization", user.token)
                                }

                                var file: File? = null
                                // A cache file is chosen only for the three image content types,
                                // which are compared case-insensitively.
                                if (conn.getHeaderField("Content-Type").equals("image/jpeg", true) || conn.getHeaderField("Content-Type").equals("image/png", true) || conn.getHeaderField("Content-Type").equals("image/jpg", true)) {
                                    file = File(context.cacheDir.toString() + "/" + filename)

                                }
                                val inputStream = conn.inputStream
                                val input = BufferedInputStream(inputStream)
                                Log.e("content Type", conn.getHeaderField("Content-Type"))
                                val output = FileOutputStream(file!!)
                                // Copies the response in 1024-byte chunks until read returns -1 at
                                // end of stream.
                                val data = ByteArray(1024)
                                var count = input.read(data)
                                while (count > 0) {
                                    output.write(data, 0, count)
                                    count = input.read(data)
                                }
                                output.close()

                                val path = file.path

                                file = File(path)

                                // A missing or zero-length file throws here, and the catch below
                                // turns that into an "error" "1" message.
                                if (!file.exists()) {
                                    Log.e(TAG, "File '" + file.getAbsolutePath() + "' not found");
                                    throw FileNotFoundException("The file does not exists");
                                } else if (file.length() == 0L) {
                                    Log.e(TAG, "File '" + file.getAbsolutePath() + "' has no length");
                                    throw IllegalArgumentException("File has no length");
                                }

                                // obtainMessage takes a Message from the shared pool instead of
                                // allocating a new one.
                                val msg = handler.obtainMessage()
                                val b = Bundle()
                                b.putString("URI", file.absolutePath)
                                b.putString("Content-Type", conn.getHeaderField("Content-Type"))
                                b.putString("error", "0")
                                msg.data = b
                                Log.e("bundle", file.absolutePath)
                                handler.sendMessage(msg)

                            } catch (e: Exception) {
                                // This failure message carries only the "error" key, so the
                                // handler reads neither "URI" nor "Content-Type" on this path.
                                val msg = handler.obtainMessage()
                                val b = Bundle()
                                b.putString("error", "1")
                                msg.data = b
                                handler.sendMessage(msg)
                                e.printStackTrace()
                                Log.e(TAG, "Exception while writing to device! " + e.message)

                            }
                        }
                    }


            thread.start()

        } else {
            Log.d(TAG, "Unable to load image")
        }

    }

    /**
     * Saves a temporary JPEG, lets Compressor build a smaller Bitmap from that file, then deletes
     * the file. Returns null when the temporary save failed.
     */
    @Throws(IOException::class)
    fun compress(context: Context, bitmap: Bitmap): Bitmap? {
        val path = saveImageTemporary(bitmap)
        return if (path != null) {
            val file = File(path)
            val compressedBitmap = Compressor(context)
                    .compressToBitmap(file)
            deleteFile(path)
            compressedBitmap
        } else
            null

    }

    /**
     * Round-trips the bitmap through JPEG at the given quality (0 to 100 for Bitmap.compress). The
     * result keeps the same dimensions but carries compression loss. Any exception returns the
     * original bitmap.
     */
    fun compressImage(bitmap: Bitmap, quality: Int): Bitmap {
        try {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)

            val byteArray = stream.toByteArray()

            val compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            stream.flush()

            return compressedBitmap
        } catch (e: Exception) {
            Log.e(TAG, "Exception : ${e.message}")
            return bitmap
        }
    }

    /**
     * Maps the bitmap's allocated bytes to a quality value. For example, a 1000x1000 ARGB_8888
     * bitmap allocates 4,000,000 bytes, and 4,000,000 / 1061683 ≈ 3.77; that is above 2 and at
     * most 4, so the result is 50. Values up to 2 give 75, and anything above 4 gives 25.
     */
    fun calculateCompressPercentage(bitmap: Bitmap): Int {

        var sizeInMB = bitmap.allocationByteCount / 1061683.toDouble()


        return if (sizeInMB <= 2) {
            75
        } else if (sizeInMB <= 4) {

            50
        } else
            25

    }

    /**
     * On SDK above 19 the Uri is read as a document Uri: a document ID such as "image:42" is split
     * at the colon, and "42" is looked up by _ID in the external images table. Older SDKs query
     * the Uri directly.
     */
    fun getRealPathFromURI(context: Context, contentUri: Uri?): String? {
        var proj = arrayOf(MediaStore.Images.Media.DATA)
        var cursor: Cursor? = null

        try {

            // Any exception here, for example an ID without a colon, is caught and leaves cursor
            // null.
            if (Build.VERSION.SDK_INT > 19) {
                val wholeID = DocumentsContract.getDocumentId(contentUri)

                // Split at colon, use second item in the array
                val id = wholeID.split(":".toRegex()).toTypedArray()[1]

                val column = arrayOf(MediaStore.Images.Media.DATA)

                // where id is equal to
                val sel = MediaStore.Images.Media._ID + "=?"

                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, arrayOf(id), null)
            } else {
                cursor = context.getContentResolver().query(contentUri!!, proj, null, null, null);
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var path: String? = null
        // A null cursor raises a NullPointerException that is caught, so null is returned. Path
        // also stays null when the DATA column is absent or the cursor has no rows.
        try {

			var column_index = cursor!!.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
			path = cursor.getString(column_index);

			cursor.close();

        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        }
        return path
    }



}
