// Stand-in for the camera QR-scanner library com.budiyev.android.codescanner (served by no
// registry): the view the camera preview would be drawn in; here a plain, empty FrameLayout.
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CodeScannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
