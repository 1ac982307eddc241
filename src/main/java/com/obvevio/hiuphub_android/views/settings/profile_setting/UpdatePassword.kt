/*
 * Lets the signed-in user set a new password. The screen shows the stored email and mobile number,
 * checks the two password fields, sends the new password through ApiUserHandler and, once the
 * server accepts it, forces a fresh login. onCreate tints the icons, fills the read-only fields
 * and wires the cancel and submit clicks. Submit runs validateData and calls updatePassword only
 * if that returns true. Server failures and expired tokens both end in a toast, and the user stays
 * on this screen to retry.
 */
package com.obvevio.hiuphub_android.views.settings.profile_setting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomEditText
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.views.auth.login.Login

class UpdatePassword : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        // The status bar uses a fixed grey, while the edit icons below take the theme colour held
        // in ColorManager.color.
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")

        findViewById<ImageView>(R.id.emailEditIV).setColorFilter(Color.parseColor(ColorManager.color))
        findViewById<ImageView>(R.id.mobileEditIV).setColorFilter(Color.parseColor(ColorManager.color))
        findViewById<ImageView>(R.id.changePasswordIV).setColorFilter(Color.parseColor(ColorManager.color))

        loadData()
        initListener()

    }

    private fun initListener() {
        findViewById<CustomTextView>(R.id.cancelTV).setOnClickListener(clickListener)
        findViewById<LinearLayout>(R.id.submitLayout).setOnClickListener(clickListener)
    }


    private fun loadData() {
        // When the local database returns no user, nothing is written and both text views keep the
        // text the layout gives them.
        DBUserHandler().getUser()?.let {
            findViewById<CustomTextView>(R.id.emailTV).text = it.email
            findViewById<CustomTextView>(R.id.mobileTV).text = it.mobileNumber
        }
    }
    /**
     * One listener serves both buttons and dispatches on the view id; any other id does nothing.
     */
    private val clickListener = View.OnClickListener {view ->
        when (view.id) {
            R.id.cancelTV -> this.finish()
            R.id.submitLayout -> {
                // Clears the error from an earlier attempt; validateData shows it again if the
                // field is still empty.
                findViewById<CustomTextView>(R.id.passwordErrorTV).visibility = View.GONE

                if (validateData()) {
                    // Only the new-password field is sent; the confirmation field exists only for
                    // the match check.
                    val newPassword = findViewById<CustomEditText>(R.id.newPasswordET).text.toString()
                    updatePassword(newPassword)
                }
            }
        }
    }

    private fun updatePassword(password: String) {
        // The progress dialog is dismissed in each of the three callbacks, so it closes whichever
        // way the request ends.
        val dialog = ProgressDialog.loadingProgressDialog(this, getString(R.string.updatingPassword))
        dialog.show()
        ApiUserHandler().changePassword(this,password, object : ApiListener<String> {
            override fun success(response: String) {
                dialog.dismiss()
                showAlertDialog()
            }

            override fun failure(response: String) {
                dialog.dismiss()
                Toast.showToast(this@UpdatePassword, response)
            }

            // An expired token is handled like any other failure: the message is shown and no
            // login redirect happens.
            override fun tokenExpired(response: String) {
                dialog.dismiss()
                Toast.showToast(this@UpdatePassword, response)
            }

        })
    }


    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Please login again with your new Password")
        // Because the dialog is not cancelable, the user can leave it only through the OK button,
        // which leads to the login screen.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
            val intent = Intent(this, Login::class.java)
            // If a Login activity is already in the task, CLEAR_TOP removes the activities above
            // it; finish() then closes this screen so back navigation does not return to it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Runs all three checks without stopping early, so every field error is shown at once, and
     * returns true only when none failed. For example, new "abc" and confirm "" first set the
     * empty-confirm message, then the mismatch check overwrites that text with the no-match
     * message. When both fields are empty the strings are equal, so only the two empty messages
     * appear.
     */
    private fun validateData(): Boolean {
        var valid = true

        if (findViewById<CustomEditText>(R.id.newPasswordET).text.toString().isEmpty()) {
            findViewById<CustomTextView>(R.id.passwordErrorTV).text = getString(R.string.passwordCannotBeEmpty)
            findViewById<CustomTextView>(R.id.passwordErrorTV).visibility = View.VISIBLE
            valid = false
        } else {
            findViewById<CustomTextView>(R.id.passwordErrorTV).visibility = View.GONE
        }

        if (findViewById<CustomEditText>(R.id.confirmPasswordET).text.toString().isEmpty()) {
            findViewById<CustomTextView>(R.id.confirmPasswordErrorTV).text =  getString(R.string.Please_enter_confirm_password)
            findViewById<CustomTextView>(R.id.confirmPasswordErrorTV).visibility = View.VISIBLE
            valid = false
        }else {
            findViewById<CustomTextView>(R.id.confirmPasswordErrorTV).visibility = View.GONE
        }

        // This check runs even when a field is empty; the no-match text replaces any empty-confirm
        // text set just above.
        if (findViewById<CustomEditText>(R.id.newPasswordET).text.toString() !=
            findViewById<CustomEditText>(R.id.confirmPasswordET).text.toString()) {
            findViewById<CustomTextView>(R.id.confirmPasswordErrorTV).text =  getString(R.string.sorry_password_doesn_t_match)
            findViewById<CustomTextView>(R.id.confirmPasswordErrorTV).visibility = View.VISIBLE
            valid = false
        }

        return valid
    }
}
