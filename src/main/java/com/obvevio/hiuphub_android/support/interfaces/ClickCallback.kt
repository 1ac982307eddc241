package com.obvevio.hiuphub_android.support.interfaces

/**
 * Receives the clicked position and an optional payload that may be null.
 */
interface ClickCallback {
    fun onClick(position: Int, data: Any?)
}
