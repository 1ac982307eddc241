/*
 * An image view that clips its drawing to a rounded rectangle inset five pixels from each edge.
 * Every constructor calls init, so the path and rect exist before onDraw uses them with !!.
 */
package com.obvevio.hiuphub_android.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CircleImage : AppCompatImageView {
    private fun init() {
        path = Path()
        rect = RectF()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs, defStyle
    ) {
        init()
    }

    private var path : Path? = null

    private var rect : RectF? = null

    override fun onDraw(canvas: Canvas) {
        // Sets left, top, right and bottom in turn. A 200x100 view gives the rect (5, 5, 195, 95).
        rect!![5F, 5F, measuredWidth - 5.toFloat()] = measuredHeight - 5.toFloat()
        // Rebuild the clip for the current bounds instead of stacking shapes on every draw
        path!!.reset()
        // With a square view of 400 pixels or less, the 200-pixel radius covers each whole side,
        // so the clip becomes a circle.
        path!!.addRoundRect(rect!!, 200f, 200f, Path.Direction.CW)
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }
}
