/*
 * Small TextView helpers: one turns an HTML string into a styled Spanned, one turns on inter-word
 * justification, and one sets a typeface loaded from the app's assets.
 */
package com.obvevio.hiuphub_android.support.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spanned
import android.widget.TextView
import androidx.core.text.HtmlCompat

object TextUtils {

    fun convertText(text: String): Spanned {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun justifyText(textView: TextView) {
        // Justification exists only from API 26 (O), so on older devices this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD;
        }
    }

    fun setCustomFont(context: Context, textView: TextView, font: String) {
        textView.typeface = Typeface.createFromAsset(context.resources.assets, font)
    }


}
