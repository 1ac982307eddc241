/*
 * Shows the stored notifications in a pull-to-refresh list. Once the view exists, the list gets
 * its layout and an adapter that starts on an empty list, and the first request for the current
 * page is sent. On success the whole list is reread from the local database and handed to the
 * adapter, so the screen shows what the database holds rather than the response itself. Every
 * outcome of the request clears the refresh spinner, and a pull gesture sends the same request
 * again.
 */
package com.obvevio.hiuphub_android.views.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiNotificationHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBNotificationHandler
import com.obvevio.hiuphub_android.support.database.tables.DBNotification
import com.obvevio.hiuphub_android.views.notification.adapter.NotificationRecyclerAdapter

class Notification : Fragment() {

    val TAG = "Notification"


    /**
     * Replaced, not changed in place, on each reload. The adapter keeps its own reference, so
     * reassigning this field alone does not change what is shown.
     */
    private var notificationList: List<DBNotification> = arrayListOf()
    /**
     * Built when the fragment is constructed, with the empty list, so no rows appear until a
     * request succeeds.
     */
    private val notificationAdapter = NotificationRecyclerAdapter(notificationList)
    /**
     * Page index sent with each request. A value of 0 also makes the request turn the refresh
     * spinner on.
     */
    var notificationCurrentPage = 0
    /**
     * Cleared when a request succeeds. The failure and token-expired paths leave it as it is.
     */
    var isNotificationLoading = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run here because configureRecyclerView calls requireView(). It also starts the
        // first fetch.
        configureRecyclerView()

        // A pull repeats the request with the current page value. It does not reset the page.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            fetchNotifications()
        }
    }

    //configure recycler view
    private fun configureRecyclerView() {
        var linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.notificationRecyclerView).apply {
            this.layoutManager = linearLayoutManager
        }

        requireView().findViewById<RecyclerView>(R.id.notificationRecyclerView).apply {
            this.adapter = notificationAdapter
        }

        //fetch data
        fetchNotifications()
    }

    private fun getNotificationFromLocalDatabase(): List<DBNotification> {
        // A new handler reads every stored notification on each call. The result replaces the
        // whole list, so rows are never merged with earlier ones.
        return DBNotificationHandler().getAllNotifications()
    }

    private fun updateNotificationRecyclerView() {
        // Assigned before it is passed on, so the field and the adapter end up holding the same
        // list.
        notificationList = getNotificationFromLocalDatabase()
        notificationAdapter.updateNotificationList(notificationList)
    }

    //fetch data
    private fun fetchNotifications() {
        // The request is skipped entirely when the fragment is detached and has no context.
        context?.apply {
            // Only page 0 turns the spinner on; page 2, for example, fetches silently. Completion
            // still calls dismissSwipeRefreshing, which does nothing when the spinner is off.
            if (notificationCurrentPage == 0) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing = true
            }

            // The success path ignores the response and rereads the database.
            ApiNotificationHandler().getNotification(requireContext(), notificationCurrentPage, object : ApiListener<Any> {
                override fun success(response: Any) {
                    isNotificationLoading = false
                    dismissSwipeRefreshing()
                    updateNotificationRecyclerView()
                }

                override fun failure(response: Any) {
                    // Nothing is shown once the user has left the screen.
                    val context = context ?: return
                    // The failure payload must be a String, or this cast throws
                    // ClassCastException.
                    Toast.showToast(context, response as String)
                    dismissSwipeRefreshing()
                }

                // Token expiry only clears the spinner and shows no message.
                override fun tokenExpired(response: Any) {
                    dismissSwipeRefreshing()
                }

            })
        }
    }

    /**
     * Every request callback calls this, so it has to cope with a view that has already been
     * destroyed.
     */
    private fun dismissSwipeRefreshing() {
        // The view may already be gone when a request finishes
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        if (swipeRefreshLayout != null) {
            // Writes to the layout only while it is still spinning.
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing =
                    false
            }
        }
    }


}
