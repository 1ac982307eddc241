/*
 * Hosts the app's main screen after login. One NavController drives a navigation drawer, a bottom
 * navigation bar and the action bar, and a destination listener restyles the toolbar and status
 * bar for each screen. Drawer rows and the home icon navigate by destination id. Several rows
 * share the wallet destination and tell it which section to show through a "navigateTo" argument.
 * onCreate must set the content view and find the NavController first, because every later step
 * reads navController or views from that layout. Logout, started from the drawer or a local
 * broadcast, deletes stored users and restarts at Login.
 */
package com.obvevio.hiuphub_android.views.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiTokenUpdateHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.BlurBuilder
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.States
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.views.auth.login.Login
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

/**
 * onClick serves every drawer row registered in initListener except the home row and home icon,
 * which have their own lambdas.
 */
class Dashboard : BaseActivity(), BottomNavigationView.OnNavigationItemReselectedListener,
    View.OnClickListener {

    /**
     * Assigned in onCreate; as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navController: NavController
    /**
     * Built in configureNavigationController and read again by onSupportNavigateUp, so both agree
     * on which destinations are top-level.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var toolbar: Toolbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // R.id.fragment must host a NavController in activity_dashboard, otherwise
        // findNavController throws.
        navController = Navigation.findNavController(this, R.id.fragment)
        // The drawer and the bottom bar share one controller, so both check the item that matches
        // the current destination.
        NavigationUI.setupWithNavController(
            findViewById<NavigationView>(R.id.navigationView), navController
        )

        NavigationUI.setupWithNavController(
            findViewById<BottomNavigationView>(R.id.bottomNavigation), navController
        )
        // Must run before configureNavigationController, whose setupActionBarWithNavController
        // works on the support action bar set here.
        setToolbar()
        findViewById<DrawerLayout>(R.id.drawer_layout).apply {
            // Locked closed, so a swipe cannot open the drawer; only openDrawer, reached from the
            // home icon on the news screen, opens it.
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        configureNavigationController()
        initListener()
        // Reselecting the tab of the screen that is showing does nothing, so it is not navigated
        // to again. On the news, which has no tab, the checked first tab (Learning) still opens.
        findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .setOnNavigationItemReselectedListener {
                if (navController.currentDestination?.id != it.itemId)
                    NavigationUI.onNavDestinationSelected(it, navController)
            }
        setBottomNavTheme()
        updateToken()
        loadUserThumb()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.profileRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.mediaRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.learningRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.walletRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.certificateRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.documentRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.auditRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lookUpRootLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.bundlesRootLayout).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.logoutRootLayout).setOnClickListener(this)
        // The news screen is navigated to only when it is not already showing, so tapping Home
        // there does not stack a second copy.
        findViewById<LinearLayout>(R.id.navHomeRootLayout).setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_oliveNews) {
                navController.navigate(R.id.nav_oliveNews)
            }
            hideNavDrawer()
        }
        // First tap from any other screen goes to the news; a tap while the news is already
        // showing opens the drawer.
        findViewById<ImageView>(R.id.homeIV).setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_oliveNews) {
                navController.navigate(R.id.nav_oliveNews)
            } else {
                if (navController.currentDestination?.id == R.id.nav_oliveNews)
                    openDrawer()
            }
        }

    }

    /**
     * Captures the whole window and passes it, with the drawer's scroll view, to BlurBuilder.blur,
     * so the drawer is drawn over an image of the current screen.
     */
    private fun makeBlur() {
        val bitmap: Bitmap = getScreenShot(findViewById<DrawerLayout>(R.id.drawer_layout))
        val navigationListView = findViewById<ScrollView>(R.id.navigationListView)
        BlurBuilder.blur(this, bitmap, navigationListView)
    }

    /**
     * Uses rootView, so the whole window is captured whatever view is passed; the drawing cache is
     * enabled only for the capture and turned off again in also.
     */
    private fun getScreenShot(view: View): Bitmap {
        val screenView = view.rootView
        screenView.apply {
            isDrawingCacheEnabled = true
        }
        return Bitmap.createBitmap(screenView.drawingCache).also {
            screenView.apply {
                isDrawingCacheEnabled = false
            }
        }
    }

    /**
     * With no stored user, nothing is loaded and the layout's own image stays. Otherwise the
     * profile icon shows while loading, and also when imageUrl is null.
     */
    private fun loadUserThumb() {
        val dbHandler = DBUserHandler()
        dbHandler.getUser()?.apply {
            Glide.with(this@Dashboard)
                .load(imageUrl)
                .placeholder(R.drawable.ic_profile)
                .fallback(R.drawable.ic_profile)
                .into(findViewById<ImageView>(R.id.profileIV))
        }
    }

    private fun configureNavigationController() {
        // The listed ids are top-level: the action bar shows no Up arrow on them, and navigateUp
        // with this drawer layout opens the drawer rather than popping the stack.
        appBarConfiguration =
            AppBarConfiguration.Builder(
                R.id.nav_oliveNews,
                R.id.nav_social, R.id.nav_learning, R.id.nav_wallet, R.id.nav_upSkill,
                R.id.nav_video_list, R.id.nav_bundles, R.id.nav_certificates,
                R.id.nav_documents, R.id.nav_profileAndSettings, R.id.nav_audits
            )
                .setDrawerLayout(findViewById<DrawerLayout>(R.id.drawer_layout)).build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        // Runs on every destination change, and once at registration for the destination already
        // showing, so the start screen is styled too.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.nav_oliveNews) {
                // The news screen draws its own header, so the toolbar is removed and its title
                // cleared.
                findViewById<RelativeLayout>(R.id.toolbarParent).visibility =
                    View.GONE
                findViewById<CustomTextView>(R.id.toolbarTitleTV).text = ""
                StatusBarManager.setStatusBarColorOliveNews(window, "#1E1E1E")
            } else {
                findViewById<RelativeLayout>(R.id.toolbarParent).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.toolbarParent)
                    .setBackgroundColor(Color.parseColor(ColorManager.color))
                StatusBarManager.setStatusBarColorDark(window)
            }
            // Checked after the if/else, so for the detail screen it overrides the else branch
            // that had just made the toolbar visible.
            if (destination.id == R.id.newsDetail) {
                findViewById<RelativeLayout>(R.id.toolbarParent).visibility = View.GONE
                findViewById<CustomTextView>(R.id.toolbarTitleTV).text = ""
                StatusBarManager.setStatusBarColorDark(window)
            }
            // Only these five destinations set a title. Any other destination keeps whatever title
            // was last set, e.g. "" after leaving the news.
            when (destination.id) {
                R.id.nav_profileAndSettings -> {
                    findViewById<CustomTextView>(R.id.toolbarTitleTV)
                        .text = getString(R.string.profileAndSettings)
                }
                R.id.nav_video_list -> {
                    findViewById<CustomTextView>(R.id.toolbarTitleTV)
                        .text = getString(R.string.media)
                }
                R.id.nav_learning -> {
                    findViewById<CustomTextView>(R.id.toolbarTitleTV)
                        .text = getString(R.string.learning)
                }
                R.id.nav_wallet -> {
                    findViewById<CustomTextView>(R.id.toolbarTitleTV)
                        .text = getString(R.string.wallet)
                }
                R.id.nav_bundles -> {
                    findViewById<CustomTextView>(R.id.toolbarTitleTV)
                        .text = getString(R.string.bundles)
                }
            }
        }
    }

    /**
     * Each branch finds its view by id and compares it with the clicked view. Five rows open
     * nav_wallet and differ only in "navigateTo": the certificate row, for example, sends
     * "Certificate".
     */
    override fun onClick(v: View) {
        when (v) {
            findViewById<LinearLayout>(R.id.profileRootLayout) -> {
                navController.navigate(R.id.nav_profileAndSettings)
            }
            findViewById<LinearLayout>(R.id.mediaRootLayout) -> {
                navController.navigate(R.id.nav_video_list)
            }
            findViewById<LinearLayout>(R.id.learningRootLayout) -> {
                navController.navigate(R.id.nav_learning)
            }
            findViewById<LinearLayout>(R.id.walletRootLayout) -> {
                val bundle = Bundle()
                bundle.putString("navigateTo", "Wallet")
                navController.navigate(R.id.nav_wallet, bundle)
            }
            findViewById<LinearLayout>(R.id.certificateRootLayout) -> {
                val bundle = Bundle()
                bundle.putString("navigateTo", "Certificate")
                navController.navigate(R.id.nav_wallet, bundle)
            }
            findViewById<LinearLayout>(R.id.auditRootLayout) -> {
                val bundle = bundleOf("navigateTo" to "Audit")
                navController.navigate(R.id.nav_wallet, bundle)
            }
            findViewById<LinearLayout>(R.id.lookUpRootLayout) -> {
                val bundle = bundleOf("navigateTo" to "LookUp")
                navController.navigate(R.id.nav_wallet, bundle)
            }
            findViewById<LinearLayout>(R.id.documentRootLayout) -> {
                val bundle = bundleOf("navigateTo" to "Document")
                navController.navigate(R.id.nav_wallet, bundle)
            }
            findViewById<LinearLayout>(R.id.bundlesRootLayout) -> {
                navController.navigate(R.id.nav_bundles)
            }
            findViewById<LinearLayout>(R.id.logoutRootLayout) -> {
                handleLogout()
            }
        }
        // Runs after every branch, logout included, so the drawer closes behind the confirmation
        // dialog.
        hideNavDrawer()
    }

    // Back handling closes the drawer when it is open
    private fun hideNavDrawer() {
        onBackPressed()
    }

    /**
     * Not cancelable, so the user must pick OK or Cancel; only OK changes any state.
     */
    private fun handleLogout() {
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.logOut) + "?")
            setCancelable(false)
            setMessage(getString(R.string.logoutWarning))
            setPositiveButton(R.string.ok)
            { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
                val pd = ProgressDialog.loadingProgressDialog(
                    this@Dashboard,
                    getString(R.string.loggingOut)
                )
                pd.show()
                val dbHandler = DBUserHandler()
                // Stored users are deleted before Login starts.
                dbHandler.deleteAllUsers()
                Intent(this@Dashboard, Login::class.java).apply {
                    // CLEAR_TOP with NEW_TASK brings Login up with the activities above it
                    // cleared, and finish() removes this screen as well.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(this)
                }
                pd.dismiss()
                finish()
            }
            setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
        }.create().show()

    }

    /**
     * The built-in title is hidden because the screen title is written to toolbarTitleTV by the
     * destination listener.
     */
    private fun setToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(Color.parseColor(ColorManager.color))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Tries the controller first, with the same top-level set used for the action bar, and
        // falls back to the activity's default.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }


    override fun onResume() {
        super.onResume()
        // Local broadcasts with action "1002" show the logout dialog, and "1005" toggles the
        // toolbar. Kept until onDestroy, so the registration of an earlier resume is removed
        // first and each broadcast is handled once.
        LocalBroadcastManager.getInstance(this@Dashboard).unregisterReceiver(logoutBroadCastReceiver)
        LocalBroadcastManager.getInstance(this@Dashboard).unregisterReceiver(hideToolbarListener)
        LocalBroadcastManager.getInstance(this@Dashboard)
            .registerReceiver(logoutBroadCastReceiver, IntentFilter("1002"))
        LocalBroadcastManager.getInstance(this@Dashboard)
            .registerReceiver(hideToolbarListener, IntentFilter("1005"))
    }

    private val logoutBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Skipped while finishing, so no dialog is shown on a screen that is closing.
            if (!isFinishing)
                handleLogout()
        }
    }

    /**
     * Matches the registrations made in onResume so the receivers do not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this@Dashboard).unregisterReceiver(logoutBroadCastReceiver)
        LocalBroadcastManager.getInstance(this@Dashboard).unregisterReceiver(hideToolbarListener)
    }

    /**
     * Checks run in order: an open drawer is closed first; the news screen is the root, so back
     * there closes the app screen; anywhere else pops the back stack.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout)
                .isDrawerOpen(Gravity.START)
        ) {
            findViewById<DrawerLayout>(R.id.drawer_layout)
                .closeDrawer(Gravity.START)
        } else if (navController.currentDestination?.id == R.id.nav_oliveNews) {
            finish()
        } else
            super.onBackPressed()
    }

    /**
     * The blur is taken before the drawer opens, so the capture shows the screen without the
     * drawer; it is redone even when the drawer is already open.
     */
    fun openDrawer() {
        makeBlur()
        if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
            findViewById<DrawerLayout>(R.id.drawer_layout)
                .openDrawer(Gravity.START)
    }


    /**
     * Marks the reselected item checked and closes the drawer.
     */
    override fun onNavigationItemReselected(menuItem: MenuItem) {
        menuItem.isChecked = true
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
    }

    /**
     * ColorManager.color is a color string; Color.parseColor throws IllegalArgumentException if it
     * cannot be parsed. Icons and labels use the same checked and unchecked pair, so they change
     * color together.
     */
    private fun setBottomNavTheme() {
        val checkedColor: Int = Color.parseColor(ColorManager.color)
        val uncheckedColor: Int = ContextCompat.getColor(this, R.color.grey)

        findViewById<BottomNavigationView>(R.id.bottomNavigation).itemIconTintList =
            States.getStates(checkedColor, uncheckedColor)
        findViewById<BottomNavigationView>(R.id.bottomNavigation).itemTextColor =
            States.getStates(checkedColor, uncheckedColor)
    }

    private fun updateToken() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key gives "", so no token update is sent when no token is stored.
        val token = preferences.getString("USER_TOKEN", "")
        if (!token.isNullOrEmpty() && token.isNotEmpty())
            ApiTokenUpdateHandler().tokenUpdate(applicationContext, token)
    }

    /**
     * Acts only when the intent carries "hideToolbar": true hides the toolbar, false shows it, and
     * an intent without the extra leaves it as it is.
     */
    private val hideToolbarListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.hasExtra("hideToolbar")) {
                if (intent.getBooleanExtra("hideToolbar", false)) {
                    findViewById<RelativeLayout>(R.id.toolbarParent).visibility =
                        View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.toolbarParent).visibility =
                        View.VISIBLE
                }
            }
        }
    }


}
