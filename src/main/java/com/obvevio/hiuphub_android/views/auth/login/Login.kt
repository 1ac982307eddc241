/*
 * Shows a fullscreen email and password sign-in screen whose sign-in button stays grey and
 * disabled until both fields hold text. Tapping the button validates the input, then logs the user
 * in and fetches organisation details. A single click listener dispatches by view id, and two text
 * watchers each combine their own new text with the other field's current text. The progress
 * dialog created in login is dismissed on every callback outcome. Only when both requests succeed
 * does it open Dashboard with intentFrom "login" and finish itself. A login failure shows the
 * response text in a Snackbar, while the other failures only close the dialog.
 */
package com.obvevio.hiuphub_android.views.auth.login

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOrganisationHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.views.auth.resetPassword.ResetPassword
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_login.*

class Login : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Both fields start empty, so the button starts disabled; only the text watchers ever
        // enable it.
        signInBtnParent.isEnabled = false
        initClickListeners()
    }


    private fun initClickListeners() {

        emailET.setOnClickListener(clickListener)
        passwordET.setOnClickListener(clickListener)
        signInBtnParent.setOnClickListener(clickListener)
        troubleSigningInTV.setOnClickListener(clickListener)

        emailET.addTextChangedListener(emailTextWatcher)
        passwordET.addTextChangedListener(passwordTextWatcher)
    }

    private val clickListener = object : View.OnClickListener{
        override fun onClick(v: View) {
            when(v.id){
                R.id.signInBtnParent -> {
                    // This is a second check on top of the button state; it shows a toast for the
                    // first empty field and blocks the request.
                    if (validateData()){
                        login(emailET.text.toString(), passwordET.text.toString())
                    }
                }

                R.id.troubleSigningInTV -> {
                   // ResetPassword opens on top, and Login stays in the back stack beneath it.
                   startActivity(Intent(this@Login, ResetPassword::class.java))
                }
            }
        }
    }

    // Sign-in is enabled only while both fields are non-empty
    private val emailTextWatcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The argument s holds only this field's text, so the password is read directly. With
            // "a" typed as email and "x" as password, the result is true and the button turns
            // black and enabled. Deleting the email back to "" gives false, so it turns grey and
            // disabled.
            when(s.length > 0 && !passwordET.text.isNullOrEmpty()){
                true -> {
                    configureView(signInBtnParent, "#000000")
                    signInBtnParent.isEnabled = true
                }
                false -> {
                    configureView(signInBtnParent, "#DEDEDE")
                    signInBtnParent.isEnabled = false
                }
            }
        }

    }

    private val passwordTextWatcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // This mirrors the email watcher with the roles swapped, so the button state is the
            // same whichever field changed last.
            when(s.length > 0 && !emailET.text.isNullOrEmpty()){
                true -> {
                    configureView(signInBtnParent, "#000000")
                    signInBtnParent.isEnabled = true
                }
                false -> {
                    configureView(signInBtnParent, "#DEDEDE")
                    signInBtnParent.isEnabled = false
                }
            }
        }
    }

    private fun validateData(): Boolean{
        return when {
            // Email is checked first, so if both fields are empty only the email message appears.
            TextUtils.isEmpty(emailET.text.toString())->{
                Toast.showToast(this, getString(R.string.emailOrPhoneCannotBeEmpty))
                false
            }
            TextUtils.isEmpty(passwordET.text.toString())->{
                Toast.showToast(this, getString(R.string.passwordCannotBeEmpty))
                false
            }
            else->{
                true
            }
        }
    }

    private fun login(email: String, password: String) {

      // The dialog is shown before the request and captured by every nested callback, so each
      // outcome can dismiss it.
      val loadingDialog = ProgressDialog.loadingProgressDialog(this, resources.getString(R.string.loggingIn))
       loadingDialog.show()

        ApiUserHandler().login(this, email, password, object : ApiListener<Any>{

            override fun success(response: Any) {
                // Organisation details are requested only after login succeeds, and navigation
                // waits for this second call too.
                ApiOrganisationHandler().getOrganisationDetail(this@Login, object : ApiListener<Any>{
                    override fun success(response: Any) {

                        loadingDialog.dismiss()
                        val intent = Intent(this@Login, Dashboard::class.java)
                        intent.putExtra("intentFrom", "login")
                        // finish() removes Login so pressing back from Dashboard does not return
                        // here. CLEAR_TOP clears any activities above an existing Dashboard in the
                        // task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }

                    // No message is shown on this path; the dialog closes and the user stays on
                    // the sign-in screen.
                    override fun failure(response: Any) {
                        loadingDialog.dismiss()
                    }

                    override fun tokenExpired(response: Any) {
                       loadingDialog.dismiss()
                    }
                })
            }

            override fun failure(response: Any) {
               loadingDialog.dismiss()
                // The listener's response object is shown as-is via toString().
                Snackbar.make(findViewById<RelativeLayout>(R.id.rootLayout), response.toString(), Snackbar.LENGTH_LONG).show()
            }
            override fun tokenExpired(response: Any) {
                loadingDialog.dismiss()
            }
        })
    }

    // Only LinearLayout views are recoloured, and their background must be a GradientDrawable or
    // the cast throws. colorCode must be a string Color.parseColor accepts, such as "#DEDEDE".
    private fun configureView(view: View, colorCode: String){
        when(view){
            is LinearLayout -> {
                val bg = view.background as GradientDrawable
                bg.setColor(Color.parseColor(colorCode))
            }
        }
    }

}
