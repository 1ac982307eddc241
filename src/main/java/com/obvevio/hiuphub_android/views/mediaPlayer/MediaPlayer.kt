/*
 * Plays one video on a full-screen SurfaceView, with a play/pause button, a seek bar and labels
 * for elapsed and total time. The path comes from the launching intent. A player is built once the
 * surface exists, or right away after a download, and each build releases the previous player and
 * makes a new progress timer for that duration. A one-second CountDownTimer copies the player's
 * position to the seek bar and label, and a user seek restarts that timer for the time left. On
 * completion the player is released, and the next play click builds a new one from the stored
 * path.
 */
package com.obvevio.hiuphub_android.views.mediaPlayer

import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.interfaces.Callback
import com.obvevio.hiuphub_android.support.helper.FileDownloader
import com.obvevio.hiuphub_android.support.utils.DateUtils

import kotlinx.android.synthetic.main.activity_media_player.*

import java.io.File

class MediaPlayer : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {
    private val TAG = "MediaPlayer"
    //------------------------------------------------------------------------------
    //        Variable
    //------------------------------------------------------------------------------
    private var mediaPlayer: android.media.MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Path that configMediaPlayer always builds from. It takes no argument, so this field must be
     * set before each call.
     */
    private var filePath = ""
    /**
     * When set, configureSurfaceForMediaPlayer configures the player at once instead of waiting
     * for a surface callback, then clears the flag.
     */
    private var isDownloading = false
    /**
     * Re-created by configureTimer and syncTimer; it is only started through startTimer, or inside
     * syncTimer.
     */
    private var countDownTimer: CountDownTimer? = null
    // Whether the current player has been started; a pause before that is an error.
    private var isStarted = false
    //------------------------------------------------------------------------------
    //        Override Method
    //------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_player)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (intent != null) {
            filePath = intent.getStringExtra("path")
            if (filePath.isNotEmpty()) {
                // A bare placeholder player. configMediaPlayer releases it once the surface is
                // created.
                mediaPlayer = android.media.MediaPlayer()
                surfaceHolder = surfaceView.holder
                configureSurfaceForMediaPlayer(filePath)
                initializeListeners()
            } else {
                Toast.showToast(this, getString(R.string.cannotPlayThisVideo))
                finish()
            }
        }
    }
    override fun onDestroy() {
        cleanUpMediaPlayer()
        super.onDestroy()
    }
    override fun onPause() {
        super.onPause()
        // Only the player is paused here; the timer keeps ticking and re-reads the unchanged
        // position.
        if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
    }
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Timer ticks set progress from code; without this check every tick would seek the player
        // to where it already is. After completion there is no player to seek.
        if (fromUser && mediaPlayer != null) {
            // Progress is in milliseconds because seekBar.max is the duration; dragging to 30000
            // seeks to 30 s.
            mediaPlayer!!.seekTo(progress)
            syncTimer(progress)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }
    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
    //------------------------------------------------------------------------------
    //        Custom Method
    //------------------------------------------------------------------------------
    private fun initializeListeners(){
        playIV.setOnClickListener(clickListener)
        seekBar.setOnSeekBarChangeListener(this)
    }
    private fun handleMediaPlay(){
        // Toggles play and pause. Starting also starts the timer built by the last
        // configMediaPlayer or syncTimer.
        if(mediaPlayer!!.isPlaying){
            mediaPlayer!!.pause()
            playIV.setImageResource(R.drawable.play_grey)
        }
        else{
            if (!mediaPlayer!!.isPlaying){
                mediaPlayer!!.start()
                isStarted = true
                startTimer()
                playIV.setImageResource(R.drawable.pause_grey)
            }
        }
    }
    private fun loadVideo(url: String) {
        val file = File(Environment.getExternalStorageDirectory().toString() + File.separator + "Hiup_hub" + File.separator + "media")
        // A non-null listing means the media folder exists and can be read, which
        // checkIfVideoIsAlreadyDownloaded relies on for its !!.
        if (file.listFiles() != null) {
            val path = checkIfVideoIsAlreadyDownloaded(url)
            if (path != "" && path.isNotEmpty()) {
                configureSurfaceForMediaPlayer(path)
            } else {
                downloadVideo(url)
            }
        } else {
            downloadVideo(url)
        }
    }
    private fun checkIfVideoIsAlreadyDownloaded(videoUrl: String): String {
        val lastIndex = videoUrl.lastIndexOf('/')

        // The file name is the text after the last '/', so "videos/clip.mp4" gives "clip.mp4";
        // with no '/', lastIndex is -1 and the whole string is used.
        val fileName = videoUrl.substring(lastIndex + 1)
        val mediaFolder = File(Environment.getExternalStorageDirectory().toString() + File.separator + "Hiup_hub" + File.separator + "media")
        var localPath = ""
        val videoFiles = mediaFolder.listFiles()
        for (file in videoFiles!!) {
            if (file.name == fileName) {
                localPath = file.absolutePath
                break
            }
        }
        // Returns the empty string when no file in the folder has that name, which sends loadVideo
        // to downloadVideo.
        return localPath
    }
    private fun downloadVideo(url: String) {
        if (url.isNotEmpty()) {
            // Set before the download starts so the result is configured directly in the callback.
            isDownloading = true
            FileDownloader(this, url, "media", object : Callback<String> {
                override fun callback(data: String) {
                    // The downloader reports failure with the text "failed", in any letter case;
                    // any other value is treated as a local file path.
                    if (!data.equals("failed", ignoreCase = true)) {
                        val file = File(data)
                        if (file.exists()) {
                            configureSurfaceForMediaPlayer(data)
                        }
                        Toast.showToast(this@MediaPlayer, getString(R.string.fileDownloaded))
                    } else {
                        Log.e(TAG, "data: $data")
                    }
                }
            }).execute()
        } else {
            Log.e("Videos", "empty video url")
        }
    }
    private fun cleanUpMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // Stop, reset and release run in order. If any of them throws, the field is not
                // set to null.
                mediaPlayer!!.stop()
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "media player ex: " + e.message)
            }
        }
    }
    private fun configMediaPlayer(){
        val uri = Uri.parse(filePath)
        // Releases whatever player is held and replaces it with a newly created one for filePath,
        // which later play clicks also use. A file that cannot be prepared gives no player.
        mediaPlayer?.release()
        // create returns an already prepared player, so duration is valid on the next lines, or
        // null when the file cannot be opened.
        mediaPlayer = android.media.MediaPlayer.create(this, uri)
        isStarted = false
        if (mediaPlayer == null) {
            Toast.showToast(this, getString(R.string.cannotPlayThisVideo))
            finish()
            return
        }
        mediaPlayer!!.setDisplay(surfaceHolder)

        // The seek bar works in milliseconds, matching seekTo and currentPosition.
        seekBar.max = mediaPlayer!!.duration
        Log.e(TAG, "total time: ${mediaPlayer!!.duration}")
        totalTimeTV.text = DateUtils.milliSecondsToTimer(mediaPlayer!!.duration.toLong())
        mediaPlayer!!.setOnCompletionListener(object : android.media.MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: android.media.MediaPlayer?) {
                // Releasing leaves mediaPlayer null, so the next play click takes the rebuild
                // branch in clickListener.
                cleanUpMediaPlayer()
                passedTimeTV.text = "00:00"
                totalTimeTV.text = "00:00"
                seekBar.progress = 0
                countDownTimer!!.cancel()
                playIV.setImageResource(R.drawable.play_grey)
            }
        })
        // Must follow the player assignment, since the timer length is read from its duration.
        configureTimer()
        playIV.setImageResource(R.drawable.play_grey)
    }
    private fun startTimer() {
        countDownTimer?.start()
    }
    private fun configureTimer() {
        // Runs for the whole duration in one-second ticks. Each tick reads the player's own
        // position rather than millisUntilFinished, so pauses and seeks still show the true time.
        countDownTimer = object : CountDownTimer(mediaPlayer!!.duration.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // After completion the player is null, so a tick that is still pending does
                // nothing.
                if (mediaPlayer != null) {
                    passedTimeTV!!.text = DateUtils.milliSecondsToTimer(mediaPlayer!!
                            .currentPosition.toLong())
                    seekBar.progress = mediaPlayer!!.currentPosition
                }
            }
            override fun onFinish() {
            }
        }
    }
    // Restarts the progress timer for the time left after seeking
    private fun syncTimer(currentPositionInMilliSec: Int) {
        countDownTimer!!.cancel()
        // Sized to the time left, for example a duration of 90000 ms with a seek to 30000 ms gives
        // a 60000 ms timer.
        countDownTimer = object : CountDownTimer((mediaPlayer!!.duration - currentPositionInMilliSec).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (mediaPlayer != null) {
                    passedTimeTV!!.text = DateUtils.milliSecondsToTimer(mediaPlayer!!
                            .currentPosition.toLong())
                    seekBar.progress = mediaPlayer!!.currentPosition
                }
            }
            override fun onFinish() {
            }
        }
        countDownTimer!!.start()
        // A playing player keeps playing. One that was started and then paused is paused again.
        // One that was never started is left as it is, while the new timer runs.
        if (mediaPlayer!!.isPlaying) {
            mediaPlayer!!.start()
        } else if (isStarted) {
            mediaPlayer!!.pause()
        }
    }
    private fun configureSurfaceForMediaPlayer(path: String) {
        Log.e("MediaPlayer", "file path: $path")
        filePath = path
        // On the download path the player is configured immediately. Otherwise configuration waits
        // for surfaceCreated, because setDisplay needs the surface.
        if (isDownloading) {
            configMediaPlayer()
            isDownloading = false
        } else {
            surfaceHolder!!.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                    configMediaPlayer()
                }
                override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    Log.e("surface Changed", "surfacechanged")
                }
                override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                    Log.e("surface Destroyed", "Destroyed")
                }
            })
        }
    }
    //------------------------------------------------------------------------------
    //        onClick Listeners
    //------------------------------------------------------------------------------
    private val clickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            when(v!!.id){
                R.id.playIV -> {
                    if (mediaPlayer == null) {
                        // After completion the player is rebuilt from filePath and started at
                        // once. The safe call covers a failed rebuild, which also finishes the
                        // activity.
                        configMediaPlayer()
                        startTimer()
                        mediaPlayer?.start()
                        isStarted = true
                        playIV.setImageResource(R.drawable.pause_grey)
                    } else {
                        handleMediaPlay()
                    }

                }
            }
        }
    }
}
