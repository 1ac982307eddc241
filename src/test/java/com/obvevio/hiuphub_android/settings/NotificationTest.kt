/*
 * Tests of the notifications screen against StubServer. The first checks that the first page is
 * drawn newest first and kept in the local notification table. It then checks that a pull to
 * refresh replaces that page, without extending it, after a newer notification is added on the
 * server. The second makes the server refuse the member's requests and leaves the screen before
 * that refusal lands. It then returns to find the error toast with nothing stored, and pulls with
 * no stored user to check that the spinner still stops.
 */
package com.obvevio.hiuphub_android.settings

import android.widget.TextView

import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonObject
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBNotificationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Test

import stub.StubServer

class NotificationTest : SettingsBase() {

    /** Signs in and opens the notifications destination (the code names no way in). */
    private fun openNotifications(): Dashboard {
        val dashboard: Dashboard = signIn()
        Navigation.findNavController(dashboard, R.id.fragment).navigate(R.id.nav_notification)
        // After navigate, this waits on the controller's current destination, so the caller gets
        // the dashboard only once the notifications screen is in place.
        waitUntil("notifications") { destination(dashboard) == R.id.nav_notification }
        return dashboard
    }

    /**
     * The !! throws if the row at position has no view holder yet, so callers first wait for that
     * row to be bound.
     */
    private fun row(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun notificationsAreStoredShownAndRefreshed() {
        val dashboard = openNotifications()
        val list = dashboard.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        val refresh = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The member has six; the app asks for page 0 of five, newest first.
        waitUntil("the notifications") {
            // All three must hold: five rows, the spinner stopped and row 0 bound, so the reads of
            // row 0 below find a holder.
            list.adapter!!.itemCount == 5 && !refresh.isRefreshing && list.findViewHolderForAdapterPosition(0) != null
        }
        assertEquals(5, DBNotificationHandler().getAllNotifications().size)
        assertEquals("Your Fire Safety Awareness certificate is ready to download.", row(list, 0, R.id.notificationMessageTV))
        // sent_at, which the server sends with seconds, is shown as an abbreviated month, a
        // two-digit day, the year and the time to the minute; the check after the refresh follows
        // the same form.
        assertEquals("Feb 12, 2025 09:15", row(list, 0, R.id.notificationTimeTV))

        val added = JsonObject()
        added.addProperty("id", 950)
        added.addProperty("member_id", 501)
        added.addProperty("message", "Your audit was reviewed.")
        added.addProperty("sent_at", "2025-03-01 17:40:00")
        StubServer.list("notifications").add(added)
        pullToRefresh(refresh)
        waitUntil("the refresh") { !refresh.isRefreshing }
        // The count stays at five because the refresh asks for page 0 again and replaces the rows,
        // so the new notification pushes an old one off.
        assertEquals(5, list.adapter!!.itemCount)
        // The first stored entry is the new id, so the table is rewritten in newest-first order as
        // well.
        assertEquals(950, DBNotificationHandler().getAllNotifications().first().notificationId)
        // This is waited for on its own, because the row count does not change and row 0 may be
        // rebound after the spinner stops.
        waitUntil("the new row") { row(list, 0, R.id.notificationMessageTV) == "Your audit was reviewed." }
        assertEquals("Mar 01, 2025 17:40", row(list, 0, R.id.notificationTimeTV))
    }

    @Test
    fun refusedRequestShowsTheCodesToast() {
        val dashboard: Dashboard = signIn()
        // After this change the server refuses the member's requests; the test expects that
        // refusal to appear as the unableToGetData toast.
        StubServer.memberById(501)!!.addProperty("password", "changed elsewhere")
        // Left at once: the refusal lands after the screen is gone, and the news stays.
        val screens = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!.childFragmentManager
        Navigation.findNavController(dashboard, R.id.fragment).navigate(R.id.nav_notification)
        // Running the pending transactions at once makes the screen open and close before the
        // refused reply lands.
        screens.executePendingTransactions()
        dashboard.onBackPressed()
        screens.executePendingTransactions()
        waitUntil("the refusal") { repliesLanded() }
        // The late refusal neither crashed the app nor moved it off the news destination.
        assertEquals(R.id.nav_oliveNews, destination(dashboard))

        Navigation.findNavController(dashboard, R.id.fragment).navigate(R.id.nav_notification)
        waitUntil("the toast") { lastToast() == dashboard.getString(R.string.unableToGetData) }
        // A refused request leaves the table empty.
        assertEquals(0, DBNotificationHandler().getAllNotifications().size)

        // With no stored user (signed out meanwhile) a pull still ends.
        DBUserHandler().deleteAllUsers()
        val refresh = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(refresh)
        // The wait passes only if the pull ends even though no user is stored.
        waitUntil("the refresh to end") { !refresh.isRefreshing }
    }
}
