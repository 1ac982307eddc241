/*
 * Small helpers: turning a server's 0/1 flag into a Boolean, and hiding the soft keyboard.
 */
package com.obvevio.hiuphub_android.support.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object CommonMethods {

    /** A 0/1 flag from the server as a Boolean. */
    fun parseBoolean(value: Int): Boolean = value == 1

    fun hideKeyboard(activity: Activity) {
        // With no focused view there is no window token to pass, so the method returns without
        // doing anything.
        val view = activity.currentFocus ?: return
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
