package com.obvevio.hiuphub_android.interfaces

/**
 * Reports a single true or false outcome to the caller.
 */
interface DcoumentCallback {
    fun callback(result: Boolean)
}
