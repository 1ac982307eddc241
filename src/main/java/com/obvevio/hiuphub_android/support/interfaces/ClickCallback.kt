package com.obvevio.hiuphub_android.support.interfaces

/**
 * Receives the clicked position and its payload.
 */
interface ClickCallback {
    fun onClick(position: Int, data: Any)
}
