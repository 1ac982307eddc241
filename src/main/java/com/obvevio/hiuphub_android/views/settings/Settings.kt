/*
 * A settings screen that shows the locally stored user's name, email, mobile number and profile
 * picture, and sends taps to edit screens, logout or picture selection. One shared click listener
 * dispatches by view id, and onResume re-reads the local user record every time so changes made in
 * the launched edit screens appear on return. Picture selection opens a dialog that starts either
 * the camera, which writes into a MediaStore row whose Uri is held in imageUri, or a content
 * chooser; onActivityResult passes the resulting Uri and a source tag to ProfilePictureReview.
 * Logout asks for confirmation, then after a one-second delay deletes all local records and starts
 * Login on a fresh task. autoLogin chains a login call and an organisation fetch and reloads the
 * view only when both succeed.
 */
package com.obvevio.hiuphub_android.views.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOrganisationHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.DatabaseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageLoader
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.auth.login.Login
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateEmail
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateMobileNumber
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateName
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdatePassword
import kotlinx.android.synthetic.main.fragment_settings.view.*

class Settings : Fragment() {

    // Tag for the log lines written in onActivityResult.
    private val TAG = "Setting"
    // Assigned a plain dialog in onViewCreated and replaced by a loading dialog in autoLogin;
    // calling show or hide before onViewCreated would throw UninitializedPropertyAccessException.
    private lateinit var progressDialog: Dialog
    // Stays null until openCamera inserts a MediaStore row, and is restored from the saved state
    // in onCreate.
    private var imageUri: Uri? = null
    // Set only on the camera path, from the image decoded at imageUri.
    private var profileImageBitmap: Bitmap? = null


    // One listener serves every layout bound in initListeners. Both photo layouts open the same
    // dialog, and loadData makes only one of them visible depending on whether the user has an
    // image URL.
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {

            R.id.changePasswordLayout -> {
                startActivity(Intent(context, UpdatePassword::class.java))
            }
            R.id.editNameLayout -> {
                startActivity(Intent(context, UpdateName::class.java))
            }

            R.id.editEmailLayout -> {
                startActivity(Intent(context, UpdateEmail::class.java))
            }
            R.id.editMobileLayout -> {
                startActivity(Intent(context, UpdateMobileNumber::class.java))
            }
            R.id.logoutLayout -> {
                handleLogout()
            }
            R.id.editPhotoLayout -> {
                showMediaSelectionDialog()
            }
            R.id.profileUploadLayout -> {
                showMediaSelectionDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target outlives a recreation of the host while the camera app is open.
        imageUri = savedInstanceState?.getParcelable("imageUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written even when null, so a restore before openCamera has run yields null again.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ColorManager.color is parsed as a color string here and below, and parseColor throws
        // IllegalArgumentException if the string is malformed.
        requireView().toolbarParent.setBackgroundColor(Color.parseColor(ColorManager.color))

        requireView().toolbarTitleTV.text = getString(R.string.profileAndSettings)

        // Gives the progress helpers an initialized dialog before autoLogin swaps in the loading
        // one.
        progressDialog = Dialog(requireContext())
        // Listeners are bound here rather than in onCreateView because requireView only returns
        // the view after onCreateView has returned it.
        initListeners()
        //set color while Loading
        requireView().nameEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        requireView().photoEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        requireView().emailEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        requireView().mobileEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        requireView().changePasswordIV.setColorFilter(Color.parseColor(ColorManager.color))

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from an edit screen or ProfilePictureReview.
        loadData()
    }

    // If no user record exists, nothing is changed and the views keep their layout defaults.
    fun loadData() {
        val user = DBUserHandler().getUser()
        if (user != null) {
            // First and last names go on separate lines; for example "Ada" and "Lee" become
            // "Ada\nLee".
            requireView().nameTV.text = "${user.firstName}\n${user.lastName}"
            requireView().emailTV.text = user.email
            requireView().mobileTV.text = user.mobileNumber
            var imageUrl = user.imageUrl

            // An empty URL shows the upload prompt in place of the thumbnail and the edit control,
            // so exactly one photo entry point can be tapped.
            if (imageUrl.isNotEmpty()) {
                requireView().profileThumbLayout.isVisible = true
                requireView().editPhotoLayout.isVisible = true
                requireView().profileUploadLayout.isVisible = false
                ImageLoader().loadImage(requireContext(), user.imageUrl,
                    requireView().profileIV,
                    R.drawable.ic_profile,
                requireView().progressBar)
            } else {
                requireView().profileThumbLayout.isVisible = false
                requireView().editPhotoLayout.isVisible = false
                requireView().profileUploadLayout.isVisible = true

            }
        }

    }

    /**************************************
    Initiate the view click listeners
     ***************************************/
    private fun initListeners() {

        // Both photo layouts get the listener whatever their visibility, because loadData can
        // switch between them on any resume.
        requireView().changePasswordLayout.setOnClickListener(clickListener)
        requireView().profileUploadLayout.setOnClickListener(clickListener)
        requireView().editPhotoLayout.setOnClickListener(clickListener)
        requireView().editNameLayout.setOnClickListener(clickListener)
        requireView().editEmailLayout.setOnClickListener(clickListener)
        requireView().editMobileLayout.setOnClickListener(clickListener)
        requireView().logoutLayout.setOnClickListener(clickListener)

    }

    @SuppressLint("SetTextI18n")
    private fun handleLogout() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("${getString(R.string.logOut)}?")
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.logoutWarning))
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            val logoutProgressDialog =
                ProgressDialog.loadingProgressDialog(
                    requireContext(),
                    getString(R.string.loggingOut)
                )
            logoutProgressDialog.show()
            // The cleanup runs one second later on the thread that handled the click. Handler()
            // binds to that thread's looper.
            Handler().postDelayed({
                val dbHandler = DatabaseHandler()
                // Local records are deleted before Login starts.
                dbHandler.deleteAllRecords(requireContext())
                val intent = Intent(requireContext(), Login::class.java)
                // CLEAR_TOP together with NEW_TASK starts Login on a fresh task, and finish()
                // below removes the hosting activity so Back does not return to settings.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                logoutProgressDialog.dismiss()
                activity?.finish()
            }, 1000)
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        dialog.show()
    }

    private fun showMediaSelectionDialog() {
        // Each call builds a new, unstored dialog that is dismissed once either button is pressed.
        val uploadMediaDialog = Dialog(requireContext())
        uploadMediaDialog.setContentView(R.layout.upload_picture_dialog)
        uploadMediaDialog.show()
        val cameraBtn = uploadMediaDialog.findViewById<Button>(R.id.takePhotoBtn)
        val galleryBtn = uploadMediaDialog.findViewById<Button>(R.id.selectFromGalleryBtn)
        cameraBtn.setBackgroundColor(Color.parseColor(ColorManager.color))
        galleryBtn.setBackgroundColor(Color.parseColor(ColorManager.color))
        cameraBtn.setOnClickListener {
            openCamera()
            uploadMediaDialog.dismiss()
        }
        galleryBtn.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request codes: 9002 marks the gallery result and 9001 the camera result, and
            // onActivityResult matches on them.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 9002)
            uploadMediaDialog.dismiss()


        }
    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "New Picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera")
        // The MediaStore row must exist before the camera starts so EXTRA_OUTPUT has a target.
        // imageUri is kept for onActivityResult, in the saved state too.
        imageUri =
            requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // With EXTRA_OUTPUT set, the camera writes to imageUri, so the result is read back from
        // imageUri and not from the returned Intent.
        startActivityForResult(cameraIntent, 9001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "got activity result")

        //handle image gotten from the gallery
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val uri = data.data
            val intent = Intent(requireContext(), ProfilePictureReview::class.java)
            intent.putExtra("uri", uri)
            // "source" tells ProfilePictureReview which path produced the Uri: "gallery" here,
            // "camera" below.
            intent.putExtra("source", "gallery")
            startActivity(intent)
        }

        //handle image gotten from the camera
        if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
            try {
                Log.e(TAG, "image uri: $imageUri")

                // If getBitmap throws, for example because the stored Uri cannot be read, the
                // catch logs it and ProfilePictureReview is not started.
                profileImageBitmap = MediaStore.Images.Media.getBitmap(
                    activity?.contentResolver,
                    imageUri
                )
                val intent = Intent(requireContext(), ProfilePictureReview::class.java)
                intent.putExtra("uri", imageUri)
                intent.putExtra("source", "camera")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "${e.message}")
            }
        }

    }

    // Logs in with the stored credentials. userName and password must be non-null, or the !!
    // throws. On success it fetches organisation details, and only when both calls succeed does it
    // re-read the local user record; every other callback just hides the dialog.
    private fun autoLogin(userToLogin: DBUser) {
        progressDialog = ProgressDialog.loadingProgressDialog(
            requireContext(),
            resources.getString(R.string.fetchingUpdatedData)
        )
        showProgressDialog()
        ApiUserHandler().login(
            requireContext(),
            userToLogin.userName!!,
            userToLogin.password!!,
            object : ApiListener<Any> {

                override fun success(response: Any) {
                    ApiOrganisationHandler().getOrganisationDetail(
                        requireContext(),
                        object : ApiListener<Any> {
                            override fun success(response: Any) {
                                hideProgressDialog()
                                loadData()
                            }

                            override fun failure(response: Any) {

                                hideProgressDialog()

                            }

                            override fun tokenExpired(response: Any) {

                                hideProgressDialog()

                            }
                        })
                }

                override fun failure(response: Any) {

                    hideProgressDialog()

                }

                override fun tokenExpired(response: Any) {


                    hideProgressDialog()

                }
            })
    }

    // The isShowing check keeps a second call from showing the same dialog again.
    private fun showProgressDialog() {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    // Dismisses only if the dialog is showing, so repeated calls from several callbacks do nothing
    // further.
    public fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
