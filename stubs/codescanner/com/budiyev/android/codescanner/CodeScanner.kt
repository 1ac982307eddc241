// Stand-in for the camera QR-scanner library com.budiyev.android.codescanner (served by no
// registry): only the members the app's QrScanner uses. Its camera is a stand-in too: each
// startPreview() reads one frame from the image file named by the system property
// "codescanner.frame", decodes it with zxing core on a worker thread (as the library decodes off
// the main thread), then calls decodeCallback, or errorCallback when there is no frame or no code.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File

class CodeScanner(private val context: Context, private val scannerView: CodeScannerView) {

    private val TAG = "CodeScanner"

    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    @Volatile
    private var previewActive = false

    fun startPreview() {
        previewActive = true
        Thread {
            try {
                val framePath = System.getProperty("codescanner.frame")
                    ?: throw IllegalStateException("no camera frame")
                if (!File(framePath).isFile) throw IllegalStateException("no camera frame")
                val bitmap = BitmapFactory.decodeFile(framePath)
                    ?: throw IllegalStateException("unreadable camera frame")
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)
                // NotFoundException when the frame holds no code
                val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
                if (previewActive) decodeCallback?.onDecoded(result)
            } catch (e: Exception) {
                Log.d(TAG, "no code: $e")
                if (previewActive) errorCallback?.onError(e)
            }
        }.start()
    }

    fun releaseResources() {
        previewActive = false
    }

    companion object {
        const val CAMERA_BACK = -1
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
