/*
 * Exercises the video list, the video categories and the local MediaPlayer screen under
 * Robolectric, with StubServer supplying the lists. The list tests open a screen through the
 * bottom bar or the NavController and read rows through row. They change server rows, then pull to
 * refresh or scroll to the end so the app asks again. The player tests register fake media with
 * ShadowMediaPlayer before the screen starts and raise surfaceCreated by hand. They move time by
 * idling the main looper, and read the private "mediaPlayer" field by reflection. The companion's
 * helpers are shared with the other media tests.
 */
package com.obvevio.hiuphub_android.media

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.media.VideoPlayer
import com.obvevio.hiuphub_android.views.mediaPlayer.MediaPlayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import stub.StubServer

import java.io.File
import java.io.IOException
import java.time.Duration

class MediaTest : AppTest() {

    @Test
    fun videosFromTheBottomBarNewestFirstRefreshAndPlay() {
        val dashboard: Dashboard = signIn()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_video_list
        val view = shown(dashboard).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        waitUntil("the videos") { !refresh.isRefreshing && list.adapter!!.itemCount == 3 }
        // Three videos, newest first.
        assertEquals(listOf("2024-09-12 14:00:00", "2024-06-20 10:30:00", "2024-03-01 09:00:00"), dates(list))

        // A newer video added on the server should come first after the pull; its two renditions
        // decide which URL the player gets.
        StubServer.list("videos").add(JsonParser.parseString("""{"id": 405, "organisation_id": 7, "name": "New starters",
            "thumbnail_url": "", "renditions": [{"url": "http://localhost/a.mp4"}, {"url": "http://localhost/b.mp4"}],
            "created_at": "2025-01-02 08:00:00", "updated_at": "2025-01-02 08:00:00", "published_at": "2025-01-02 08:00:00"}""").asJsonObject)
        pullToRefresh(refresh)
        waitUntil("the new video") { !refresh.isRefreshing && list.adapter!!.itemCount == 4 }
        assertEquals("2025-01-02 08:00:00", dates(list)[0])

        row(list, 0).performClick()
        val player = shadowOf(dashboard).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, player.component!!.className)
        // The newest video has renditions a.mp4 then b.mp4; the player is started with the second,
        // b.mp4.
        assertEquals("http://localhost/b.mp4", player.getStringExtra("videoUrl"))
    }

    @Test
    fun videoCategoriesOpenTheVideoList() {
        val dashboard: Dashboard = signIn()
        // The controller of the NavHost at R.id.fragment; navigate opens the categories screen
        // directly rather than through the bottom bar.
        val nav = Navigation.findNavController(dashboard, R.id.fragment)
        nav.navigate(R.id.nav_videos)
        val list = shown(dashboard).requireView().findViewById<RecyclerView>(R.id.videosRecyclerView)
        waitUntil("the categories") { list.adapter!!.itemCount == 2 }
        assertEquals("Safety briefings", row(list, 0).findViewById<TextView>(R.id.titleTV).text.toString())
        assertEquals("Equipment how-tos", row(list, 1).findViewById<TextView>(R.id.titleTV).text.toString())

        // The whole first page is on screen, so the list has asked for page 2: a pull shows page 1 afresh.
        StubServer.find(StubServer.list("video_categories"), "id", 41)!!.addProperty("name", "Fire safety briefings")
        val refresh = shown(dashboard).requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(refresh)
        // Waiting for the renamed title shows that the pull reloaded page 1 instead of adding to
        // the page 2 already asked for.
        waitUntil("page 1 afresh") {
            !refresh.isRefreshing && row(list, 0).findViewById<TextView>(R.id.titleTV).text.toString() == "Fire safety briefings"
        }

        row(list, 1).performClick()
        // Tapping a category moves the NavController to videoList.
        waitUntil("the video list") { nav.currentDestination?.id == R.id.videoList }
    }

    @Test
    fun aNextPageThatFailsComesOnTheNextTry() {
        // 150 more videos and categories: each list has a second page.
        for (section in listOf("videos", "video_categories")) {
            val rows = StubServer.list(section)
            // Each copy is a deep copy of the first row with its own id, 9000 to 9149, so no two
            // rows share an id and no copy shares objects with another.
            for (i in 0 until 150) rows.add(rows[0].asJsonObject.deepCopy().apply { addProperty("id", 9000 + i) })
        }
        val dashboard: Dashboard = signIn()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_video_list
        val videos = shown(dashboard).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 150 items; the three original videos bring the full list to 153.
        waitUntil("the videos") { repliesLanded() && videos.adapter!!.itemCount == 150 }
        // offline at the end of the list, then back online: the end shows again
        offline { scrollTo(videos, 149) }
        scrollTo(videos, 0)
        scrollTo(videos, 149)
        // 153 is page 1's 150 plus the 3 rows left for page 2.
        waitUntil("the second page of videos") { videos.adapter!!.itemCount == 153 }

        val nav = Navigation.findNavController(dashboard, R.id.fragment)
        nav.navigate(R.id.nav_videos)
        val categories = shown(dashboard).requireView().findViewById<RecyclerView>(R.id.videosRecyclerView)
        // Categories start from 2 rows, so 152 in all: 150 on page 1 and 2 on page 2.
        waitUntil("the categories") { repliesLanded() && categories.adapter!!.itemCount == 150 }
        offline {
            scrollTo(categories, 149)
            // The failed page shows noInternetConnectionMsg while still offline.
            assertEquals(dashboard.getString(R.string.noInternetConnectionMsg), lastToast())
        }
        scrollTo(categories, 0)
        scrollTo(categories, 149)
        waitUntil("the second page of categories") { categories.adapter!!.itemCount == 152 }

        // The user leaves the categories before a refresh fails (the password was changed elsewhere).
        StubServer.find(StubServer.list("members"), "id", 501)!!.addProperty("password", "Changed#2025")
        // With the password changed, this refresh is refused; back is pressed before its reply
        // arrives.
        pullToRefresh(shown(dashboard).requireView().findViewById(R.id.swipeRefreshLayout))
        dashboard.onBackPressed()
        // Runs the back navigation now, so the categories screen is gone before the refusal comes
        // in.
        dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!.childFragmentManager.executePendingTransactions()
        waitUntil("the refresh reply") { repliesLanded() }
        // The late failure must not move navigation away from the video list the user went back
        // to.
        assertEquals(R.id.nav_video_list, nav.currentDestination?.id)
    }

    @Test
    fun localMediaFilePlaysPausesAndSeeks() {
        val path = File(Environment.getExternalStorageDirectory(), "Hiup_hub/media/clip.mp4").absolutePath
        val app = RuntimeEnvironment.getApplication()
        // MediaInfo(65000, 0) declares a 65000 ms clip, so the total reads 1:05 and the seek bar's
        // max is 65000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(path)), ShadowMediaPlayer.MediaInfo(65000, 0))
        val screen: MediaPlayer = start(Intent(app, MediaPlayer::class.java).putExtra("path", path))
        // The host creates the surface; the player is built then.
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Loops over a copy of the callbacks, so a callback that changes the holder's list does
        // not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertEquals("1:05", screen.findViewById<TextView>(R.id.totalTimeTV).text.toString())
        val seekBar = screen.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(65000, seekBar.max)

        val play = screen.findViewById<ImageView>(R.id.playIV)
        play.performClick()
        assertEquals(R.drawable.pause_grey, shadowOf(play.drawable).createdFromResId)
        // The cast names android.media.MediaPlayer because the screen class is also called
        // MediaPlayer.
        val player = MediaPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(screen) as android.media.MediaPlayer
        assertTrue(player.isPlaying)
        // 2100 ms of looper time moves playback past two seconds, so the elapsed label reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals("0:02", screen.findViewById<TextView>(R.id.passedTimeTV).text.toString())

        // Calls the listener as a user drag would (fromUser true) to jump to 30000 ms; 1100 ms
        // later the label reads 0:31.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30000, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals("0:31", screen.findViewById<TextView>(R.id.passedTimeTV).text.toString())

        // A second tap on the same view pauses and swaps the icon back to play.
        play.performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.play_grey, shadowOf(play.drawable).createdFromResId)
    }

    @Test
    fun seekBeforePlayThenPlayToTheEndAndAgain() {
        // Calls in a state the player does not allow fail, as they do on a device.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        val path = File(Environment.getExternalStorageDirectory(), "Hiup_hub/media/short.mp4").absolutePath
        val app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(path)), ShadowMediaPlayer.MediaInfo(5000, 0))
        val screen: MediaPlayer = start(Intent(app, MediaPlayer::class.java).putExtra("path", path))
        // The player the screen holds before any surface exists.
        val first = player(screen)
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // the player built for the surface takes the place of the first, which is freed
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)

        val seekBar = screen.findViewById<SeekBar>(R.id.seekBar)
        // Seeking to 2000 ms before play must not make a call the player's state forbids.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 2000, true)
        val play = screen.findViewById<ImageView>(R.id.playIV)
        play.performClick()
        // Read again after the tap, since the field can now hold a different player.
        val played = player(screen)
        assertTrue(played.isPlaying)
        // 5100 ms passes the 5000 ms clip's end; the finished player is released (END) and the
        // icon returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).state)
        assertEquals(R.drawable.play_grey, shadowOf(play.drawable).createdFromResId)
        play.performClick()
        // A released player cannot play again, so playing after the end needs a new player in the
        // field.
        assertTrue(player(screen).isPlaying)
    }

    @Test
    fun emptyOrUnplayableMediaShowsTheToastAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        // An empty path fails at start with the cannotPlayThisVideo toast, and the screen
        // finishes.
        val screen: MediaPlayer = start(Intent(app, MediaPlayer::class.java).putExtra("path", ""))
        assertEquals(app.getString(R.string.cannotPlayThisVideo), lastToast())
        assertTrue(screen.isFinishing)

        val path = File(Environment.getExternalStorageDirectory(), "Hiup_hub/media/unsupported.mp4").absolutePath
        // addException makes setting this data source throw IOException, as an unreadable file
        // would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse(path)), IOException("unsupported format"))
        val unplayable: MediaPlayer = start(Intent(app, MediaPlayer::class.java).putExtra("path", path))
        val holder = shadowOf(unplayable.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The count covers both screens: one toast for the empty path and one for the unplayable
        // file.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(unplayable.isFinishing)
    }

    /**
     * Reads the field on each call, so it returns whichever player the screen holds at that
     * moment.
     */
    private fun player(screen: MediaPlayer) =
        MediaPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(screen) as android.media.MediaPlayer

    /**
     * Reads the date of each row from 0 up to the adapter's count; row lays out a tall list, so
     * every row is bound.
     */
    private fun dates(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.videoDateTV).text.toString() }

    companion object {
        /** The fragment the dashboard shows now. */
        fun shown(dashboard: Dashboard): Fragment {
            // Idling the main looper first lets pending navigation and fragment transactions run,
            // so the returned fragment is the one just opened.
            shadowOf(Looper.getMainLooper()).idle()
            return dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!.childFragmentManager.primaryNavigationFragment!!
        }

        /** The row at position, laid out as on screen. */
        fun row(list: RecyclerView, position: Int): View {
            // An exact 1080 × 20000 measure and layout binds every row of these short lists at
            // once. A row below that height has no holder, and the !! throws.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }

        /** The user scrolls the list until the row at position shows. */
        fun scrollTo(list: RecyclerView, position: Int) {
            // Unlike row, a screen-like height of 2000 binds only rows near position, as a user's
            // scroll would, so reaching the last row asks for the next page.
            list.scrollToPosition(position)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 2000)
        }
    }
}
