/*
 * Paints a window's status bar and picks its icon contrast: the normal and dark styles use the
 * branding color from ColorManager, the light style uses white, and the custom styles take a
 * caller-supplied hex string. Icon contrast is changed only on API 23 and up; below that the dark
 * and light styles fall back to the normal style, which colors the bar only from API 21. Every
 * color passes through Color.parseColor, which throws on a malformed string.
 */
package com.obvevio.hiuphub_android.support.helper.colorManager

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window

@Suppress("DEPRECATION")
object StatusBarManager {

    fun setStatusBarColorNormal(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(ColorManager.getDarkColor())
        }
    }

    fun setStatusBarColorDark(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark icons for light background color
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The assignment above replaced all visibility flags, and the next step clears the
            // light-status-bar bit, so the icons end up light on the branding color.
            window.statusBarColor = Color.parseColor(ColorManager.getDarkColor())
            // revert back to default settings (White Text on Dark Status Bar)
            window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColorNormal(window)
        }
    }

    fun setStatusBarColorLight(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark icons for light background color
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.parseColor("#FFFFFF")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColorNormal(window)
        }
    }

    fun setStatusBarCustomColor(window: Window, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark icons for light background color
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.statusBarColor = Color.parseColor(color)
    }

    fun setStatusBarColorOliveNews(window: Window, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.parseColor(color)
            window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        window.statusBarColor = Color.parseColor(color)
    }
}
