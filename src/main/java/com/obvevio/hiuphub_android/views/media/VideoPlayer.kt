/*
 * Full-screen activity that plays the URL passed in the "videoUrl" extra in a VideoView with media
 * controls. A missing or empty extra shows a toast and closes the activity. A progress bar stays
 * visible from the start of loading until the player first reports a video size.
 */
package com.obvevio.hiuphub_android.views.media

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast

class VideoPlayer : AppCompatActivity() {
    /**
     * Log tag used for this activity's messages.
     */
    val TAG = "VideoPlayerWebActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // Hides the status bar while the video plays.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Log.e(TAG,"onCreate")
        if(intent.hasExtra("videoUrl")){
            val videoURLString = intent.getStringExtra("videoUrl")
            if(videoURLString != null && videoURLString.isNotEmpty()) {
                findViewById<ProgressBar>(R.id.progressBar).visibility =  View.VISIBLE
                val videoUri = Uri.parse(videoURLString)
                findViewById<VideoView>(R.id.videoView).setVideoURI(videoUri)
                // Places the video surface above the window so other views do not cover it.
                findViewById<VideoView>(R.id.videoView).setZOrderOnTop(true)
                findViewById<VideoView>(R.id.videoView).setMediaController(MediaController(this).apply { setAnchorView(findViewById<VideoView>(R.id.videoView)) })
                // This start can come before preparation; the prepared listener calls start again
                // once the player is ready.
                findViewById<VideoView>(R.id.videoView).start()
                findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                    it.start()
                    // Hide the progress bar once the video has a size, i.e. frames are rendering
                    it.setOnVideoSizeChangedListener{ mediaPlayer, width, height ->
                        Log.e(TAG, "Changed")
                        // A size-change report means the video is being decoded, so the progress
                        // bar is hidden; each later size change also calls start again.
                        findViewById<ProgressBar>(R.id.progressBar).visibility =  View.GONE
                        mediaPlayer.start()
                    }
                }
            }else{
               showCannotPlayWarning()
            }
        }else{
           showCannotPlayWarning()
        }
    }

    private fun showCannotPlayWarning() {
        Toast.showToast(
            this,
            getString(R.string.cannotPlayThisVideo)
        )
        // Closes the activity after the toast, since there is nothing to play.
        finish()
    }
}
