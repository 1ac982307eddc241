// Stand-in for the camera QR-scanner library com.budiyev.android.codescanner (served by no
// registry): only the members the app's QrScanner uses. The camera itself is a stand-in too, see
// CodeScanner.startPreview.
package com.budiyev.android.codescanner

enum class AutoFocusMode {
    SAFE,
    CONTINUOUS
}
