/*
 * A listener that is told whether a document operation succeeded.
 */
package com.obvevio.hiuphub_android.interfaces

interface DocumentCallback {
    fun callback(result: Boolean)
}
