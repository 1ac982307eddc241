/*
 * Lists the user's submitted audits from the local database and refetches them from the server in
 * pages. onResume wires the RecyclerView, shows the rows already stored, then asks ApiAuditHandler
 * for page 1. A pull to refresh does the same, and scrolling to the last row asks for the next
 * page. Each successful reply ignores its text and redraws the list from DBAuditHandler, so the
 * screen shows only what the database holds. The field submittedAuditList is both what the adapter
 * is given and what a tapped row is read from, and a tap opens AuditSubmittedView with that row.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiAuditHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBAuditHandler
import com.obvevio.hiuphub_android.support.database.tables.DBAuditSubmitted
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.wallet.audit.adapter.SubmittedAuditAdapter

import java.util.ArrayList

class AuditSubmitted : Fragment() {

    /**
     * Set when a next-page request starts and cleared in the success callback, so loadMoreItems
     * does not start a second page request while it is true.
     */
    private var isLoading: Boolean = false
    private var navController: NavController? = null

    /**
     * Replaced as a whole by updateAuditSubmittedRecyclerView rather than changed in place. The
     * new list is passed to the adapter through updateList, and the click callback indexes this
     * field, so both read the same rows.
     */
    private var submittedAuditList = arrayListOf<DBAuditSubmitted>()
    private var auditAdapter = SubmittedAuditAdapter(submittedAuditList)

    /**
     * Server pages start at 1. The count goes up by one each time the last row is reached while no
     * request is pending, and starts again at 1 on a resume or refresh.
     */
    private var currentPage = 1;


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audit_submitted, container, false)
    }


    override fun onResume() {
        super.onResume()


        // This runs on every resume, so the list is redrawn from the database and a fetch for
        // page 1 starts each time the fragment comes back.
        configureAuditRecyclerView()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        currentPage = 1
        getSubmittedAuditFromServer()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            currentPage = 1
            getSubmittedAuditFromServer()

        }
    }


    private fun configureAuditRecyclerView() {

        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.auditSubmittedRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.auditSubmittedRecyclerView).adapter = auditAdapter
        updateAuditSubmittedRecyclerView()

        requireView().findViewById<RecyclerView>(R.id.auditSubmittedRecyclerView).addOnScrollListener(object : PaginationScrollListener(layoutManager) {

            override fun isLastPage(): Boolean {
                return false
            }

            override fun isLoading(): Boolean {
                return false
            }

            override fun loadMoreItems() {
                // A fetch starts only when the last visible row is the final one. With 20 rows,
                // position 19 equals 20 - 1, so currentPage goes from 1 to 2 and page 2 is
                // requested.
                if (layoutManager.findLastVisibleItemPosition() == submittedAuditList.size-1) {
                    if(!isLoading) {
                        isLoading = true
                        currentPage += 1;
                        getSubmittedAuditFromServer()
                    }

                }
            }

            override fun getTotalPageCount(): Int {
                return 0
            }

            override fun configureIndicatorColor(firstVisibleItemPosition: Int) {
            }
        })

        auditAdapter.setItemClickListener(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                Intent(context!!, AuditSubmittedView::class.java).also {
                    // The row is passed as a Serializable extra under the key "audit", which
                    // AuditSubmittedView reads back with getSerializableExtra.
                    it.putExtra("audit", submittedAuditList[position])
                    startActivity(it)
                }
            }
        })


    }


    private fun getSubmittedAuditFromServer() {
        // Skipped while the fragment is detached, since both the request and the toasts need a
        // Context.
        if (context != null) {
            val apiAuditHandler = ApiAuditHandler()
            apiAuditHandler.getSubmittedAudit(context!!, currentPage, object : ApiListener<String> {
                override fun success(response: String) {

                    dismissSwipeRefreshing()
                    updateAuditSubmittedRecyclerView()
                    // Cleared after the redraw so the next scroll to the end can request another
                    // page.
                    isLoading = false
                }

                // context is null once the user has left the screen: the reply is not shown then.
                override fun failure(response: String) {
                    dismissSwipeRefreshing()
                    Toast.showToast(context ?: return, response)
                }

                override fun tokenExpired(response: String) {
                    dismissSwipeRefreshing()
                    Toast.showToast(context ?: return, response)
                }

            })
        }
    }


    private fun updateAuditSubmittedRecyclerView() {
        submittedAuditList = arrayListOf()
        submittedAuditList = getSubmittedAuditFromDatabase()
        auditAdapter.updateList(submittedAuditList)
    }

    private fun getSubmittedAuditFromDatabase(): ArrayList<DBAuditSubmitted> {
        // The cast requires getAllSubmittedAudit to return an ArrayList; any other List type
        // throws ClassCastException here.
        return DBAuditHandler().getAllSubmittedAudit() as ArrayList<DBAuditSubmitted>
    }


    private fun dismissSwipeRefreshing() {
        // isVisible is true only while the fragment is added and its view is shown, which keeps
        // requireView from throwing when a reply arrives after the view is gone.
        if (isVisible) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        }

      }






}
