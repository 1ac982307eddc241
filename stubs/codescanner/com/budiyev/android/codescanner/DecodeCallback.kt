// Stand-in for the camera QR-scanner library com.budiyev.android.codescanner (served by no
// registry): only the members the app's QrScanner uses.
package com.budiyev.android.codescanner

import com.google.zxing.Result

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}
