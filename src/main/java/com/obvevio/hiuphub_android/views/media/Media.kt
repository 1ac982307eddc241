/*
 * Shows stored videos in a two-column grid and plays the tapped one in VideoPlayer, passing its
 * URL as the "videoUrl" extra. A request for a page goes through ApiVideoHandler. Every successful
 * reply re-reads all videos from DBVideoHandler, orders them newest-first by updatedAt and hands
 * them to the adapter. Pull-to-refresh asks for page 1 again, and scrolling to the last stored
 * item asks for the next page. isLoading and currentPage are shared between the scroll listener
 * and the reply callbacks.
 */
package com.obvevio.hiuphub_android.views.media

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.ApiVideoHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBVideoHandler
import com.obvevio.hiuphub_android.support.database.tables.DBVideo
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.media.adapter.MediaAdapter

class Media : Fragment() {

    /**
     * Set only by the scroll listener and cleared by any reply, so a pull-to-refresh never sets
     * it.
     */
    var isLoading : Boolean = false
    private var videoList: ArrayList<DBVideo> = arrayListOf()
    /**
     * The adapter starts with this empty list; later lists reach it only through updateList.
     */
    private val mediaAdapter = MediaAdapter(videoList)
    var currentPage: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner is shown before the first request, and each reply branch turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        getVideoList()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener (object :  SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                currentPage = 1
                getVideoList()
            }
        })


        configureVideoRecyclerView()
        // Shows whatever is already stored without waiting for the network reply.
        updateVideoRecyclerView()
    }

    private fun configureVideoRecyclerView() {
        val recyclerViewLayoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = recyclerViewLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mediaAdapter
        // The overrides report "not last page" and "not loading", so the only guard against repeat
        // requests is the check inside loadMoreItems.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(recyclerViewLayoutManager) {
            override fun isLastPage(): Boolean {
                return false
            }

            override fun isLoading(): Boolean {
                return false
            }

            override fun loadMoreItems() {
                // With 20 stored videos the last position is 19, and reaching it requests
                // currentPage + 1. Until a reply clears isLoading, further scrolls do nothing.
                if (recyclerViewLayoutManager.findLastVisibleItemPosition() == getVideos().size - 1) { if(!isLoading){ isLoading = true;currentPage += 1;getVideoList() } }

            }

            override fun getTotalPageCount(): Int {return 0 }
            override fun configureIndicatorColor(firstVisibleItemPosition: Int) { }
        })
        mediaAdapter.setItemClick(object : ClickCallback{
            override fun onClick(position: Int, data: Any) {
                // videoList is the same sorted list last given to the adapter, so the tapped
                // position maps to the right video.
                val videoURLString = videoList[position].videoUrl
                val playVideoIntent = Intent(context, VideoPlayer ::class.java)
                playVideoIntent.putExtra("videoUrl", videoURLString)
                startActivity(playVideoIntent)
            }
        })
    }

    fun getVideoList() {
        // A detached fragment has no context, so no request is made.
        if(context!=null) {
            // A pull-to-refresh requests page 1 again; scrolling to the end asks for the pages
            // after it.
            ApiVideoHandler().getVideoList(requireContext(), 0, currentPage,object :
                ApiListener<String> {
                override fun success(response: String) {
                    dismissSwipeRefreshing()
                    updateVideoRecyclerView()
                    isLoading = false
                }

                override fun failure(response: String) {
                    dismissSwipeRefreshing()
                    // The failed page is undone so the next scroll asks for it again. After a
                    // refresh, isLoading is false and currentPage stays 1.
                    if (isLoading) { isLoading = false; currentPage -= 1 }
                }

                override fun tokenExpired(response: String) {
                    dismissSwipeRefreshing()
                    if (isLoading) { isLoading = false; currentPage -= 1 }
                }
            })
        }
    }

    private fun dismissSwipeRefreshing() {
        // The reply is asynchronous and the view may already be destroyed, so the null check comes
        // before requireView.
        if(view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!=null) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
            }
        }
    }

    private fun updateVideoRecyclerView() {
        // This replaces the field with the list the handler returns, so the click handler reads
        // this new list.
        videoList = getVideos() as ArrayList<DBVideo>
        try {
            // Sorting ascending and then reversing gives newest first: dates 1, 3, 2 become 1, 2,
            // 3 and then 3, 2, 1. A null updatedAt throws here; the exception is caught and
            // logged, reverse is skipped, and the list still reaches the adapter.
            if(videoList.size > 1){ videoList.sortBy { d -> d.updatedAt!!.date } }
            videoList.reverse()
        } catch (e: Exception) { e.printStackTrace() }
        mediaAdapter.updateList(videoList)
    }

    fun getVideos() : List<DBVideo> {
        return DBVideoHandler().getAllVideos()
    }
}
