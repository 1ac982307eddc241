/*
 * Lets the user photograph a document with the system camera and hands the photo's content URI
 * back to the calling screen. openCamera first inserts an empty MediaStore image entry and tells
 * the camera to write into it, keeping that URI in imageUri. onActivityResult then either reads
 * the written image into the preview or, on cancel, deletes the entry and clears the URI. The done
 * button returns whatever URI the latest capture left as the "documentUri" extra.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R

class CaptureDocument : AppCompatActivity() {
    val tag = "CaptureDocument"
    /**
     * Holds the decoded photo only so the preview can show it; the result handed to the caller
     * uses imageUri, not this bitmap.
     */
    private var capturedImageBitmap: Bitmap? = null
    /**
     * Set by openCamera before the camera starts, because the camera writes to it and
     * onActivityResult must read the photo back from it; null while no capture is kept.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_document)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN
        )

        initListener()
    }

    /**
     * Both continueView and retakePictureView start a new capture. doneView returns whatever
     * imageUri holds, which is null if no capture was started or the last one was cancelled.
     */
    private fun initListener() {
        findViewById<RelativeLayout>(R.id.continueView).setOnClickListener {
            openCamera()
        }

        findViewById<RelativeLayout>(R.id.retakePictureView).setOnClickListener {
            imageUri = null
            capturedImageBitmap = null
            openCamera()
        }

        findViewById<RelativeLayout>(R.id.doneView).setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("documentUri", imageUri)
            setResult(9001, returnIntent)
            finish()

        }
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        // The entry is created before the camera launches so the camera has a target to write the
        // full-size image into.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // 9001 is the request code that onActivityResult checks for both the success and cancel
        // branches.
        startActivityForResult(cameraIntent, 9001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.e(tag, "got activity result")
        // Only a successful result for this request loads the photo; any other result code for
        // 9001 falls through to the cancel branch below.
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            try {
                Log.e(tag, "Got Image from Camera : image uri: " + imageUri)
                // With EXTRA_OUTPUT set, the photo is read back from imageUri rather than from the
                // returned intent.
                capturedImageBitmap = MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    imageUri
                )

                Glide.with(this@CaptureDocument).load(capturedImageBitmap)
                .into(findViewById<ImageView>(R.id.documentPreviewIV))
                // Swaps the orientation warning for the preview; the cancel branch below reverses
                // this swap.
                findViewById<RelativeLayout>(R.id.screenOrientationWarningView).visibility =
                    RelativeLayout.GONE
                findViewById<RelativeLayout>(R.id.documentPreviewView).visibility =
                    RelativeLayout.VISIBLE

            } catch (e: Exception) {
                // A failed read still leaves imageUri set, so done would return that URI even
                // though no preview is shown.
                e.printStackTrace()
                Log.e(tag, e.message + "")
            }
        } else if (requestCode == 9001) {
            // A cancelled capture leaves its MediaStore entry empty: it is deleted, and the screen
            // goes back to having no photo, as retake left it.
            imageUri?.let { contentResolver.delete(it, null, null) }
            imageUri = null
            findViewById<RelativeLayout>(R.id.screenOrientationWarningView).visibility =
                RelativeLayout.VISIBLE
            findViewById<RelativeLayout>(R.id.documentPreviewView).visibility =
                RelativeLayout.GONE
        }
    }
}
