package com.obvevio.hiuphub_android.customViews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * An AppCompatTextView in the app's font: Inter, bold where the layout asks for bold.
 */
class CustomTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        val font = if (typeface?.isBold == true) "Inter-Bold.otf" else "Inter-Regular.otf"
        typeface = Typeface.createFromAsset(context.assets, font)
    }
}
