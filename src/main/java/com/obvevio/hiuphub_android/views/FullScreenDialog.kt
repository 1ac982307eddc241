/*
 * Shows one image in an alert dialog: the layout is inflated through the host activity's inflater,
 * Glide loads the "URL" argument into its ImageView, and the builder wraps that view.
 */
package com.obvevio.hiuphub_android.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R

class FullScreenDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        val dialogView = inflater?.inflate(R.layout.full_screen_dialog, null)
        // If there are no arguments or no "URL" key, url is null and is passed to Glide as is.
        val url = arguments?.getString("URL")
        context?.let { ctx ->
            dialogView?.findViewById<ImageView>(R.id.image)?.let { Glide.with(ctx).load(url).into(it) }
        }
        builder.setView(dialogView)
        return builder.create()
    }
}
