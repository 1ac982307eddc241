/*
 * Tests the dashboard's navigation, drawer, log-out and push-token sending, each after signing in
 * through the base class. Navigation is checked through the NavController hosted in R.id.fragment.
 * Each drawer row must land on its destination with the right toolbar title and branding colour,
 * and the Wallet rows pass a navigateTo argument naming their section. Robolectric draws no
 * frames, so openDrawer() ends the slide itself, and settle() waits for a section's spinners to
 * stop so that late replies still find their view. One test runs with native graphics to check how
 * dark the blurred drawer background is.
 */
package com.obvevio.hiuphub_android.dashboard

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.views.auth.login.Login
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import stub.StubServer

class DashboardTest : AppTest() {

    private val branding = Color.parseColor("#1565C0")

    @Test
    fun drawerRowsBottomBarAndHomeOpenTheirSections() {
        val dashboard: Dashboard = signIn()
        val nav = Navigation.findNavController(dashboard, R.id.fragment)
        val title = dashboard.findViewById<TextView>(R.id.toolbarTitleTV)
        val toolbarParent = dashboard.findViewById<View>(R.id.toolbarParent)
        // Each triple is drawer row, expected destination and expected toolbar title. Five rows
        // share nav_wallet and differ only in the navigateTo argument.
        val rows = listOf(
            Triple(R.id.profileRootLayout, R.id.nav_profileAndSettings, R.string.profileAndSettings),
            Triple(R.id.mediaRootLayout, R.id.nav_video_list, R.string.media),
            Triple(R.id.learningRootLayout, R.id.nav_learning, R.string.learning),
            Triple(R.id.walletRootLayout, R.id.nav_wallet, R.string.wallet),
            Triple(R.id.certificateRootLayout, R.id.nav_wallet, R.string.wallet),
            Triple(R.id.documentRootLayout, R.id.nav_wallet, R.string.wallet),
            Triple(R.id.auditRootLayout, R.id.nav_wallet, R.string.wallet),
            Triple(R.id.lookUpRootLayout, R.id.nav_wallet, R.string.wallet),
            Triple(R.id.bundlesRootLayout, R.id.nav_bundles, R.string.bundles)
        )
        // Straight after sign-in the news shows and Learning, the bar's first tab, is checked: a tap
        // on it opens Learning; a tap on the tab of the section showing leaves it as it is.
        val learningTab = dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(R.id.nav_learning)
        // Waiting on the destination and then settling lets Learning's replies land before the
        // title is read.
        learningTab.performClick()
        waitUntil("learning") { nav.currentDestination?.id == R.id.nav_learning }
        settle(dashboard)
        assertEquals(dashboard.getString(R.string.learning), title.text.toString())
        // Keeps the back stack entry so that an identity check after the second tap shows no new
        // entry was pushed.
        val learning = nav.currentBackStackEntry
        learningTab.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(learning, nav.currentBackStackEntry)

        // Consumed in the order the nav_wallet rows appear in rows, so reordering one list without
        // the other breaks the test.
        val walletSections = listOf("Wallet", "Certificate", "Document", "Audit", "LookUp").iterator()
        val drawer = dashboard.findViewById<DrawerLayout>(R.id.drawer_layout)
        for ((row, destination, text) in rows) {
            // The drawer opens from the news: home, then the home icon again.
            dashboard.findViewById<View>(R.id.homeIV).performClick()
            // Each round goes home, waits for the news, opens the drawer, taps the row, waits for
            // the destination and settles before checking the toolbar.
            waitUntil("the news") { nav.currentDestination?.id == R.id.nav_oliveNews }
            openDrawer(dashboard)
            dashboard.findViewById<View>(row).performClick()
            waitUntil("the section") { nav.currentDestination?.id == destination }
            settle(dashboard)
            assertEquals(dashboard.getString(text), title.text.toString())
            assertEquals(View.VISIBLE, toolbarParent.visibility)
            // The cast expects the toolbar background to be a plain ColorDrawable.
            assertEquals(branding, (toolbarParent.background as ColorDrawable).color)
            if (destination == R.id.nav_wallet) {
                assertEquals(walletSections.next(), nav.currentBackStackEntry!!.arguments!!.getString("navigateTo"))
            }
        }
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        waitUntil("the news") { nav.currentDestination?.id == R.id.nav_oliveNews }
        openDrawer(dashboard)
        // The drawer's home row returns to the news, where the toolbar is hidden.
        dashboard.findViewById<View>(R.id.navHomeRootLayout).performClick()
        waitUntil("the news") { nav.currentDestination?.id == R.id.nav_oliveNews }
        assertEquals(View.GONE, toolbarParent.visibility)
    }

    /** The user lets a section load before leaving it: its replies need its view. */
    private fun settle(dashboard: Dashboard) {
        // Waits at least 2 s, and then until no SwipeRefreshLayout in the window is refreshing, up
        // to 30 s in all. The minimum gives requests time to start before the spinner check can
        // pass.
        val loaded = System.currentTimeMillis() + 2000
        waitUntil("the section's replies", 30000) {
            System.currentTimeMillis() > loaded && !refreshing(dashboard.window.decorView)
        }
    }

    /**
     * Walks the whole view tree and is true if any SwipeRefreshLayout in it is refreshing; other
     * views count as false.
     */
    private fun refreshing(view: View): Boolean = when (view) {
        is androidx.swiperefreshlayout.widget.SwipeRefreshLayout -> view.isRefreshing
        is android.view.ViewGroup -> (0 until view.childCount).any { refreshing(view.getChildAt(it)) }
        else -> false
    }

    /** The home icon on the news opens the drawer; Robolectric draws no frames, so the slide is ended here. */
    private fun openDrawer(dashboard: Dashboard) {
        val drawer = dashboard.findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawerList = dashboard.findViewById<View>(R.id.navigationListView)
        // Clearing the background first means the check below can only pass if the tap set a new
        // bitmap.
        drawerList.background = null
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Dashboard.openDrawer blurs the screen into the drawer's background before opening it.
        assertTrue(drawerList.background is android.graphics.drawable.BitmapDrawable)
        // Passing false opens the drawer fully at once, with no animation to run.
        drawer.openDrawer(Gravity.START, false)
    }

    /** Drawn for real: the drawer's white labels must stay readable on the blurred news behind. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawerLabelsStayReadableOverTheNews() {
        val dashboard: Dashboard = signIn()
        val feed = dashboard.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.oliveNewsRecyclerView)
        // Waits for more than one item and more than one laid-out row, so the blur is taken over
        // real news rather than an empty screen.
        waitUntil("the news") { feed.adapter!!.itemCount > 1 && feed.childCount > 1 }
        openDrawer(dashboard)
        val blur = (dashboard.findViewById<View>(R.id.navigationListView).background as android.graphics.drawable.BitmapDrawable).bitmap
        // getPixels fills one ARGB int per pixel, row by row, so every pixel of the blurred bitmap
        // is checked.
        val pixels = IntArray(blur.width * blur.height)
        blur.getPixels(pixels, 0, blur.width, 0, 0, blur.width, blur.height)
        // White text keeps a contrast of at least 4.5:1 on a background of luminance up to 0.18.
        assertTrue(pixels.all { Color.luminance(it) <= 0.18f })
    }

    @Test
    fun logOutFromTheDrawerAndByBroadcast() {
        val dashboard: Dashboard = signIn()
        // Back from another screen (paused, then resumed), the broadcast shows one dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard)
        val dialogs = ShadowDialog.getShownDialogs().size
        LocalBroadcastManager.getInstance(dashboard).sendBroadcast(android.content.Intent("1002"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The negative button dismisses the dialog without logging out, so the stored user
        // remains.
        assertTrue(DBUserHandler().getUser() != null)

        // The logout row asks first. The positive button clears the stored user, starts Login with
        // CLEAR_TOP and NEW_TASK, and finishes the dashboard.
        dashboard.findViewById<View>(R.id.logoutRootLayout).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(DBUserHandler().getUser())
        val login = shadowOf(dashboard).nextStartedActivity
        assertEquals(Login::class.java.name, login.component!!.className)
        assertEquals(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun pushTokenIsSentToTheServer() {
        // Puts a device token in the default shared preferences under USER_TOKEN before sign-in;
        // the app is expected to send it once signed in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("USER_TOKEN", "device-token-1").apply()
        signIn<Dashboard>()
        waitUntil("the stored token") {
            // Reads the list under the StubServer class lock, so the check does not run alongside
            // other code holding that lock.
            synchronized(StubServer::class.java) {
                StubServer.list("device_tokens").any { it.asJsonObject["device_token"].asString == "device-token-1" }
            }
        }
        val row = StubServer.find(StubServer.list("device_tokens"), "device_token", "device-token-1")
        // The stored row must tie the token to member 501.
        assertEquals(501, row!!["member_id"].asInt)
    }
}
