/*
 * Derives darker or lighter HSV variants of one packed color given at construction; each call
 * takes only the red, green and blue bytes, ignoring alpha, converts them to HSV and shifts the
 * value component by 0.2.
 */
package com.obvevio.hiuphub_android.support.helper.colorManager

import android.graphics.Color

class ColorGenerator {

    private val color: Int

    constructor(color: Int) {
        this.color = color
    }

    fun generateDarkColor(): FloatArray {
        val r: Int = color shr 16 and 0xFF
        val g: Int = color shr 8 and 0xFF
        val b: Int = color shr 0 and 0xFF

        val hsv = FloatArray(3)
        Color.RGBToHSV(r, g, b, hsv)

        // Value lies in 0..1, so 0.15 drops to -0.05 and is clamped to 0.
        hsv[2] -= 0.2f
        if (hsv[2] < 0) hsv[2] = 0f

        return hsv
    }

    fun generateLightColor(): FloatArray {
        val r: Int = color shr 16 and 0xFF
        val g: Int = color shr 8 and 0xFF
        val b: Int = color shr 0 and 0xFF

        val hsv = FloatArray(3)
        Color.RGBToHSV(r, g, b, hsv)

        hsv[2] += 0.2f
        if (hsv[2] > 255) hsv[2] = 255f

        return hsv
    }
}
