/*
 * Shows video categories in a single column and pages them from ApiVideoHandler. Each successful
 * reply reloads the whole list from DBVideoCategoryHandler, and failures are shown as a toast.
 * Pull-to-refresh resets currentPage to 1. Scrolling to the last stored category requests the next
 * page, guarded by isVideoLoading. Tapping any row navigates to the video list through
 * VideoCategoryDirections.
 */
package com.obvevio.hiuphub_android.views.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiVideoHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBVideoCategoryHandler
import com.obvevio.hiuphub_android.support.database.tables.DBVideoCategory
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.media.adapter.VideosCategoryRecyclerAdapter

class VideoCategory : Fragment() {
    /**
     * Set only by the scroll listener and cleared by a reply, so a pull-to-refresh that fails
     * never rolls currentPage back.
     */
    private var isVideoLoading: Boolean = false
    /**
     * Assigned in onViewCreated; the row click handler dereferences it with !!, so it relies on
     * that having run.
     */
    private var navController: NavController? = null
    private var videoCategoryList: ArrayList<DBVideoCategory> = arrayListOf()
    /**
     * The adapter starts with this empty list; the stored categories arrive later through
     * updateList.
     */
    private val videoCategoryAdapter = VideosCategoryRecyclerAdapter(videoCategoryList)
    private var currentPage: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videos_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the view to sit inside a navigation host, or findNavController throws.
        navController = Navigation.findNavController(view)

        configureRecyclerView()
        loadVideoCategories()
        // The spinner is turned on after the request is sent, and every reply branch calls
        // dismissSwipeRefreshing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener (object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                currentPage = 1
                loadVideoCategories()
            }
        })

    }

    private fun configureRecyclerView() {
        val recyclerViewLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.videosRecyclerView).layoutManager = recyclerViewLayoutManager
        requireView().findViewById<RecyclerView>(R.id.videosRecyclerView).adapter = videoCategoryAdapter
        requireView().findViewById<RecyclerView>(R.id.videosRecyclerView).addOnScrollListener(object : PaginationScrollListener(recyclerViewLayoutManager){
            // Both overrides return false, so the base listener never treats loading as done or
            // busy; the guard is in loadMoreItems.
            override fun isLastPage(): Boolean {return false }

            override fun isLoading(): Boolean { return false }

            override fun loadMoreItems() {
                // A next page is requested only when the last row shown is the last stored
                // category. isVideoLoading blocks repeats until the reply clears it; after a failure
                // the same page is asked for again.
                if(recyclerViewLayoutManager.findLastVisibleItemPosition() == getVideoCategories().size - 1){if(!isVideoLoading){isVideoLoading = true;currentPage += 1;loadVideoCategories()}}
            }
            // No total page count is known, so 0 is reported and indicator colouring does nothing.
            override fun getTotalPageCount(): Int {return 0}
            override fun configureIndicatorColor(firstVisibleItemPosition: Int) {}
        })
        videoCategoryAdapter.setItemClickListener(object : ClickCallback {
            // position and data are ignored, so every category opens the same destination with no
            // arguments.
            override fun onClick(position: Int, data: Any) { navController!!.navigate(VideoCategoryDirections.actionNavVideosToVideoList()) }
        })
    }

    private fun loadVideoCategories() {
        // A detached fragment has no context, so no request is made and the spinner stays as it
        // is.
        if(context != null) {
            // A pull-to-refresh sets currentPage back to 1 first, so it shows page 1 afresh.
            ApiVideoHandler().getVideosCategory(context!!, currentPage, object : ApiListener<String> {
                override fun success(response: String) {
                    dismissSwipeRefreshing()
                    updateVideosRecyclerView()
                    isVideoLoading = false
                }

                override fun failure(response: String) {
                    dismissSwipeRefreshing()
                    // The failed page is undone so the next scroll to the end requests it again.
                    if (isVideoLoading) { isVideoLoading = false; currentPage -= 1 }
                    // If the fragment has lost its context by the time the reply arrives, this
                    // returns without a toast.
                    Toast.showToast(context ?: return,response)
                }

                override fun tokenExpired(response: String) {
                    dismissSwipeRefreshing()
                    if (isVideoLoading) { isVideoLoading = false; currentPage -= 1 }
                    // Expired tokens are handled like failures: the page is rolled back and the
                    // message is shown.
                    Toast.showToast(context ?: return,response)
                }
            })
        }
    }

    private fun updateVideosRecyclerView() {
        // The adapter gets the whole stored list rather than only the new page, so pages already
        // loaded stay in view.
        videoCategoryAdapter.updateList(getVideoCategories())
    }

    private fun getVideoCategories(): List<DBVideoCategory> {
        return DBVideoCategoryHandler().getAllVideoCategories()
    }

    private fun dismissSwipeRefreshing() {
        // isVisible is false once the fragment is hidden or its view is gone, so requireView is
        // not reached then.
        if (isVisible) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        }
    }
}
