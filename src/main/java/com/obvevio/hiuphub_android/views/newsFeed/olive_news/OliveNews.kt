/*
 * Shows a paged news feed in a RecyclerView filled from the network. On view creation the stored
 * news tables are wiped, paging state is reset and page one is requested. Each fetch first gets an
 * auth token and saves it on the stored user, then asks for currentPage and appends the result to
 * dataList behind a single "header" entry. Scrolling to the last item bumps currentPage and
 * fetches again, while pull-to-refresh resets state and refetches; failed next pages are rolled
 * back through undoLoadMore. A local broadcast opens the profile screen, and tapping an item opens
 * its detail screen.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiAuthTokenHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOliveNewsHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsAttachmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsImageHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter.OliveNewsAdapter

import org.json.JSONException
import org.json.JSONObject

class OliveNews : Fragment() {

    private lateinit var rootView: View
    private lateinit var navController: NavController
    /**
     * Whether the "header" entry has been put at the start of dataList; reset clears it so the
     * next first page adds the header again.
     */
    internal var initializedList = false
    /**
     * True while a next-page fetch is in flight. Only the scroll listener sets it, so a first-page
     * fetch never sets it, and undoLoadMore relies on that.
     */
    internal var isLoading = false
    private var canLoad = false
    private var updateNews = false

    /**
     * Mixed list with a "header" string first, then API items. reset swaps in a new list, which
     * reaches the adapter only through updateDataList when the next page succeeds.
     */
    internal var dataList = arrayListOf<Any>()
    internal var oliveNewsAdapter: OliveNewsAdapter = OliveNewsAdapter(dataList)

    private var initialPage = 1
    /**
     * Page to request next. It is incremented before each next-page fetch and decremented again if
     * that fetch fails.
     */
    internal var currentPage = initialPage
    /**
     * Cleared when a page returns fewer than 10 items, which stops scroll-triggered fetches until
     * reset sets it again.
     */
    internal var isMoreToLoad = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_olive_news, container, false)
        // Kept for onResume, which looks up the NavController from it.
        rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        // The spinner is shown before the first fetch, and dismissSwipeRefreshing turns it off
        // once a response is handled.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
            true
        // The database is cleared and paging reset before page one is requested; initUI runs first
        // so results have an adapter to land in.
        clearNewsTable()
        fetchNewsFeed()
        initListener()
        setOrganisationData()

    }

    override fun onResume() {
        super.onResume()
        // Set before the receiver is registered, so showProfile always finds this lateinit
        // initialised.
        navController = Navigation.findNavController(rootView)
        // Registered in onResume and only unregistered in onDestroy, so broadcasts are still
        // handled while the fragment is paused; an earlier resume's registration is removed first.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(profileBroadCastReceiver)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(profileBroadCastReceiver, IntentFilter("1007"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(profileBroadCastReceiver)
    }

    private fun initUI() {
        configureRecyclerView()
    }


    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                        // Refresh restarts at page one with an empty list and a new header, but
                        // unlike the first load it leaves the database tables alone.
                        reset()
                        fetchNewsFeed()
                }
            })
    }


    private val profileBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showProfile()
        }
    }

    private fun showProfile() {
        // The action belongs to nav_oliveNews, and the Navigation component throws if an action is
        // navigated from a destination that does not define it.
        if (navController.currentDestination?.id == R.id.nav_oliveNews) {
            navController.navigate(R.id.action_nav_oliveNews_to_nav_profileAndSettings)
        }
    }

    /**
     * Loads the organisation's background image into the header view, or the bundled login
     * background when no organisation is stored.
     */
    private fun setOrganisationData() {
        val organisation = DBOrganisationHandler().getOrganisation()
        if (organisation != null){
            if (context != null) {
                Glide.with(requireContext()).load(organisation.backgroundUrl)
                    .into(requireView().findViewById<ImageView>(R.id.newsBackgroundIV))
            }
        }else {
            if (context != null) {
                this.context?.let { it ->
                    Glide.with(requireContext()).load(it.getDrawable(R.mipmap.login_background))
                        .into(requireView().findViewById<ImageView>(R.id.newsBackgroundIV))
                }
            }
        }
    }

    private fun configureRecyclerView() {
        // The scroll listener reuses this layout manager to find the last visible position.
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.oliveNewsRecyclerView).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.oliveNewsRecyclerView).adapter =
            oliveNewsAdapter
        requireView().findViewById<RecyclerView>(R.id.oliveNewsRecyclerView).setHasFixedSize(true)

        // Taps cast data to DBOliveNews, so only news items may reach this callback. The item goes
        // to the detail screen under the key "oliveNews".
        oliveNewsAdapter.setItemClickListener(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                val bundle = Bundle()
                bundle.putSerializable("oliveNews", data as DBOliveNews)
                Navigation.findNavController(requireView())
                    .navigate(R.id.action_nav_oliveNews_to_newsDetail, bundle)
            }

        })

        requireView().findViewById<RecyclerView>(R.id.oliveNewsRecyclerView).addOnScrollListener(
            object : PaginationScrollListener(linearLayoutManager) {
                // Paging is gated by the fragment's own isLoading and isMoreToLoad inside
                // loadMoreItems; these overrides only return fixed values.
                override fun configureIndicatorColor(firstVisibleItemPosition: Int) {
                }

                override fun getTotalPageCount(): Int {
                    return 0
                }

                override fun isLastPage(): Boolean {
                    return false
                }

                override fun isLoading(): Boolean {
                    return false
                }

                override fun loadMoreItems() {
                    // Example: a header plus 10 items gives itemCount 11. The fetch for page 2
                    // starts when position 10 is the last visible one, and only if nothing is
                    // loading and the last page was full.
                    if (linearLayoutManager.findLastVisibleItemPosition() == oliveNewsAdapter.itemCount -1) {
                        if (!isLoading && isMoreToLoad) {
                            isLoading = true
                            currentPage++
                            fetchNewsFeed()
                        }
                    }
                }
            })
    }


    private fun fetchNewsFeed() {
        // Nothing is fetched when the fragment has no context.
        context?.let { context ->
            ApiAuthTokenHandler().getAuthToken(context, object :
                ApiListener<String> {
                override fun success(response: String) {
                    try {
                        val jsonObject = JSONObject(response)
                        // Only checks that token_type is present; a missing key throws
                        // JSONException, which the catch below handles.
                        jsonObject.getString("token_type")
                        val accessToken = jsonObject.getString("access_token")
                        val dbUser = DBUserHandler().getUser()
                        // Writes the new token to the stored user, which requires a user row to
                        // exist.
                        dbUser!!.accessToken = accessToken
                        dbUser.save()

                        // When the fragment is not visible, the news call is skipped and the
                        // spinner and page state are left unchanged.
                        if (isVisible) {
                            ApiOliveNewsHandler().getOliveNewsFeed(
                                requireContext(),
                                accessToken,
                                currentPage,
                                object : ApiListener<Any> {
                                    override fun success(response: Any) {

                                        try {
                                            dismissSwipeRefreshing()
                                            // A response that is not a list throws here, and the
                                            // catch rolls the page back.
                                            val list = (response as ArrayList<Any>)

                                            if (!initializedList) {
                                                dataList.add("header")
                                                initializedList = true
                                            }

                                            // Pages are appended. For example, page 1 with 10
                                            // items gives 11 entries; page 2 with 4 items gives 15
                                            // and clears isMoreToLoad.
                                            dataList.addAll(list)
                                            oliveNewsAdapter.updateDataList(dataList)
                                            isLoading = false
                                            // A full page of 10 items means more pages may follow
                                            isMoreToLoad = list.size == 10
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            undoLoadMore()
                                        }

                                    }

                                    override fun failure(response: Any) {
                                        // Rolls back first, so a cast failure on response in the
                                        // try below cannot skip the page rollback.
                                        undoLoadMore()
                                        try {
                                            dismissSwipeRefreshing()
                                            Toast.showToast(requireContext(), response as String)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }

                                    override fun tokenExpired(response: Any) {
                                        undoLoadMore()
                                        try {
                                            dismissSwipeRefreshing()
                                            Toast.showToast(requireContext(), response as String)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }
                                })
                        }

                    } catch (ex: JSONException) {
                        Log.e("NewsFeed", "ex: parsing error: " + ex.message)
                        undoLoadMore()
                        dismissSwipeRefreshing()
                    }
                }

                // Token failures roll back the page and stop the spinner without showing a
                // message.
                override fun failure(response: String) {
                    undoLoadMore()
                    dismissSwipeRefreshing()
                }

                override fun tokenExpired(response: String) {
                    undoLoadMore()
                    dismissSwipeRefreshing()

                }
            })
        }
    }

    /**
     * Wipes stored news, images and attachments, then resets paging; only onViewCreated calls it.
     */
    private fun clearNewsTable() {
        DBOliveNewsHandler().deleteAllOliveNews()
        DBOliveNewsImageHandler().deleteAllOliveNewsImages()
        DBOliveNewsAttachmentHandler().deleteAllOliveNewsAttachment()
        reset()
    }

    /**
     * Returns to page one with an empty list. The adapter keeps showing the old list until the
     * next page arrives.
     */
    private fun reset() {
        isLoading = false
        currentPage = initialPage
        isMoreToLoad = true
        isLoading = false
        initializedList = false
        dataList = arrayListOf()
    }

    /**
     * A next page that did not arrive is asked for again on the next scroll to the end: the page
     * number goes back and loading stops. A first-page fetch leaves isLoading false, so it is
     * untouched.
     */
    private fun undoLoadMore() {
        if (isLoading) {
            isLoading = false
            currentPage--
        }
    }

    internal fun dismissSwipeRefreshing() {
        // A late callback may arrive after the view is gone; this null check keeps requireView
        // from throwing.
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
            }
        }
    }
}
