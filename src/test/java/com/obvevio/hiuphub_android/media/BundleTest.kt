/*
 * Tests the Bundles screen reached from the bottom bar and the BundleName screen it opens. It
 * borrows MediaTest's shown and row to reach the current fragment and laid-out rows. bundles
 * selects the tab, checks the toolbar title and waits for the two bundles, which the tests then
 * read, refresh or open. A third bundle is made to appear by adding member 501 to package 63 on
 * the server. The last test calls ApiBundleOrPackageHandler directly with a listener that records
 * which of its three callbacks run.
 */
package com.obvevio.hiuphub_android.media

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonPrimitive
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.media.MediaTest.Companion.row
import com.obvevio.hiuphub_android.media.MediaTest.Companion.shown
import com.obvevio.hiuphub_android.support.apiHandlers.ApiBundleOrPackageHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.obvevio.hiuphub_android.views.bundle.BundleName
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import stub.StubServer

class BundleTest : AppTest() {

    /** Signs in and opens Bundles from the bottom bar; returns its list once loaded. */
    private fun bundles(dashboard: Dashboard): RecyclerView {
        // Setting selectedItemId routes as a tap on the Bundles item would.
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_bundles
        val view = shown(dashboard).requireView()
        assertEquals(dashboard.getString(R.string.bundles), view.findViewById<TextView>(R.id.toolbarTitleTV).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.bundlesRecyclerView)
        // Both conditions are needed: the spinner can stop before the list fills, and two rows can
        // show while a refresh still runs.
        waitUntil("the bundles") { !view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing && list.adapter!!.itemCount == 2 }
        return list
    }

    /**
     * Reads a row's title through row, which fails if no row is bound at that position.
     */
    private fun title(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView>(R.id.titleTV).text.toString()

    @Test
    fun myBundlesNewestFirstRefreshAndOpenOne() {
        val dashboard: Dashboard = signIn()
        val list = bundles(dashboard)
        // Newest first: the later bundle sits above the earlier one.
        assertEquals("Heights and Rescue", title(list, 0))
        assertEquals("Site Safety Essentials", title(list, 1))
        assertEquals("May 10, 2024", row(list, 1).findViewById<TextView>(R.id.dateTV).text.toString())

        // Adding member 501 to package 63's member_ids gives the signed-in member a third bundle
        // on the next request.
        StubServer.find(StubServer.list("packages"), "id", 63)!!.getAsJsonArray("member_ids").add(JsonPrimitive(501))
        pullToRefresh(shown(dashboard).requireView().findViewById(R.id.swipeRefreshLayout))
        waitUntil("the third bundle") { list.adapter!!.itemCount == 3 }
        // The new bundle takes position 0, pushing the two earlier ones down; the row opened at
        // position 2 carries bundle id 61.
        assertEquals("Supervisor Pack", title(list, 0))

        row(list, 2).performClick()
        // Robolectric records started intents rather than launching them, so the intent and its
        // extras can be read here.
        val next = shadowOf(dashboard).nextStartedActivity
        assertEquals(BundleName::class.java.name, next.component!!.className)
        // The bundle travels as a Serializable extra under the key "dbBundle".
        assertEquals(61, (next.getSerializableExtra("dbBundle") as DBBundle).bundleId)
    }

    @Test
    fun bundleShowsItsCoursesAndMeanProgress() {
        val dashboard: Dashboard = signIn()
        row(bundles(dashboard), 1).performClick()
        val screen: BundleName = next(dashboard)
        assertEquals("Site Safety Essentials", screen.findViewById<TextView>(R.id.toolbarTitleTV).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.descriptionTV).text.startsWith("Everything a new starter needs"))
        val list = screen.findViewById<RecyclerView>(R.id.bundleNameRecyclerView)
        // Three course rows; rows 1 and 2 are checked below.
        waitUntil("the courses") { list.adapter!!.itemCount == 3 }
        val manual = row(list, 1)
        assertEquals("Manual Handling", manual.findViewById<TextView>(R.id.titleTV).text.toString())
        assertEquals("Time spent: 15 mins 0 seconds ", manual.findViewById<TextView>(R.id.timeSpentTV).text.toString())
        assertEquals("40%", manual.findViewById<TextView>(R.id.statusPercentTV).text.toString())
        assertEquals("100%", row(list, 2).findViewById<TextView>(R.id.statusPercentTV).text.toString())
        // The bar shows 47, the value the test name calls the bundle's mean progress.
        assertEquals(47, screen.findViewById<ProgressBar>(R.id.progressBar).progress)

        val more = screen.findViewById<TextView>(R.id.showMoreTV)
        // The first tap lifts the line limit to Int.MAX_VALUE and turns the label into Close; the
        // second tap brings back three lines and Read more.
        screen.findViewById<View>(R.id.showMoreRootLayout).performClick()
        assertEquals(screen.getString(R.string.close), more.text.toString())
        assertEquals(Int.MAX_VALUE, screen.findViewById<TextView>(R.id.descriptionTV).maxLines)
        screen.findViewById<View>(R.id.showMoreRootLayout).performClick()
        assertEquals(screen.getString(R.string.read_more), more.text.toString())
        assertEquals(3, screen.findViewById<TextView>(R.id.descriptionTV).maxLines)

        screen.findViewById<View>(R.id.backIV).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refusedBundlesAreReportedOnlyAsAFailure() {
        val dashboard: Dashboard = signIn()
        // The password was changed on another device: the stand-in refuses the request.
        StubServer.memberById(501)!!.addProperty("password", "changed elsewhere")
        // Each callback appends its name, so the list shows both which callbacks ran and how
        // often.
        val calls = mutableListOf<String>()
        ApiBundleOrPackageHandler().getMemberPackage(dashboard, object : ApiListener<Any> {
            override fun success(response: Any) { calls.add("success") }
            override fun failure(response: Any) { calls.add("failure") }
            override fun tokenExpired(response: Any) { calls.add("tokenExpired") }
        })
        waitUntil("the reply") { calls.isNotEmpty() && repliesLanded() }
        // The refused request must reach failure alone: not success and not tokenExpired.
        assertEquals(listOf("failure"), calls)
    }
}
