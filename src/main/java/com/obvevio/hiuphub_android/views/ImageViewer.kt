/*
 * Shows the image at the "url" intent extra full screen, loaded with Glide, or reveals a
 * no-preview label when the extra is missing or empty; the close card ends the activity.
 */
package com.obvevio.hiuphub_android.views

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager

class ImageViewer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // Sets a fixed grey status bar rather than the app theme color used by the other viewers.
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")

        if (intent != null) {
            val url = intent.getStringExtra("url")
            // An empty string is treated like a missing extra, so only a non-empty url reaches
            // Glide.
            if (!url.isNullOrEmpty()) {
                Glide.with(this).load(url).into(findViewById<ImageView>(R.id.imageView))
                findViewById<CustomTextView>(R.id.noPreviewAvailableTV).visibility = View.GONE
            } else
                findViewById<CustomTextView>(R.id.noPreviewAvailableTV).visibility = View.VISIBLE
        }

        findViewById<CardView>(R.id.closeBtn).setOnClickListener {
            finish()
        }
    }
}
