/*
 * Sets a view's visibility. INVISIBLE keeps the view's layout space, while GONE removes it from
 * layout.
 */
package com.obvevio.hiuphub_android.support.utils

import android.view.View

object ViewVisibility {
    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }

    fun invisible(view: View) {
        view.visibility = View.INVISIBLE

    }

    fun gone(view: View) {
        view.visibility = View.GONE
    }
}
