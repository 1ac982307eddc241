/*
 * Lets the user change the stored account email from the profile settings screen. onCreate tints
 * the edit icons with ColorManager.color, fills the header from the user record DBUserHandler
 * returns, and connects the cancel and submit views to one shared click listener. Submitting hides
 * the old error, checks that the email field is not empty, then sends a full profile update
 * through ApiUserHandler.updateProfile. In that update only the email comes from the form; the
 * names and user name are read again from the stored user. A progress dialog covers the request
 * and each of the three callbacks dismisses it.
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
import kotlinx.android.synthetic.main.activity_update_email.*

class UpdateEmail : AppCompatActivity() {


//    -----------------------Click Listener-------------------------//


    private val clickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            // Dispatches by view id; a view other than cancelTV or submitLayout falls through and
            // nothing happens.
            when(v!!.id){
                R.id.cancelTV ->{
                    finish()
                }
                R.id.submitLayout ->{
                    // The error is hidden before every validation, so a past failure does not stay
                    // visible once the field has been filled.
                    emailErrorTV.visibility = View.GONE
                    if(validateData()){
                        updateEmail()
                    }
                }

            }
        }
    }






//    -----------------------Activity Lifecycle Callbacks-------------------------//


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_email)

        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")
        // Color.parseColor throws IllegalArgumentException if ColorManager.color is not a valid
        // color string, and onCreate would then fail.
        nameEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        photoEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        mobileEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        changePasswordIV.setColorFilter(Color.parseColor(ColorManager.color))
        loadData()
        initListener()
    }




//    -------------------Private Methods------------------------//

    private fun initListener(){
        cancelTV.setOnClickListener(clickListener)
        submitLayout.setOnClickListener(clickListener)
    }


    private fun loadData(){
        val user = DBUserHandler().getUser()
        // With no stored user every view keeps its layout default, so the email input starts
        // empty.
        if(user != null){
            nameTV.text = "${user.firstName} ${user.lastName}"
            emailET.setText(user.email)
            mobileTV.text = user.mobileNumber
            Glide.with(this).load(user.imageUrl)
                .placeholder(R.drawable.ic_profile)
                .fallback(R.drawable.ic_profile)
                .into(profileIV)
        }
    }


    private fun updateEmail(){
        // The user is read again at submit time, not kept from loadData. Without a stored user the
        // method returns silently and no dialog is shown.
        val user = DBUserHandler().getUser()
        if(user != null){
            val progressDialog = ProgressDialog.loadingProgressDialog(this,getString(R.string.updatingEmail))
            progressDialog.show()
            val firstName = user.firstName
            val lastName = user.lastName
            val userName = user.userName
            val email = emailET.text.toString()
            // The photo is re-sent with every profile update, taken from what profileIV shows at
            // submit time; while that is the ic_profile placeholder or fallback (the stored image
            // has not loaded yet or has no URL) none is sent, and the stored photo stays.
            val photo = (profileIV.drawable as? BitmapDrawable)?.toBitmap()
            // updateProfile takes the whole profile, so the fields this screen does not edit are
            // passed with their stored values and the server receives them unchanged.
            ApiUserHandler().updateProfile(this,firstName,lastName,userName,email,photo,object : ApiListener<String>{
                // On success the server's message is shown and the screen closes. failure and
                // tokenExpired only show the message, so the screen stays open for another try.
                override fun success(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateEmail,response)
                    finish()
                }

                override fun failure(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateEmail,response)
                }

                override fun tokenExpired(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateEmail,response)
                }

            })
        }
    }


    private fun validateData(): Boolean{
        // Only emptiness is checked and the text is sent as typed, so a value like "abc" passes.
        if(emailET.text.isNullOrEmpty()){
            emailErrorTV.visibility = View.VISIBLE
            return false
        }
        return true
    }
}
