/*
 * Tests the purchase screen and the checkout it opens. courses navigates to nav_upSkill, checks
 * the Course and Bundles tabs and waits for two licences on the Course tab. The first test reads
 * names and prices, goes to Learning and back, then taps a bundle's buy button. The second signs
 * in as another member, picks a month in the checkout's date dialog and pays twice, then reads the
 * resulting purchase on StubServer. Every read of the server's purchase list holds the lock on the
 * StubServer class.
 */
package com.obvevio.hiuphub_android.media

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.media.MediaTest.Companion.row
import com.obvevio.hiuphub_android.media.MediaTest.Companion.shown
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.purchase.CheckoutActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stub.StubServer

class PurchaseTest : AppTest() {

    /** Opens the purchase screen (nav_upSkill) and returns its Course tab list once loaded. */
    private fun courses(dashboard: Dashboard): RecyclerView {
        // navigate opens the purchase screen directly, not through the bottom bar.
        Navigation.findNavController(dashboard, R.id.fragment).navigate(R.id.nav_upSkill)
        val view = shown(dashboard).requireView()
        val tabs = view.findViewById<TabLayout>(R.id.purchaseTabLayout)
        assertEquals(listOf("Course", "Bundles"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The safe calls let the wait run before the Course tab's page has built its list.
        waitUntil("the licences") { view.findViewById<RecyclerView>(R.id.courseTabRecyclerView)?.adapter?.itemCount == 2 }
        return view.findViewById(R.id.courseTabRecyclerView)
    }

    @Test
    fun courseTabListsPurchasableLicencesAndBundlesTabIsNotAvailable() {
        val dashboard: Dashboard = signIn()
        val list = courses(dashboard)
        assertEquals("Fire Safety Awareness", row(list, 0).findViewById<TextView>(R.id.purchaseCourseNameTV).text.toString())
        // A price shows as the number followed by a dollar sign.
        assertEquals("25$", row(list, 0).findViewById<TextView>(R.id.priceTV).text.toString())
        assertEquals("Manual Handling", row(list, 1).findViewById<TextView>(R.id.purchaseCourseNameTV).text.toString())
        assertEquals("15$", row(list, 1).findViewById<TextView>(R.id.priceTV).text.toString())

        // Learning replaces the stored courses; back here, the rows show again before and after
        // the licences reload.
        Navigation.findNavController(dashboard, R.id.fragment).navigate(R.id.nav_learning)
        waitUntil("learning's courses") { repliesLanded() }
        dashboard.onBackPressed()
        // Returning reloads the licences; the row then still reads the licence name, not one of
        // Learning's courses.
        waitUntil("the licences again") { repliesLanded() }
        val again = shown(dashboard).requireView().findViewById<RecyclerView>(R.id.courseTabRecyclerView)
        assertEquals("Fire Safety Awareness", row(again, 0).findViewById<TextView>(R.id.purchaseCourseNameTV).text.toString())

        val view = shown(dashboard).requireView()
        view.findViewById<TabLayout>(R.id.purchaseTabLayout).getTabAt(1)!!.select()
        // The pager builds the second page's view on demand, so the wait covers both the page
        // switch and its list existing.
        waitUntil("the bundles tab") { view.findViewById<ViewPager>(R.id.purchaseViewPager).currentItem == 1 && view.findViewById<RecyclerView>(R.id.bundlesTabRecyclerView) != null }
        val bundles = view.findViewById<RecyclerView>(R.id.bundlesTabRecyclerView)
        assertEquals(5, bundles.adapter!!.itemCount)
        row(bundles, 0).findViewById<View>(R.id.purchaseBundleBtn).performClick()
        // Buying a bundle only shows the noDesignOrApi toast.
        assertEquals(dashboard.getString(R.string.noDesignOrApi), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkoutPostsTheMembershipWhichStaysUnpaid() {
        // Signs in as the member whose id, 503, the purchase record must carry.
        val dashboard: Dashboard = signIn("alex.morgan@example.com", "Morgan#2024")
        row(courses(dashboard), 1).findViewById<View>(R.id.purchaseCourseBtn).performClick()
        val checkout: CheckoutActivity = next(dashboard)
        checkout.findViewById<View>(R.id.selectDateTV).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so month 4 is the fifth month and the toast shows month 5.
        picker.updateDate(2028, 4, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the month chosen") { lastToast() == "Month: 5/2028" }

        checkout.findViewById<View>(R.id.payNowBtn).performClick()
        val purchases = StubServer.list("membership_purchases")
        // Each read holds the StubServer class lock, so it does not overlap a change made under
        // that same lock.
        waitUntil("the purchase") { synchronized(StubServer::class.java) { purchases.size() == 1 } }
        // A second pay adds no record; it raises the same purchase's attempts to 2.
        checkout.findViewById<View>(R.id.payNowBtn).performClick()
        waitUntil("the second post") { synchronized(StubServer::class.java) { purchases[0].asJsonObject["attempts"].asInt == 2 } }
        synchronized(StubServer::class.java) {
            assertEquals(1, purchases.size())
            val purchase = purchases[0].asJsonObject
            assertEquals(503, purchase["member_id"].asInt)
            // The plan is stored as "3 months", with status unpaid and the membership left
            // inactive, so checkout stays open.
            assertEquals("3 months", purchase["membership_duration"].asString)
            assertEquals("unpaid", purchase["status"].asString)
            assertFalse(StubServer.memberById(503)["membership_active"].asBoolean)
        }
        assertFalse(checkout.isFinishing)

        checkout.findViewById<View>(R.id.backIV).performClick()
        assertTrue(checkout.isFinishing)
    }
}
