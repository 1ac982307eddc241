/*
 * Runs a camera barcode scanner that reads one code and returns it to the calling screen as an
 * integer result. onCreate tints the status bar and toolbar, builds the CodeScanner on the
 * layout's scanner view and wires the back button. onResume starts the camera preview and onPause
 * releases it, so the scanner has to be built in onCreate before the first onResume. On a decode,
 * the callback moves to the UI thread and parses the text. It then finishes with result code 2 and
 * a memberId extra, or shows a toast and finishes if parsing fails.
 */
package com.obvevio.hiuphub_android.views.qrScanner

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager

class QrScanner : AppCompatActivity() {

    /**
     * Assigned in configureQrScanner during onCreate and used by onResume and onPause, so it must
     * exist before either of those runs.
     */
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        StatusBarManager.setStatusBarColorDark(window)

        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.color))
        configureQrScanner()
        initListener()
    }

    private fun initListener(){
        findViewById<ImageView>(R.id.backIV).setOnClickListener(clickListener)
    }

    private val clickListener = View.OnClickListener {
        when(it.id) {
            R.id.backIV -> finish()
        }
    }

    private fun configureQrScanner() {
        val scannerView = findViewById<CodeScannerView>(R.id.scannerView)
        codeScanner = CodeScanner(this, scannerView)
        codeScanner.apply {
            camera = CodeScanner.CAMERA_BACK
            formats = CodeScanner.ALL_FORMATS
            autoFocusMode = AutoFocusMode.SAFE
            // SINGLE mode stops the preview after the first successful decode.
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
            // The scanned code is expected to hold a numeric member id
            decodeCallback = DecodeCallback {
                runOnUiThread {
                    val intent = Intent()
                    try {
                        Log.e("QR scanner", "data: ${it.text}")
                        // parseInt throws NumberFormatException for text such as "12a" or
                        // "3000000000" (beyond Int range), and that sends control to the catch
                        // below.
                        intent.putExtra("memberId", Integer.parseInt(it.text))
                        // The caller reads result code 2 to find the parsed number under the
                        // memberId extra.
                        setResult(2, intent)
                        finish()
                    }catch(e:Exception){
                        Toast.showToast(this@QrScanner, "Invalid or corrupt Qr code.")
                        finish()
                    }
                }
            }
            // A camera error only shows a toast, and the activity stays open.
            errorCallback = ErrorCallback {
                runOnUiThread {
                    Toast.showToast(this@QrScanner, "Camera initialization error: ${it.message}")
                }
            }
        }

        // Tapping the scanner view restarts the preview, for example after an error or after
        // single mode has stopped it.
        findViewById<CodeScannerView>(R.id.scannerView).setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        // Resources are freed before super.onPause, and onResume restarts the preview when the
        // screen comes back.
        codeScanner.releaseResources()
        super.onPause()
    }

}
