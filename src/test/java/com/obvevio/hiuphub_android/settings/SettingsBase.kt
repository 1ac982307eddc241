package com.obvevio.hiuphub_android.settings

import android.view.View

import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import stub.StubServer

/** Ways into Profile & Settings, shared by this area's tests. */
abstract class SettingsBase : AppTest() {

    fun destination(dashboard: Dashboard) =
        Navigation.findNavController(dashboard, R.id.fragment).currentDestination?.id

    /** Signs in and opens Profile & Settings from the bottom bar. */
    fun openSettings(): Dashboard {
        val dashboard: Dashboard = signIn()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_profileAndSettings
        waitUntil("settings") { destination(dashboard) == R.id.nav_profileAndSettings }
        return dashboard
    }

    /** Home, then the feed header's profile card: a new Settings, reading the stored member. */
    fun reopenFromFeed(dashboard: Dashboard) {
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        var header: RecyclerView.ViewHolder? = null
        waitUntil("the feed's header") {
            header = dashboard.findViewById<RecyclerView>(R.id.oliveNewsRecyclerView)?.findViewHolderForAdapterPosition(0)
            header != null
        }
        header!!.itemView.findViewById<View>(R.id.profileCardView).performClick()
        waitUntil("settings") { destination(dashboard) == R.id.nav_profileAndSettings }
    }

    fun member() = StubServer.memberById(501)!!
}
