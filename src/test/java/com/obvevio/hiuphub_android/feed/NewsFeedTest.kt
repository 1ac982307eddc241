/*
 * Drives the news feed on the signed-in dashboard against StubServer data and checks what the
 * list, its pictures and the local store show. The first test reads the first page and lays out a
 * five-picture post. It then makes the next-page request fail by removing the first organisation
 * from the server lists, and restores it. Last, it pulls to refresh after removing the first news
 * row. The second test makes a pulled refresh fail the same way and checks that the stored first
 * page remains.
 */
package com.obvevio.hiuphub_android.feed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.OliveNews

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

import stub.StubServer

class NewsFeedTest : AppTest() {

    /**
     * Reaches the OliveNews fragment through the dashboard's host fragment at R.id.fragment and
     * that host's primary navigation fragment; the cast fails if another screen is on show.
     */
    private fun feed(dashboard: Dashboard): OliveNews =
        dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!
            .childFragmentManager.primaryNavigationFragment as OliveNews

    @Test
    fun feedPagesAndRefreshes() {
        val dashboard: Dashboard = signIn()
        val list = dashboard.findViewById<RecyclerView>(R.id.oliveNewsRecyclerView)
        // Eleven items are the "header" entry at index 0 plus the ten news rows that the store is
        // later found to hold.
        waitUntil("the first page") { list.adapter!!.itemCount == 11 }
        val news = feed(dashboard).dataList
        assertEquals("header", news[0])
        assertEquals("Meet the training team", (news[1] as DBOliveNews).title)

        // The organisation's background shows behind the feed. A post with five pictures fills
        // its four tiles, each as big as its slot, the last under "+2 More".
        waitUntil("the background") { dashboard.findViewById<ImageView>(R.id.newsBackgroundIV).drawable != null }
        // Row 6 is the five-picture post; scrolling to it first lets the list bind it, so its view
        // holder exists.
        list.scrollToPosition(6)
        waitUntil("row 6") { list.findViewHolderForAdapterPosition(6) != null }
        val post = list.findViewHolderForAdapterPosition(6)!!.itemView
        // Three plain tiles and the bottom-right container make four slots. Of five pictures,
        // three show plainly, the fourth sits under the overlay with the fifth, so the label reads
        // "+2 More".
        for (id in listOf(R.id.layout0, R.id.layout1, R.id.layout2, R.id.bottomRightContainer)) {
            val slot = post.findViewById<ViewGroup>(id)
            waitUntil("the picture in its slot") {
                // A slot that is still zero-sized, whose first child does not fill its height, or
                // whose image has not loaded keeps the wait going.
                slot.height > 0 && slot.getChildAt(0).height == slot.height && slot.findViewById<ImageView>(R.id.image).drawable != null
            }
        }
        assertEquals(View.VISIBLE, post.findViewById<View>(R.id.moreItemOverlay).visibility)
        assertEquals("+2 More", post.findViewById<TextView>(R.id.moreMediaTV).text.toString())

        // A next page that fails is asked for again on the next scroll to the end.
        val organisation = StubServer.list("organisations").remove(0)
        list.scrollToPosition(10)
        waitUntil("the failure") { lastToast() == dashboard.getString(R.string.unableToRefreshNews) }
        StubServer.list("organisations").add(organisation)
        // Leaving the end and scrolling back to it is what asks again for the page that failed.
        list.scrollToPosition(0)
        waitUntil("the top") { list.findViewHolderForAdapterPosition(0) != null }
        list.scrollToPosition(10)
        // Thirteen is the eleven first-page items plus two rows from the second page.
        waitUntil("the second page") { list.adapter!!.itemCount == 13 }

        val refresh = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // With the first news row gone from the server, the reloaded page 1 no longer starts with
        // "Meet the training team". The count drops back to eleven and the store holds ten rows,
        // so second-page rows are not kept.
        StubServer.list("news").remove(0)
        pullToRefresh(refresh)
        waitUntil("page 1 again") { !refresh.isRefreshing }
        assertEquals(11, list.adapter!!.itemCount)
        assertEquals(10, DBOliveNewsHandler().getAllOliveNews().size)
        assertEquals("header", feed(dashboard).dataList[0])
        assertNotEquals("Meet the training team", (feed(dashboard).dataList[1] as DBOliveNews).title)
    }

    @Test
    fun failedFeedShowsTheCodesToast() {
        val dashboard: Dashboard = signIn()
        val refresh = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The sign-in load finishes first, so the later pull is a separate refresh.
        waitUntil("the first page") { !refresh.isRefreshing }
        StubServer.list("organisations").remove(0)
        pullToRefresh(refresh)
        waitUntil("the toast") { lastToast() == dashboard.getString(R.string.unableToRefreshNews) }
        // The failed refresh still stops the spinner.
        assertFalse(refresh.isRefreshing)
        // The refused refresh keeps the stored first page.
        assertEquals(10, DBOliveNewsHandler().getAllOliveNews().size)
    }
}
