/*
 * Both public overloads go to one load method, and they differ only in whether a placeholder is
 * set. The progress bar is shown before the request starts and hidden from the Glide listener
 * whether the load succeeds or fails.
 */
package com.obvevio.hiuphub_android.support.helper.ImageManager

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads an image (or a video's first frame) from a URL into an ImageView with Glide, showing the
 * progress bar, if there is one, until the load ends.
 */
class ImageLoader {

    fun loadImage(context: Context, url: String, imageView: ImageView, progressBar: ProgressBar?) {
        load(context, url, imageView, null, progressBar)
    }

    fun loadImage(context: Context, url: String, imageView: ImageView, placeholder: Int, progressBar: ProgressBar?) {
        load(context, url, imageView, placeholder, progressBar)
    }

    private fun load(context: Context, url: String, imageView: ImageView, placeholder: Int?, progressBar: ProgressBar?) {
        progressBar?.visibility = View.VISIBLE
        var request = Glide.with(context).load(url)
        // The same drawable serves as the placeholder while loading and as the fallback for a null
        // model.
        if (placeholder != null) request = request.placeholder(placeholder).fallback(placeholder)
        request.listener(object : RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                         dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progressBar?.visibility = View.GONE
                // Returning false lets Glide carry on and update the target itself. Returning true
                // would tell Glide the listener has handled the target, so the ImageView would not
                // be set.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                      isFirstResource: Boolean): Boolean {
                progressBar?.visibility = View.GONE
                // Failure also returns false, so Glide still applies its own failure handling to
                // the ImageView.
                return false
            }
        }).into(imageView)
    }
}
