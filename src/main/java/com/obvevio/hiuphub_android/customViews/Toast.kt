/*
 * Shows a long-duration toast with a custom layout, placed near the bottom of the screen. The
 * message text is put into the layout's toastMessageTV view.
 */
package com.obvevio.hiuphub_android.customViews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager

object Toast {

    fun showToast(context: Context, message: String){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customToastLayout: View =inflater.inflate(R.layout.custom_toast, null)
        val messageTextView : TextView = customToastLayout.findViewById(R.id.toastMessageTV)
        messageTextView.text=message
        val toast = android.widget.Toast(context)
        // The toast sits at the bottom, raised 350 pixels from the bottom edge and centred
        // horizontally.
        toast.setGravity(Gravity.BOTTOM, 0, 350)
        toast.duration = android.widget.Toast.LENGTH_LONG
        toast.view = customToastLayout
        toast.show()
    }

    /**
     * Parses the colour string from ColorManager and tints the layout's background. The background
     * must be a GradientDrawable, or the cast throws; an unparseable colour string makes
     * parseColor throw.
     */
    private fun setBackgroundColor(customToastLayout : View){
        val color = Color.parseColor(ColorManager.getColor())
        val shapeDrawable = customToastLayout.background as GradientDrawable
        shapeDrawable.setColor(color)
    }
}
