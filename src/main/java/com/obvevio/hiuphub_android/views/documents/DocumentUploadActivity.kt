/*
 * Lets the user pick a document image from the camera or gallery and an expiry date, then sends
 * both to the server in two steps. Images come back through onActivityResult under request code
 * 9001 (camera, written to the URI created in openCamera) or 9002 (gallery). They are decoded into
 * documentBitmap and previewed with Glide. onDateSet stores the expiry date, and the upload button
 * goes ahead only when both the image and the date are set. getMemberDocument sends documentId and
 * the date, and its String response becomes the id that uploadDocument sends with the
 * Base64-encoded bitmap, all under one progress dialog.
 */
package com.obvevio.hiuphub_android.views.documents

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiDocumentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageManager
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DocumentUploadActivity : BaseActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * MediaStore entry created by openCamera; the camera app writes the photo there, and the 9001
     * branch reads it back from this field.
     */
    private var imageUri: Uri? = null
    /**
     * Last successfully decoded image; it gates the upload button and is replaced only when a
     * later pick decodes without error.
     */
    private var documentBitmap: Bitmap? = null
    /**
     * Null until a date is picked; afterwards a "yyyy-MM-dd HH:mm:ss" string in UTC.
     */
    private var expiryDate: String? = null
    private val TAG = "DocumentUploadActivity"
    /**
     * Assigned at the end of onCreate; showProgressDialog and hideProgressDialog depend on it
     * being set.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Replaced by the "documentId" intent extra and sent unchanged to getMemberDocument.
     */
    private var documentId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_upload)
        // Color.parseColor throws IllegalArgumentException if ColorManager.color is not a parsable
        // colour string.
        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.color))
        findViewById<Button>(R.id.selectExpiryDateBtn).setBackgroundColor(Color.parseColor(ColorManager.color))
        findViewById<Button>(R.id.selectDocumentBtn).setBackgroundColor(Color.parseColor(ColorManager.color))
        findViewById<Button>(R.id.uploadDocumentBtn).setBackgroundColor(Color.parseColor(ColorManager.color))

        intent?.let {
            documentId = it.getStringExtra("documentId")
            val documentName: String? = it.getStringExtra("documentName")
            val documentNameTV = findViewById<CustomTextView>(R.id.documentNameTV)
            documentNameTV.text = documentName
        }

        // Listeners are attached before progressDialog is created, but clicks cannot be delivered
        // until onCreate returns, so the lateinit is set by then.
        initListener()
        progressDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.uploadingDocument))
    }

    private fun initListener() {
        findViewById<Button>(R.id.selectDocumentBtn).setOnClickListener(clickListener)
        findViewById<Button>(R.id.uploadDocumentBtn).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.backIV).setOnClickListener(clickListener)
        findViewById<Button>(R.id.selectExpiryDateBtn).setOnClickListener(clickListener)
    }

    /**
     * Presets the picker to today's date; this activity receives the choice through onDateSet.
     */
    private fun showDatePickerDialog() {
        val c = Calendar.getInstance()

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(this, this, year, month, day).show()
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        // The chosen day at local midnight: the epoch's own local hour (evening west of UTC) is
        // reset too, and zeroing the calendar first clears the milliseconds.
        cal.timeInMillis = 0
        cal.set(year, month, dayOfMonth, 0, 0, 0)
        // The local-midnight instant is written in UTC, so the hour shifts with the device zone:
        // at UTC+2 it reads 22:00:00 on the previous day, and at UTC-5 it reads 05:00:00 on the
        // chosen day.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        expiryDate = sdf.format(cal.time)
        Log.e(TAG, "selected date: $expiryDate")
        val selectBtn = findViewById<Button>(R.id.selectExpiryDateBtn)
        // month from the picker is zero-based
        selectBtn.text = "Expiry date: $year-${month + 1}-$dayOfMonth"
    }

    /**
     * Shared by four views and dispatched on view id.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.selectExpiryDateBtn -> showDatePickerDialog()
            R.id.selectDocumentBtn -> showMediaSelectionDialog()

            R.id.uploadDocumentBtn -> {
                // The image is checked before the date, so if both are missing only the
                // documentCannotBeEmpty toast appears.
                if (documentBitmap != null) {
                    if(expiryDate != null) {
                        // Starts the two-step upload; the progress dialog is shown inside.
                        getMemberDocument()
                    }else {
                        Toast.showToast(this, getString(R.string.expiryDateCannotBeEmpty))
                    }
                } else {
                    Toast.showToast(this, getString(R.string.documentCannotBeEmpty))
                }
            }

            R.id.backIV -> finish()
        }
    }

    /**
     * A new dialog is built on each tap, and each button dismisses it after launching its picker.
     */
    private fun showMediaSelectionDialog() {
        val uploadMediaDialog = Dialog(this)

        uploadMediaDialog.setContentView(R.layout.upload_picture_dialog)
        uploadMediaDialog.show()

        val takePhotoBtn = uploadMediaDialog.findViewById<Button>(R.id.takePhotoBtn)
        val selectFromGalleryBtn = uploadMediaDialog.findViewById<Button>(R.id.selectFromGalleryBtn)
        takePhotoBtn.setBackgroundColor(Color.parseColor(ColorManager.color))
        selectFromGalleryBtn.setBackgroundColor(Color.parseColor(ColorManager.color))
        takePhotoBtn.setOnClickListener {
            openCamera()
            uploadMediaDialog.dismiss()
        }

        // Generic content chooser limited to images; the result returns under request code 9002
        // with the picked URI in data.
        selectFromGalleryBtn.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 9002)
            uploadMediaDialog.dismiss()
        }
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        // An empty MediaStore image row is inserted first so that EXTRA_OUTPUT can point the
        // camera at it; the camera result then carries no data URI, and the handler uses imageUri
        // instead.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(cameraIntent, 9001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "got activity result")
        // Both branches act only on RESULT_OK, so a cancelled pick keeps the previous bitmap and
        // preview.
        if (requestCode == 9002 && resultCode == RESULT_OK) {
            if (data != null && data.data != null) {
                val selectedImage = data.data
                try {
                    // Only IOException is caught here; on failure documentBitmap keeps its earlier
                    // value.
                    this.documentBitmap = MediaStore.Images.Media.getBitmap(contentResolver, selectedImage)
                    Glide.with(this).load(this.documentBitmap).into(findViewById<ImageView>(R.id.documentIV))
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.e(TAG, "gallery image pick ex: ${e.message}")

                }
            }
        }
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            try {
                Log.e(TAG, "Got Image from Camera : image uri: ${this.imageUri}")
                // Any Exception is caught, so a failed decode or rotation only logs and leaves the
                // earlier bitmap in place.
                this.documentBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, this.imageUri)
                // On Samsung devices a fixed 90° turn is applied; other manufacturers get the
                // image as decoded.
                if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) this.documentBitmap = rotateBitmap(this.documentBitmap!!, 90f)

                Glide.with(this).load(this.documentBitmap).into(findViewById<ImageView>(R.id.documentIV))
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "${e.message}")
            }
        }
    }

    /**
     * Rotates about the centre, so a 90° turn of a 4000×3000 bitmap yields 3000×4000. When a new
     * bitmap is produced, the input is recycled, so callers must replace their reference with the
     * return value, as onActivityResult does.
     */
    private fun rotateBitmap(b: Bitmap, degrees: Float): Bitmap { //Rotating Bitmap
        var b = b
        val m = Matrix()
        if (degrees != 0f) {
            m.postRotate(degrees, b.width.toFloat() / 2, b.height.toFloat() / 2)
        }
        try {
            val b2 = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
            // createBitmap can hand back the same object for an identity matrix (degrees == 0),
            // and recycling it then would destroy the result.
            if (b !== b2) {
                b.recycle()
                b = b2
            }
        } catch (ex: OutOfMemoryError) {
            // We have no memory to rotate. Return the original bitmap.
        }
        return b
    }

    /**
     * First request; expiryDate!! relies on the click handler's non-null check. The success
     * payload is cast to String, which throws ClassCastException for any other type, and is passed
     * on as the upload id.
     */
    private fun getMemberDocument() {
        showProgressDialog()
        ApiDocumentHandler().getMemberDocument(
            this, documentId, expiryDate!!,
            object : ApiListener<Any> {
                override fun success(response: Any) {
                    val response = response as String
                    if(documentBitmap != null) {
                        uploadDocument(documentBitmap!!, response)
                    }
                }

                // Failure or token expiry here only hides the dialog; no toast is shown, unlike in
                // uploadDocument.
                override fun failure(response: Any) {
                    hideProgressDialog()
                }

                override fun tokenExpired(response: Any) {
                    hideProgressDialog()
                }
            }
        )
    }

    /**
     * Second request: the bitmap is Base64-encoded via ImageManager and sent with the id from
     * getMemberDocument. Success closes the activity, while failure and token expiry show the same
     * toast and keep the screen open for another try.
     */
    private fun uploadDocument(documentToUpload: Bitmap, docId: String) {

        val base64ImageToUpload = ImageManager().encodeToBase64(documentToUpload)

        ApiDocumentHandler().uploadDocument(
            this, base64ImageToUpload, docId,
            object : ApiListener<Any> {
                override fun success(response: Any) {
                    hideProgressDialog()
                    Toast.showToast(this@DocumentUploadActivity, getString(R.string.documentUploadedSuccessfully))
                    finish()
                }

                override fun failure(response: Any) {
                    hideProgressDialog()
                    Toast.showToast(this@DocumentUploadActivity, getString(R.string.documentUploadedFailed))
                }

                override fun tokenExpired(response: Any) {
                    hideProgressDialog()
                    Toast.showToast(this@DocumentUploadActivity, getString(R.string.documentUploadedFailed))
                }
            }
        )
    }


    /**
     * Both guards make repeated show and hide calls no-ops.
     */
    private fun showProgressDialog() {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    private fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

}
