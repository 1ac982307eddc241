/*
 * Shows a captured or picked photo for review and uploads it as the user's profile image. onCreate
 * reads a source string and a content Uri from the intent extras and decodes the bitmap. Depending
 * on the manufacturer and source, it may rotate the image; it then tries to compress it and shows
 * it with Glide. The profileImageBitmap field holds this prepared image until the done button
 * sends it to ApiUserHandler with the stored user's names, username and email. A progress dialog
 * shows until success, failure or token expiry is reported; only success closes the screen, while
 * cancel closes it without uploading.
 */
package com.obvevio.hiuphub_android.views.settings

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager

class ProfilePictureReview : AppCompatActivity() {

    /**
     * Set in setProfileImage and replaced at each rotation or compression step; rotateImage and
     * the done button both read it, so it must be set before either runs.
     */
    private lateinit var profileImageBitmap : Bitmap
    private var tag = "ProfilePictureReview"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture_review)
        StatusBarManager.setStatusBarColorDark(window)
        setProfileImage()
        initListener()
    }

    private fun setProfileImage(){
        // Both extras are required: a missing or wrong-typed "source" or "uri" value makes the
        // cast throw.
        val source = intent.extras?.get("source") as String
        val photoUri = intent.extras?.get("uri") as Uri
        profileImageBitmap =
            MediaStore.Images.Media.getBitmap(this.contentResolver, photoUri)

        // Samsung devices store images rotated, so correct the orientation
        if(Build.MANUFACTURER.equals("Samsung", ignoreCase = true)){
            if(source.equals("camera", ignoreCase = true))
                profileImageBitmap = ImageManager().rotateBitmap(profileImageBitmap, 90f)
            else if(source.equals("gallery", ignoreCase = true)){
                val imagePath = ImageManager().getRealPathFromURI(this, photoUri)
                Log.e(tag, "imagePath: $imagePath")

                // When the Uri cannot be resolved to a file path, the decoded bitmap is kept
                // without rotation.
                if(imagePath != null)
                    profileImageBitmap = rotateImage(imagePath)
            }
        }

        // A null result from compress, or an exception, leaves the uncompressed bitmap in the
        // field.
        try{
            ImageManager().compress(this, profileImageBitmap)?.let {
                Log.e(tag, "image size before compress: ${profileImageBitmap.allocationByteCount}")
                profileImageBitmap = it
                Log.e(tag, "image size after compress: ${profileImageBitmap.allocationByteCount}")
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

        Glide.with(this)
            .load(profileImageBitmap)
            .into(findViewById<ImageView>(R.id.profileIV))
    }

    /**
     * Returns profileImageBitmap rotated by the angle in the file's EXIF orientation, without
     * assigning the field itself. For example, ORIENTATION_ROTATE_270 gives a 270° rotation, while
     * normal, undefined or any other tag, such as a flip, returns the bitmap unchanged.
     */
    private fun rotateImage(imagePath:String):Bitmap{
        var rotatedImage:Bitmap = profileImageBitmap
        val exifInterface = ExifInterface(imagePath)
        // A file with no orientation tag reads as ORIENTATION_UNDEFINED and falls through to the
        // else branch.
        val orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                Log.d(tag, "orientation: 90")
                rotatedImage = ImageManager().rotateBitmap(profileImageBitmap, 90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotatedImage = ImageManager().rotateBitmap(profileImageBitmap, 180f)
                Log.d(tag, "orientation: 180")
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotatedImage = ImageManager().rotateBitmap(profileImageBitmap, 270f)
                Log.d(tag, "orientation: 270")
            }
            ExifInterface.ORIENTATION_NORMAL -> {
                Log.d(tag, "orientation: normal")
            }
            else ->{
                rotatedImage = profileImageBitmap
                Log.d(tag, "orientation: setting default image orientation")
            }
        }
        return rotatedImage
    }

    private val clickListener = View.OnClickListener {
        when(it.id){
            R.id.cancelBtn -> finish()
            // Uploads whatever the field holds when tapped, which is the rotated and possibly
            // compressed bitmap.
            R.id.doneBtn -> uploadPhoto(profileImageBitmap)
        }
    }

    private fun initListener(){
        findViewById<RelativeLayout>(R.id.cancelBtn).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.doneBtn).setOnClickListener(clickListener)
    }

    /**
     * Each of the three callbacks dismisses the progress dialog, so the spinner clears whichever
     * outcome the API reports.
     */
    private fun uploadPhoto(profileImageBitmap: Bitmap){
        val progressDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.updatingProfileImage))
        progressDialog.show()
        val user = DBUserHandler().getUser()
        // A null from getUser makes the !! throw, so a stored user must exist before an upload can
        // start.
        ApiUserHandler().updateProfile(this, user!!.firstName, user.lastName, user.userName, user.email, profileImageBitmap, object : ApiListener<String> {
            override fun success(response: String) {
                progressDialog.dismiss()
                Toast.showToast(this@ProfilePictureReview, response)
                finish()
            }

            // On failure or token expiry the screen stays open, so the user can tap done again or
            // cancel.
            override fun failure(response: String) {
                Toast.showToast(this@ProfilePictureReview, response)
                progressDialog.dismiss()
            }

            override fun tokenExpired(response: String) {
                Toast.showToast(this@ProfilePictureReview, response)
                progressDialog.dismiss()
            }
        })
    }


}
