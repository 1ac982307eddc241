/*
 * Displays the media items of one olive news entry one at a time, with left and right arrows to
 * step through them and a play icon for video items. onCreate loads the item list from
 * DBOliveNewsImageHandler by news id and calls showMedia with the start position. After that,
 * showMedia and the click listener share currentPosition, and enableNavigationArrow reads it
 * together with totalMediaCount to hide the arrows at either end. A video item opens VideoPlayer
 * with its URL.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsImageHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNewsImage
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageLoader
import com.obvevio.hiuphub_android.support.utils.ViewVisibility
import com.obvevio.hiuphub_android.views.media.VideoPlayer

/*
This Activity shows the single and multiple images of an olive news
 */
class NewsMediaActivity : AppCompatActivity() {
    private val TAG = NewsMediaActivity::class.java.simpleName
    private lateinit var oliveNewsId: String
    /**
     * Refreshed from mediaItemList.size on every showMedia call.
     */
    private var totalMediaCount: Int = 0
    /**
     * Set only in onCreate when an intent is present; the later methods assume it is initialised.
     */
    private lateinit var mediaItemList: List<DBOliveNewsImage>
    private var currentPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_media)

        if (intent != null) {
            // When the list is non-empty, the start index must lie inside it, since showMedia
            // indexes the list without a bounds check.
            val position = intent.getIntExtra("position", 0)
            Log.e(TAG, position.toString())
            oliveNewsId = intent.getStringExtra("oliveNewsId")!!
            val dbOliveNewsImageHandler = DBOliveNewsImageHandler()
            mediaItemList = dbOliveNewsImageHandler.getMediaList(oliveNewsId)
            showMedia(position)
        }
        initListener()
    }

    /**
     * Loads the item at position into the image view whether it is an image or a video; for videos
     * it also shows the play icon that launches the player.
     */
    private fun showMedia(position: Int) {
        currentPosition = position
        totalMediaCount = mediaItemList.size

        // With an empty list nothing loads, but enableNavigationArrow still runs: count 0 and
        // position 0 give 0 >= -1 and 0 <= 0, so both arrows are hidden.
        if (!mediaItemList.isNullOrEmpty()) {
            val mediaUrl = mediaItemList.get(currentPosition).url
            Log.d(TAG, "url: " + mediaUrl)
            var imageLoader = ImageLoader()
            imageLoader.loadImage(
                this,
                mediaUrl,
                findViewById(R.id.newsImageIV),
                findViewById(R.id.progressBar)
            )

            if (mediaItemList.get(currentPosition).type.equals("video", true)) {
                ViewVisibility.visible(findViewById(R.id.videoPlayIV))
            } else {
                ViewVisibility.gone(findViewById(R.id.videoPlayIV))
            }
        }
        enableNavigationArrow()
    }


    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.closeBtn -> {
                finish()
            }
            R.id.videoPlayIV -> {
                playVideo(mediaItemList.get(currentPosition).url)
            }
            R.id.rightArrowIV -> {
                // The position moves before the bounds check, so a tap past the end leaves it one
                // beyond the last index. With three items, position 2 becomes 3, nothing loads,
                // and the arrow refresh keeps the right arrow hidden.
                currentPosition++
                if (currentPosition <= totalMediaCount - 1)
                    showMedia(currentPosition)
                else
                    Log.d(
                        TAG,
                        "Current position is greater than media count: " + totalMediaCount + "   : position: " + currentPosition
                    )

                enableNavigationArrow()
            }

            R.id.leftArrowIV -> {
                currentPosition--
                if (currentPosition >= 0)
                    showMedia(currentPosition)
                else
                    Log.d(TAG, "Current position is less than 0: position: " + currentPosition)

                enableNavigationArrow()
            }
        }
    }

    private fun playVideo(videoUrl: String) {
        var intent = Intent(this, VideoPlayer::class.java)
        intent.putExtra("videoUrl", videoUrl)
        startActivity(intent)
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.leftArrowIV).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.rightArrowIV).setOnClickListener(clickListener)

        findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.videoPlayIV).setOnClickListener(clickListener)
    }

    private fun enableNavigationArrow() {

        // With three items, position 2 hides and disables the right arrow, and position 0 does the
        // same to the left one; a single item hides both.
        if (currentPosition >= (totalMediaCount - 1)) {
            findViewById<ImageView>(R.id.rightArrowIV).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.rightArrowIV).isEnabled = false

        } else {
            findViewById<ImageView>(R.id.rightArrowIV).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.rightArrowIV).isEnabled = true
        }

        if (currentPosition <= 0) {
            findViewById<ImageView>(R.id.leftArrowIV).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.leftArrowIV).isEnabled = false

        } else {
            findViewById<ImageView>(R.id.leftArrowIV).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.leftArrowIV).isEnabled = true
        }
    }

}
