/*
 * A FrameLayout that clips all of its children to a rectangle with rounded corners. The corner
 * radius is fixed at 8dp. It is converted to pixels once, during construction. Each dispatchDraw
 * builds a new path the size of the canvas and clips to it. It then draws the children inside that
 * clip and restores the canvas afterwards.
 */
package com.obvevio.hiuphub_android.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout

class RoundedCornerImageLayout : FrameLayout {
    private var cornerRadius = 0f

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val displayMetrics = context.resources.displayMetrics
        // Converts dp to pixels using the screen density. At density 2.0, the 8dp radius becomes
        // 16 pixels.
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            CORNER_RADIUS,
            displayMetrics
        )

        // Draws this view through a software layer, so the path clipping in dispatchDraw is
        // applied on that layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The save count is restored after the children draw, so the rounded clip does not apply
        // to any later drawing on this canvas.
        val clipSave = canvas.save()
        val finalClipPath = Path()

        val canvasRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        finalClipPath.addRoundRect(canvasRect, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(finalClipPath, Region.Op.INTERSECT)
        canvas.clipPath(finalClipPath)

        // Children are drawn while the rounded clip is active, so their corners are cut off.
        super.dispatchDraw(canvas)
        canvas.restoreToCount(clipSave)
    }

    companion object {
        const val CORNER_RADIUS = 8f
    }
}
