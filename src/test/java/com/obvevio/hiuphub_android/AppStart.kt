package com.obvevio.hiuphub_android

import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The app's start (not one of the tests): the stand-in server runs, the app starts as Android
 * starts it, and what the sign-in screen shows is saved as target/app-start.png.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        val activity = launch()
        waitUntil("the first screen") { true }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("user.dir"), "target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.name} is showing; its screen is saved in $png")
    }
}
