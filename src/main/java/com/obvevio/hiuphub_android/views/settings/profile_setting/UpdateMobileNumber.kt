/*
 * Lets the user change the mobile number, entered as a country code and a number, from profile
 * settings. onCreate tints the edit icons, shows the stored name, email and photo from
 * DBUserHandler, and connects cancel and submit to one shared listener. Submitting clears the
 * error view, checks that both inputs are filled, and sends them through
 * ApiUserHandler.updateMobileNumber. That is a separate call, not the full profile update the
 * email and name screens use. A progress dialog spans the request and is dismissed in each
 * callback.
 */
package com.obvevio.hiuphub_android.views.settings.profile_setting

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import kotlinx.android.synthetic.main.activity_update_mobile_number.*

class UpdateMobileNumber : AppCompatActivity() {


//    -----------------------Click Listener-------------------------//


    private val clickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            when(v!!.id){
                R.id.cancelTV ->{
                    finish()
                }
                R.id.submitLayout ->{
                    // The single error view is hidden before validation; validateData only makes
                    // it visible again and sets its text.
                    mobileErrorTV.visibility = View.GONE
                    if(validateData()){
                        updateMobileNumber()
                    }
                }

            }
        }
    }






//    -----------------------Activity Lifecycle Callbacks-------------------------//


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_mobile_number)

        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")
        nameEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        photoEditIV.setColorFilter(Color.parseColor(ColorManager.color))
        emailEditIV.setColorFilter(Color.parseColor(ColorManager.color))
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
        // The country code and number inputs are not pre-filled from the stored user; only the
        // read-only header views are set.
        if(user != null){
            nameTV.text = "${user.firstName} ${user.lastName}"
            emailTV.text = user.email
            Glide.with(this).load(user.imageUrl)
                .placeholder(R.drawable.ic_profile)
                .fallback(R.drawable.ic_profile)
                .into(profileIV)
        }
    }


    private fun updateMobileNumber(){
        // The stored user is only checked for presence, and none of its fields are sent. Without
        // one, nothing happens and no dialog is shown.
        val user = DBUserHandler().getUser()
        if(user != null){
            val progressDialog = ProgressDialog.loadingProgressDialog(this,getString(R.string.updatingMobileNumber))
            progressDialog.show()
            var countryCode = countryCodeET.text.toString()
            // The code is always sent with a leading plus: typing 91 sends +91, and +91 is sent
            // unchanged.
            if(!countryCode.startsWith("+")) countryCode = "+" +countryCode
            // The number is sent as typed, with no check on length or digits.
            val mobileNumber = mobileNumberET.text.toString()
            ApiUserHandler().updateMobileNumber(this,countryCode,mobileNumber,object : ApiListener<Any>{
                // The response body is ignored. Success always shows the fixed
                // mobileUpdatedSuccessfully text and closes the screen.
                override fun success(response: Any) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateMobileNumber,getString(R.string.mobileUpdatedSuccessfully))
                    finish()
                }

                // failure and tokenExpired keep the screen open and show the response, cast from
                // Any to String.
                override fun failure(response: Any) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateMobileNumber,response as String)
                }

                override fun tokenExpired(response: Any) {
                    progressDialog.dismiss()
                    Toast.showToast(this@UpdateMobileNumber,response as String)
                }

            })
        }
    }


    private fun validateData(): Boolean{
        // Both checks always run and share one error view. When both inputs are empty, the second
        // message, invalidMobileMsg, replaces enterCountrycode.
        var valid = true
        if(countryCodeET.text.isNullOrEmpty()){
            valid = false
            mobileErrorTV.visibility = View.VISIBLE
            mobileErrorTV.text = getString(R.string.enterCountrycode)
        }
        if(mobileNumberET.text.isNullOrEmpty()){
            valid = false
            mobileErrorTV.visibility = View.VISIBLE
            mobileErrorTV.text = getString(R.string.invalidMobileMsg)
        }
        return valid
    }
}
