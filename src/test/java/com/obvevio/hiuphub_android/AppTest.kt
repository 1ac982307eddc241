package com.obvevio.hiuphub_android

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.obvevio.hiuphub_android.support.helper.AppController

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

import stub.StubServer

/**
 * Base of the tests: the stand-in server runs with fresh data, and the app starts as Android
 * starts it (the manifest's application, then the launcher activity).
 * One area's tests alone (only that folder and this file are compiled):
 * mvn -B -ntp -o -Darea=<folder beside this file> test
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startStandIn() {
        StubServer.start()
        StubServer.reset()
        // LocalBroadcastManager keeps one instance per process: each test's app gets its own,
        // so no earlier test's screens receive this test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Replies still on their way belong to this test: they land now, not in the next test. */
    @After
    fun drainReplies() {
        val until = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < until) {
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(20)
        }
    }

    /** Runs the paused main looper until cond holds: replies from the stand-in arrive on it. */
    fun waitUntil(what: String, timeoutMs: Long = 10000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Every API call the app has made has had its reply on the main thread. */
    fun repliesLanded(): Boolean = requestsInFlight().isEmpty()

    /** The app's API calls still waiting for their reply to land. */
    fun requestsInFlight(): Set<*> {
        val queue = AppController::class.java.getDeclaredField("requestQueue\$delegate")
            .apply { isAccessible = true }.get(AppController.getInstance()) as Lazy<*>
        return RequestQueue::class.java.getDeclaredField("mCurrentRequests")
            .apply { isAccessible = true }.get(queue.value) as Set<*>
    }

    /** Runs block with the phone offline, then puts its network back. */
    fun offline(block: () -> Unit) {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        try {
            block()
        } finally {
            connectivity.setActiveNetworkInfo(network)
        }
    }

    /** The system makes the activity again (the phone is turned); returns the new one. */
    fun <T : Activity> recreate(activity: T): T {
        val controller = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
            .get(shadowOf(activity)) as ActivityController<*>
        controller.recreate()
        @Suppress("UNCHECKED_CAST")
        return controller.get() as T
    }

    /** The launcher activity, as the launcher starts it. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the activity that from asked for last, waiting for the request. */
    fun <T : Activity> next(from: Activity, what: String = "the next screen"): T {
        waitUntil(what) { shadowOf(from).peekNextStartedActivity() != null }
        return start(shadowOf(from).nextStartedActivity)
    }

    /** Signs in on the sign-in screen and returns the dashboard it opens. */
    fun <T : Activity> signIn(identifier: String = EMAIL, password: String = PASSWORD): T {
        val login = launch()
        login.findViewById<EditText>(R.id.emailET).setText(identifier)
        login.findViewById<EditText>(R.id.passwordET).setText(password)
        login.findViewById<View>(R.id.signInBtnParent).performClick()
        return next(login, "the dashboard")
    }

    /** The text of the app's last toast (its own layout, R.layout.custom_toast). */
    fun lastToast(): String? = ShadowToast.getLatestToast()?.view
        ?.findViewById<TextView>(R.id.toastMessageTV)?.text?.toString()

    /** The user's pull-to-refresh gesture: the layout shows its spinner and calls its listener. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Every text shown in a view tree, e.g. to find a Snackbar's. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val EMAIL = "jane.walker@example.com"
        const val PASSWORD = "Walker#2024"
        const val ADMIN_EMAIL = "sam.patel@example.com"
        const val ADMIN_PASSWORD = "Patel#2024"
    }
}
