package com.obvevio.hiuphub_android.customViews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

/**
 * An AppCompatButton in the app's font: Inter, bold where the layout asks for bold.
 */
class CustomButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        val font = if (typeface?.isBold == true) "Inter-Bold.otf" else "Inter-Regular.otf"
        typeface = Typeface.createFromAsset(context.assets, font)
    }
}
