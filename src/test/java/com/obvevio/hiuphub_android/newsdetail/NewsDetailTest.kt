/*
 * Tests a news post reached from the signed-in dashboard's feed under Robolectric: opening it, its
 * media tiles and viewer, video playback, attachments, comments, replies, likes and a poll. Each
 * test signs in, takes a row from the feed list and checks both the UI and what reached
 * StubServer. StubServer's JSON lists are read through StubServer.list and find, and one test
 * edits them before sign-in. Likes are also checked in the local news table. The helpers scroll
 * rows into view and wait until the adapter count and the last holder are ready, because replies
 * arrive after clicks.
 */
package com.obvevio.hiuphub_android.newsdetail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.VideoView

import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsHandler
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.media.VideoPlayer
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.NewsAttachmentDetailView
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.NewsDetail
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.NewsMediaActivity
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter.CommentAdapter
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter.RepliesAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import stub.StubServer

/** Feed rows (0 is the header): 1 = news 1012 (media, comments), 2 = 1011 (no comments), 7 = 1006 (attachments), 9 = 1004 (poll). */
class NewsDetailTest : AppTest() {

    private fun feed(dashboard: Dashboard): RecyclerView {
        val list = dashboard.findViewById<RecyclerView>(R.id.oliveNewsRecyclerView)
        // At least 11 items must be present before any row is used, which covers every position
        // this class opens.
        waitUntil("the feed") { list.adapter!!.itemCount >= 11 }
        return list
    }

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView binds holders only for laid-out positions, so the row is scrolled to first
        // and then waited for.
        list.scrollToPosition(position)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun openPost(dashboard: Dashboard, position: Int): View {
        row(feed(dashboard), position).performClick()
        // The fragment in R.id.fragment hosts navigation; its primary navigation child is the
        // destination's fragment.
        val host = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!
        // as? keeps the check false while another destination, or a NewsDetail without a view yet,
        // is shown.
        waitUntil("the post") { (host.childFragmentManager.primaryNavigationFragment as? NewsDetail)?.view != null }
        // Also proves that the row click navigated to newsDetail.
        assertEquals(R.id.newsDetail, Navigation.findNavController(dashboard, R.id.fragment).currentDestination!!.id)
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    private fun comments(post: View, count: Int): RecyclerView {
        // Also waits for the last holder so callers can read position count-1 directly; count must
        // be at least 1, since position -1 never has a holder.
        val list = post.findViewById<RecyclerView>(R.id.commentRecyclerView)
        waitUntil("$count comments") { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(count - 1) != null }
        return list
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Finds an entry of the server's "news_comments" list by id, and !! throws if it is absent;
     * replies live in the same list, as comment(810) shows.
     */
    private fun comment(id: Int): JsonObject = StubServer.find(StubServer.list("news_comments"), "id", id)!!

    /**
     * The server's array of member ids that liked the entry, checked with contains against jane.
     */
    private fun likes(o: JsonObject) = o.getAsJsonArray("likes")

    /**
     * Gson's JsonPrimitive compares numbers by value, so this matches 501 in the likes and votes
     * arrays.
     */
    private val jane = JsonPrimitive(501)

    @Test
    fun likeAndUnlikeFromFeedAndDetail() {
        val dashboard: Dashboard = signIn()
        val news = StubServer.find(StubServer.list("news"), "news_id", "1012")!!
        val feedRow = row(feed(dashboard), 1)
        // Row 1 starts at 3 likes, the signed-in member's among them.
        assertEquals("3", text(feedRow, R.id.likeCountTV))
        feedRow.findViewById<View>(R.id.newsLikeIV).performClick()
        // The count drops at once, before the server answers; the server list and the local table
        // are then waited for separately.
        assertEquals("2", text(feedRow, R.id.likeCountTV))
        waitUntil("the unlike stored") { !likes(news).contains(jane) }
        waitUntil("the unlike saved") { !DBOliveNewsHandler().getNews("1012")!!.selfLike }

        val refresh = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // After the refresh, the unliked state has to come from the new feed, and both the table
        // and the row still show 2.
        pullToRefresh(refresh)
        waitUntil("the next feed") { !refresh.isRefreshing }
        assertFalse(DBOliveNewsHandler().getNews("1012")!!.selfLike)
        assertEquals("2", text(row(feed(dashboard), 1), R.id.likeCountTV))

        // Liking from the detail updates the same server entry and local row: the count returns to
        // 3 and selfLike is true.
        openPost(dashboard, 1).findViewById<View>(R.id.newsLikeIV).performClick()
        waitUntil("the like stored") { likes(news).contains(jane) }
        waitUntil("the like saved") { DBOliveNewsHandler().getNews("1012")!!.noOfLikes == 3 }
        assertTrue(DBOliveNewsHandler().getNews("1012")!!.selfLike)
    }

    @Test
    fun openPostShowsItAndCloses() {
        val dashboard: Dashboard = signIn()
        val post = openPost(dashboard, 1)
        assertEquals("Meet the training team", text(post, R.id.titleTV))
        assertTrue(text(post, R.id.descriptionTV).startsWith("Our trainers introduce themselves"))
        assertTrue(text(post, R.id.timeTV).isNotEmpty())
        // Contains "You" because the signed-in member already likes this post.
        assertTrue(text(post, R.id.likeReadableTV).contains("You"))
        assertEquals(View.VISIBLE, post.findViewById<View>(R.id.mediaContainer).visibility)
        // Each tile fills its slot: the pictures show, the video tile (layout1) its play icon. The
        // organisation's logo shows too.
        for (id in listOf(R.id.layout0, R.id.layout1, R.id.layout2)) {
            // Slots layout0 to layout2 each hold one tile, and each tile's height must match its
            // slot once laid out.
            val slot = post.findViewById<LinearLayout>(id)
            assertEquals(1, slot.childCount)
            waitUntil("the tile in its slot") { slot.height > 0 && slot.getChildAt(0).height == slot.height }
        }
        waitUntil("the pictures") {
            listOf(R.id.layout0, R.id.layout2, R.id.orgLogoIV).all { id ->
                post.findViewById<View>(id).let { (it.findViewById<ImageView>(R.id.image) ?: it as ImageView).drawable != null }
            }
        }
        // The video tile's second child is its play icon; createdFromResId shows which drawable it
        // was made from.
        val play = (post.findViewById<ViewGroup>(R.id.layout1).getChildAt(0) as ViewGroup).getChildAt(1) as ImageView
        assertEquals(R.drawable.play_grey, shadowOf(play.drawable).createdFromResId)
        // The fourth slot is hidden because the post has three media items, and no attachment rows
        // are added.
        assertEquals(View.GONE, post.findViewById<View>(R.id.layout3).visibility)
        assertEquals(0, post.findViewById<LinearLayout>(R.id.attachmentParent).childCount)

        // Closing returns to the feed destination.
        post.findViewById<View>(R.id.closeIV).performClick()
        waitUntil("the feed again") {
            Navigation.findNavController(dashboard, R.id.fragment).currentDestination!!.id == R.id.nav_oliveNews
        }
    }

    @Test
    fun mediaTileOpensViewerWithArrows() {
        val dashboard: Dashboard = signIn()
        openPost(dashboard, 1).findViewById<View>(R.id.layout1).performClick()
        val media: NewsMediaActivity = next(dashboard)
        // The viewer opens at the clicked tile's index, 1, for news 1012.
        assertEquals(1, media.intent.getIntExtra("position", -1))
        assertEquals("1012", media.intent.getStringExtra("oliveNewsId"))
        val left = media.findViewById<View>(R.id.leftArrowIV)
        val right = media.findViewById<View>(R.id.rightArrowIV)
        val play = media.findViewById<View>(R.id.videoPlayIV)
        // At index 1 of 3 both arrows show, and the play icon shows because this item is the
        // video.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(left.visibility, right.visibility, play.visibility))

        // 1 → 2, the last item: the right arrow hides, and the play icon goes because the item is
        // not a video.
        right.performClick()
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.GONE), listOf(left.visibility, right.visibility, play.visibility))
        // 2 → 1 → 0, the first item: the left arrow hides.
        left.performClick()
        left.performClick()
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.GONE), listOf(left.visibility, right.visibility, play.visibility))

        media.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(media.isFinishing)
    }

    @Test
    fun videoTilePlaysTheVideo() {
        val dashboard: Dashboard = signIn()
        openPost(dashboard, 1).findViewById<View>(R.id.layout1).performClick()
        val media: NewsMediaActivity = next(dashboard)
        // The play icon starts VideoPlayer from the viewer, so next is given the viewer instead of
        // the dashboard.
        media.findViewById<View>(R.id.videoPlayIV).performClick()
        val player: VideoPlayer = next(media)
        val news = StubServer.find(StubServer.list("news"), "news_id", "1012")!!
        // The player is handed the url of images[1] in the server's entry, the same index as the
        // tile.
        assertEquals(news.getAsJsonArray("images")[1].asJsonObject["url"].asString, shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)
        // With a url the player stays open, unlike in the next test.
        assertFalse(player.isFinishing)
    }

    @Test
    fun videoWithoutUrlShowsToastAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        // Started directly, without the feed; with the "videoUrl" extra empty, the player shows
        // cannotPlayThisVideo and finishes.
        val player: VideoPlayer = start(Intent(app, VideoPlayer::class.java).putExtra("videoUrl", ""))
        assertEquals(app.getString(R.string.cannotPlayThisVideo), lastToast())
        assertTrue(player.isFinishing)
    }

    @Test
    fun attachmentsOpenThePdfOrTheImageView() {
        val dashboard: Dashboard = signIn()
        // Row 7 is news 1006, whose post shows two attachment rows.
        val rows = openPost(dashboard, 7).findViewById<LinearLayout>(R.id.attachmentParent)
        assertEquals(2, rows.childCount)

        // The first row's viewAttachmentTV opens the PDF, and the second row's downloadIV opens
        // the image view below.
        rows.getChildAt(0).findViewById<View>(R.id.viewAttachmentTV).performClick()
        val pdf: NewsAttachmentDetailView = next(dashboard)
        assertTrue(pdf.intent.getStringExtra("attachmentUrl")!!.endsWith("1006-timetable.pdf"))
        assertEquals(View.VISIBLE, pdf.findViewById<PDFView>(R.id.pdfView).visibility)
        // The download reaches PDFView.fromFile(...).load(); its native renderer does not run here
        // and reports so.
        waitUntil("the PDF handed to the renderer") { ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" } }
        // The downloaded file is cached as exactly one .pdf file, and its content begins with the
        // PDF header.
        val file = pdf.cacheDir.listFiles()!!.single { it.name.endsWith(".pdf") }
        assertTrue(file.readText().startsWith("%PDF"))

        rows.getChildAt(1).findViewById<View>(R.id.downloadIV).performClick()
        val image: NewsAttachmentDetailView = next(dashboard)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.imageView).visibility)
        // For an image attachment the image view shows and the PDF view is hidden.
        assertEquals(View.GONE, image.findViewById<View>(R.id.pdfView).visibility)
    }

    @Test
    fun commentsPageWithLoadMore() {
        // Listed in time order: this one, updated at 12:40, comes after the one of 10:15.
        comment(807).addProperty("updated_at", "2025-02-10 12:40:00")
        val dashboard: Dashboard = signIn()
        val post = openPost(dashboard, 1)
        assertEquals(View.VISIBLE, post.findViewById<View>(R.id.commentRootLayout).visibility)
        // The first page shows 3 comments, and load more is visible because a fourth exists.
        val list = comments(post, 3)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Alex Morgan", text(first, R.id.nameTV))
        assertEquals("Who is running the first aid sessions this year?", text(first, R.id.commentTV))
        assertTrue(text(list.findViewHolderForAdapterPosition(1)!!.itemView, R.id.commentTV).startsWith("All trainer profiles"))
        val more = post.findViewById<View>(R.id.loadMoreCommentTV)
        assertEquals(View.VISIBLE, more.visibility)

        more.performClick()
        // The next page appends the fourth comment at the end, and load more turns INVISIBLE
        // because nothing remains.
        assertEquals("Nice to put faces to the names.", text(comments(post, 4).findViewHolderForAdapterPosition(3)!!.itemView, R.id.commentTV))
        assertEquals(View.INVISIBLE, more.visibility)
    }

    @Test
    fun commentsHiddenWherePostDisallowsThem() {
        val dashboard: Dashboard = signIn()
        // Row 2 is news 1011, which disallows comments: the list and the input are both hidden,
        // and no comment is loaded.
        val post = openPost(dashboard, 2)
        assertEquals(View.GONE, post.findViewById<View>(R.id.commentRootLayout).visibility)
        assertEquals(View.GONE, post.findViewById<View>(R.id.commentInputRootView).visibility)
        assertEquals(0, post.findViewById<RecyclerView>(R.id.commentRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun commentIsStoredAndShownAtTheEnd() {
        val dashboard: Dashboard = signIn()
        val post = openPost(dashboard, 1)
        // The first page is waited for first, so the new comment is appended after it instead of
        // being replaced by a page that lands later.
        comments(post, 3)
        post.findViewById<EditText>(R.id.postCommentET).setText("Count me in for forklift.")
        post.findViewById<View>(R.id.postCommentIV).performClick()
        val last = comments(post, 4).findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals("Count me in for forklift.", text(last, R.id.commentTV))
        assertEquals("Jane Walker", text(last, R.id.nameTV))
        // The new comment is the last server entry; media_news_client_id "12" links it to the
        // post, and a JSON null parent_comment_id marks it as top-level.
        val stored = StubServer.list("news_comments").last().asJsonObject
        assertEquals(listOf("501", "12", "Count me in for forklift."),
            listOf(stored["member_id"].asString, stored["media_news_client_id"].asString, stored["comment_description"].asString))
        assertTrue(stored["parent_comment_id"].isJsonNull)
    }

    @Test
    fun likeAndUnlikeAComment() {
        val dashboard: Dashboard = signIn()
        val list = comments(openPost(dashboard, 1), 3)
        // A lambda instead of a View, because redrawing can bind a different holder; each call
        // fetches the current one.
        val row = { list.findViewHolderForAdapterPosition(1)!!.itemView }
        assertEquals("2", text(row(), R.id.commentLikeCountTV))
        row().findViewById<View>(R.id.commentLikeIV).performClick()
        // The unlike shows at once, 2 → 1; the server entry and the adapter's selfLike are waited
        // for afterwards.
        assertEquals("1", text(row(), R.id.commentLikeCountTV))
        waitUntil("the unlike stored") { !likes(comment(807)).contains(jane) }
        waitUntil("the unlike saved") { !(list.adapter as CommentAdapter).commentList[1].selfLike }

        row().findViewById<View>(R.id.commentLikeIV).performClick()
        waitUntil("the like stored") { likes(comment(807)).contains(jane) }
        // Liking again must restore both selfLike and the count, 1 → 2.
        waitUntil("the row redrawn") { (list.adapter as CommentAdapter).commentList[1].selfLike && text(row(), R.id.commentLikeCountTV) == "2" }
    }

    private fun openReplies(dashboard: Dashboard, position: Int): View {
        // Opens post row 1, waits for its 3 comments, then toggles the replies of the comment at
        // position.
        val row = comments(openPost(dashboard, 1), 3).findViewHolderForAdapterPosition(position)!!.itemView
        row.findViewById<View>(R.id.replyParentLayout).performClick()
        // The toggle's label turns to hideReplies, and the reply input shows.
        assertEquals(dashboard.getString(R.string.hideReplies), text(row, R.id.replyTV))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.replyInputRootView).visibility)
        return row
    }

    private fun replies(row: View, count: Int): RecyclerView {
        val list = row.findViewById<RecyclerView>(R.id.repliesRecyclerView)
        // count 0 is allowed: the holder check is skipped because position -1 never has a holder,
        // so only an empty adapter is needed.
        waitUntil("$count replies") { list.adapter!!.itemCount == count && (count == 0 || list.findViewHolderForAdapterPosition(count - 1) != null) }
        return list
    }

    @Test
    fun repliesToggleAndLoadMore() {
        val dashboard: Dashboard = signIn()
        val row = openReplies(dashboard, 0)
        assertEquals("Priya runs them, with Tom on the Saturday dates.",
            text(replies(row, 3).findViewHolderForAdapterPosition(0)!!.itemView, R.id.repliesTV))
        val more = row.findViewById<View>(R.id.loadMoreReplyTV)
        waitUntil("load more replies") { more.visibility == View.VISIBLE }

        more.performClick()
        // The next page brings the fourth reply, and load more then goes GONE.
        assertEquals("Yes, booking opens next week.", text(replies(row, 4).findViewHolderForAdapterPosition(3)!!.itemView, R.id.repliesTV))
        assertEquals(View.GONE, more.visibility)

        // Closing empties the list, hides the input and labels the toggle with the reply count, 4.
        row.findViewById<View>(R.id.replyParentLayout).performClick()
        assertEquals("View 4 replies", text(row, R.id.replyTV))
        replies(row, 0)
        assertEquals(View.GONE, row.findViewById<View>(R.id.replyInputRootView).visibility)

        // Opened again, the replies start from the first page: each is listed once.
        row.findViewById<View>(R.id.replyParentLayout).performClick()
        replies(row, 3)
        waitUntil("load more replies") { more.visibility == View.VISIBLE }
        more.performClick()
        val list = replies(row, 4)
        val shown = (0 until 4).map { text(list.findViewHolderForAdapterPosition(it)!!.itemView, R.id.repliesTV) }
        // distinct equals the list only if no text appears twice, so a page added twice fails
        // here.
        assertEquals(shown.distinct(), shown)
    }

    @Test
    fun replyIsStoredAndShown() {
        val dashboard: Dashboard = signIn()
        // The comment at position 2 has no replies yet, so its toggle shows the plain reply label.
        val row = comments(openPost(dashboard, 1), 3).findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(dashboard.getString(R.string.reply), text(row, R.id.replyTV))
        row.findViewById<View>(R.id.replyParentLayout).performClick()
        // The user types once the replies have loaded: page 1 landing later would replace them.
        waitUntil("the replies loaded") { repliesLanded() }
        row.findViewById<EditText>(R.id.postReplyET).setText("Me too.")
        row.findViewById<View>(R.id.postReplyIV).performClick()
        // The reply shows as the only entry of the list.
        assertEquals("Me too.", text(replies(row, 1).findViewHolderForAdapterPosition(0)!!.itemView, R.id.repliesTV))
        val stored = StubServer.list("news_comments").last().asJsonObject
        // The stored reply carries parent_comment_id 808, the id of the comment at position 2 in
        // this data.
        assertEquals(listOf("501", "808", "Me too."),
            listOf(stored["member_id"].asString, stored["parent_comment_id"].asString, stored["comment_description"].asString))
    }

    @Test
    fun likeAndUnlikeAReply() {
        val dashboard: Dashboard = signIn()
        // Opens the first comment's replies and waits for 3.
        val list = replies(openReplies(dashboard, 0), 3)
        val reply = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        assertEquals("1", text(reply(), R.id.replyLikeCountTV))
        reply().findViewById<View>(R.id.replyLikeIV).performClick()
        // The unlike shows at once, 1 → 0; server entry 810 and the adapter's selfLike are waited
        // for afterwards.
        assertEquals("0", text(reply(), R.id.replyLikeCountTV))
        waitUntil("the unlike stored") { !likes(comment(810)).contains(jane) }
        waitUntil("the unlike saved") { !(list.adapter as RepliesAdapter).repliesList[0].selfLike }

        reply().findViewById<View>(R.id.replyLikeIV).performClick()
        waitUntil("the like stored") { likes(comment(810)).contains(jane) }
        // Liking again must restore both selfLike and the count, 0 → 1.
        waitUntil("the row redrawn") { (list.adapter as RepliesAdapter).repliesList[0].selfLike && text(reply(), R.id.replyLikeCountTV) == "1" }
    }

    @Test
    fun voteInAPollAndSeeResults() {
        val dashboard: Dashboard = signIn()
        val post = openPost(dashboard, 9)
        // The poll appears only after its data loads.
        waitUntil("the poll") { post.findViewById<View>(R.id.pollParentLayout).visibility == View.VISIBLE }
        assertEquals("Which day suits you best for the spring training day?", text(post, R.id.pollQuestionTV))

        post.findViewById<View>(R.id.resultBtn).performClick()
        val results = post.findViewById<LinearLayout>(R.id.resultLayout)
        assertEquals(View.VISIBLE, results.visibility)
        // Before voting, Tuesday has 1 of 2 votes: 1 / 2 = 50.0%.
        assertEquals(listOf("Tuesday", "50.0% (1/ 2)"), texts(results.getChildAt(0)))

        // The options are a RadioGroup, the first child of pollLayout; child 1 is chosen, and the
        // server stores it as option 312 of poll 31.
        val group = post.findViewById<LinearLayout>(R.id.pollLayout).getChildAt(0) as RadioGroup
        (group.getChildAt(1) as RadioButton).performClick()
        post.findViewById<View>(R.id.voteBtn).performClick()
        // voteLayout goes GONE once the vote is taken and the results replace the options.
        waitUntil("the results") { post.findViewById<View>(R.id.voteLayout).visibility == View.GONE }
        val option = StubServer.find(StubServer.find(StubServer.list("polls"), "id", 31)!!.getAsJsonArray("options"), "id", 312)!!
        assertTrue(option.getAsJsonArray("votes").contains(jane))
        val rows = post.findViewById<LinearLayout>(R.id.pollLayout)
        // pollLayout now holds 3 result rows, and Thursday has 1 of the 3 votes: 1 / 3 = 33.3%.
        assertEquals(3, rows.childCount)
        assertEquals(listOf("Thursday", "33.3% (1/ 3)"), texts(rows.getChildAt(1)))
    }
}
