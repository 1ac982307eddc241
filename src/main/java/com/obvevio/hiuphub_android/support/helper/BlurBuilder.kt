/*
 * Scales the bitmap to a fifth of each side and averages each pixel over the square of up to 9×9
 * neighbours around it, skipping any that fall outside the edges. Colour channels are then divided
 * by four while alpha is kept. The small result is set as the view's background, which stretches
 * it to the view's size.
 */
package com.obvevio.hiuphub_android.support.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View

/**
 * Blurs a screenshot (a box blur on a scaled-down copy), darkens it to a quarter so that white
 * text stays readable on it over any screen, and makes it the view's background.
 */
object BlurBuilder {

    private const val BITMAP_SCALE = 0.2f
    private const val BLUR_RADIUS = 4
    private const val DARKEN = 4

    fun blur(context: Context, image: Bitmap, view: View): Bitmap {
        // A 1080×1920 image becomes 216×384. max(1, …) keeps a tiny image from becoming zero
        // pixels wide.
        val width = Math.max(1, Math.round(image.width * BITMAP_SCALE))
        val height = Math.max(1, Math.round(image.height * BITMAP_SCALE))
        val small = Bitmap.createScaledBitmap(image, width, height, false)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        val blurred = IntArray(pixels.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                // Neighbours outside the bitmap are skipped, and n counts only the ones used: 81
                // in the interior and 25 at a corner. Edge pixels are averaged over fewer
                // neighbours, never padded.
                for (dy in -BLUR_RADIUS..BLUR_RADIUS) {
                    val yy = y + dy
                    if (yy < 0 || yy >= height) continue
                    for (dx in -BLUR_RADIUS..BLUR_RADIUS) {
                        val xx = x + dx
                        if (xx < 0 || xx >= width) continue
                        val p = pixels[yy * width + xx]
                        a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
                        n++
                    }
                }
                // Alpha is only averaged, while each colour average is divided by DARKEN, so a
                // white area with value 255 becomes 63.
                blurred[y * width + x] = (a / n shl 24) or (r / n / DARKEN shl 16) or (g / n / DARKEN shl 8) or (b / n / DARKEN)
            }
        }
        val output = Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888)
        view.background = BitmapDrawable(context.resources, output)
        return output
    }
}
