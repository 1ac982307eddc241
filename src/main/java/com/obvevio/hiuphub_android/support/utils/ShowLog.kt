/*
 * Writes debug and error messages to the Android log under the one tag appTag, each prefixed with
 * the caller's tag. formattedLog pretty-prints any object as JSON with Gson.
 */
package com.obvevio.hiuphub_android.support.utils

import android.util.Log
import com.google.gson.GsonBuilder

class ShowLog {
    companion object {
        var appTag: String = "Hiup_hub"
            private set

        fun debugLog(tag: String, message: String) {
            Log.d(appTag, "$tag $message")
        }

        fun errorLog(tag: String, message: String) {
            Log.e(appTag, "$tag $message")

        }

        fun formattedLog(tag: String, `object`: Any) {
            Log.d(appTag, "$tag " + GsonBuilder().setPrettyPrinting().create().toJson(`object`))

        }
    }



}
