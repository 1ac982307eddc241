/*
 * Lets the user change their first and last name from profile settings. onCreate sets the shared
 * listener on cancel and submit, pre-fills both name inputs and the read-only email, mobile and
 * photo views from the stored user, then tints the other edit icons. Submitting hides both name
 * errors and validates each field on its own. It then sends a full profile update through
 * ApiUserHandler.updateProfile with the typed names plus the stored user name and email. A
 * progress dialog spans the request. On success the screen closes; otherwise it stays open and
 * shows the server message.
 */
package com.obvevio.hiuphub_android.views.settings.profile_setting

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import kotlinx.android.synthetic.main.activity_update_name.*

class UpdateName : AppCompatActivity() {


//    -----------------------Click Listener-------------------------//


    private val clickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            when(v!!.id){
                R.id.cancelTV ->{
                    finish()
                }
                R.id.submitLayout ->{
                    // Both error views are reset first, because validateData only turns them on
                    // and never hides them.
                    firstNameErrorView.visibility = View.GONE
                    lastNameErrorView.visibility = View.GONE
                    if(validateData()){
                        updateName()
                    }
                }

            }
        }
    }






//    -----------------------Activity Lifecycle Callbacks-------------------------//


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_name)

        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")
        // Setting the listeners before loadData has no visible effect, since no click is handled
        // until onCreate has returned.
        initListener()
        loadData()
        emailEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        mobileEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        changePasswordIV.setColorFilter(Color.parseColor(ColorManager.color))
    }




//    -------------------Private Methods------------------------//

    private fun initListener(){
        cancelTV.setOnClickListener(clickListener)
        submitLayout.setOnClickListener(clickListener)
    }


    private fun loadData(){
        val user = DBUserHandler().getUser()
        if(user != null){
            // The names are pre-filled, so submitting without edits sends the current names back
            // unchanged.
            firstNameET.setText(user.firstName)
            lastNameET.setText(user.lastName)
            emailTV.text = user.email
            mobileTV.text = user.mobileNumber
            Glide.with(this).load(user.imageUrl)
                .placeholder(R.drawable.ic_profile)
                .fallback(R.drawable.ic_profile)
                .into(profileIV)
        }
    }


    private fun validateData(): Boolean{
        // Each field is checked separately so both errors can show at once. With both inputs
        // empty, both views turn on and false is returned.
        var valid = true
        // isNullOrEmpty counts a name of only spaces as filled, and such a name is sent as typed.
        if(firstNameET.text.isNullOrEmpty()){
            valid = false
            firstNameErrorView.visibility = View.VISIBLE
        }
        if(lastNameET.text.isNullOrEmpty()){
            valid = false
            lastNameErrorView.visibility = View.VISIBLE
        }
        return valid
    }


    private fun updateName(){
        // A stored user supplies userName and email. Without one nothing is sent and no dialog
        // appears.
        val user = DBUserHandler().getUser()
        if(user != null){
            val progressDialog = ProgressDialog.loadingProgressDialog(this,getString(R.string.updatingName))
            progressDialog.show()
            val firstName = firstNameET.text.toString()
            val lastName = lastNameET.text.toString()
            val userName = user.userName
            val email = user.email
            // The photo sent is the stored image profileIV displays when submitting. While it shows
            // the ic_profile placeholder or fallback (not loaded, or no URL) none is sent, and the
            // stored photo stays.
            val photo = (profileIV.drawable as? BitmapDrawable)?.toBitmap()
            // Success shows the server response and closes the screen. failure and tokenExpired
            // show it too but leave the screen open for another try.
            ApiUserHandler().updateProfile(this,firstName,lastName,userName,email,photo,object : ApiListener<String>{
                override fun success(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateName,response)
                    finish()
                }

                override fun failure(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateName,response)
                }

                override fun tokenExpired(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateName,response)
                }

            })
        }
    }
}
