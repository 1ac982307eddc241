/*
 * Builds a non-cancelable loading dialog that shows a message. Its window is transparent and sized
 * to six sevenths of the screen width. The dialog is returned without being shown, so the caller
 * shows it and later dismisses it.
 */
package com.obvevio.hiuphub_android.customViews.progressDialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvevio.hiuphub_android.R

class ProgressDialog {
    companion object{
        fun loadingProgressDialog( context: Context, message: String): Dialog {
            val progressDialog: Dialog = Dialog(context)
            val layout: View =
                LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            val runningText: TextView = layout.findViewById(R.id.textView)
            runningText.text = message
            progressDialog.setContentView(layout)
            // Back presses and outside touches cannot close it, so only the caller's dismiss
            // removes it.
            progressDialog.setCancelable(false)

            // A transparent window background lets the inflated layout's own shape show without
            // the default dialog frame.
            progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val displayMetrics = context.getResources().getDisplayMetrics()
            val deviceWidth = displayMetrics.widthPixels
            // Integer division: a 1080-pixel-wide screen gives 6480 / 7 = 925 pixels.
            progressDialog.window!!.setLayout(6 * deviceWidth / 7, ViewGroup.LayoutParams.WRAP_CONTENT)

            return progressDialog
        }
    }
}
