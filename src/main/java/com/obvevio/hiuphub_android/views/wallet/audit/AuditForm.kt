/*
 * Shows a paged list of audits and opens the tapped audit in AuditFormWebView. The list is always
 * read from the local database through DBAuditHandler. The server reply itself is never shown;
 * each successful ApiAuditHandler.getAuditForm call for currentPage only makes the fragment reload
 * the database rows. A swipe-refresh or a resume resets currentPage and fetches again. Scrolling
 * to the last row moves to the next page, and isLoading stops a second request while one is
 * running.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.content.Intent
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
import com.obvevio.hiuphub_android.support.apiHandlers.ApiAuditHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBAuditHandler
import com.obvevio.hiuphub_android.support.database.tables.DBAudit
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.wallet.audit.adapter.AuditFormAdapter

class AuditForm : Fragment() {
    private var auditList = ArrayList<DBAudit>()
    /**
     * The adapter is built with the first, empty list; after that, updateAuditFormRecyclerView
     * hands it each new list through updateList.
     */
    private val auditAdapter = AuditFormAdapter(auditList)
    private var isLoading = false
    /**
     * Starts at 1 and grows by one per load-more; a refresh or resume starts again at 1.
     */
    private var currentPage = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audit_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureAuditRecyclerView()
        // The spinner is turned on before onResume starts the first fetch, and
        // dismissSwipeRefreshing turns it off when any reply arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            currentPage = 1
            getAuditFormFromServer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetches page 1 on every resume, including when returning from the audit web view.
        currentPage = 1
        getAuditFormFromServer()
    }

    private fun configureAuditRecyclerView() {
        val mLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.auditFormRecyclerView).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.auditFormRecyclerView).adapter = auditAdapter
        // Shows the rows already stored in the database before the server answers.
        updateAuditFormRecyclerView()
        requireView().findViewById<RecyclerView>(R.id.auditFormRecyclerView).addOnScrollListener(object: PaginationScrollListener(mLayoutManager) {
            // These overrides return fixed values; whether to load more is decided inside
            // loadMoreItems using the fragment's own isLoading.
            override fun isLastPage(): Boolean = (false)
            override fun getTotalPageCount(): Int = (0)
            override fun isLoading(): Boolean = (false)

            override fun loadMoreItems() {
                // Load the next page once the last item is visible and no request is running
                if (mLayoutManager.findLastVisibleItemPosition() == auditList.count()-1 && !this@AuditForm.isLoading){
                    this@AuditForm.isLoading = true
                    // Incremented before the fetch so the request asks for the next page, for
                    // example 1 becomes 2.
                    currentPage++
                    getAuditFormFromServer()
                }
            }

            override fun configureIndicatorColor(firstVisibleItemPosition: Int) {}
        })

        auditAdapter.setItemClickListener(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                val intent = Intent(requireContext(), AuditFormWebView::class.java).apply {
                    // The position indexes the same list that was last handed to the adapter, so
                    // the row and the audit match. The DBAudit is read back with
                    // getSerializableExtra in AuditFormWebView.
                    putExtra("audit", auditList[position])
                }
                startActivity(intent)
            }
        })
    }

    private fun getAuditFormFromServer(){
        // Without a context the fragment is detached, so the request is skipped and requireContext
        // is never called.
        if (context != null) {
            ApiAuditHandler().getAuditForm(requireContext(), currentPage, object: ApiListener<String> {
                override fun success(response: String) {
                    dismissSwipeRefreshing()
                    // The response string is not used; the list is rebuilt from the database
                    // instead.
                    updateAuditFormRecyclerView()
                    // Cleared only after the new rows are in place, so a scroll during the request
                    // cannot start a second page load.
                    isLoading = false
                }

                // The user may have left the screen before the reply: then there is no context
                // to show it in.
                override fun failure(response: String) {
                    dismissSwipeRefreshing()
                    Toast.showToast(context ?: return, response)
                }

                // An expired token is handled like a failure: the spinner stops and the message is
                // shown.
                override fun tokenExpired(response: String) {
                    dismissSwipeRefreshing()
                    Toast.showToast(context ?: return, response)
                }
            })
        }
    }

    private fun updateAuditFormRecyclerView(){
        // The cast assumes DBAuditHandler returns an ArrayList. The field is reassigned so that
        // the click handler indexes the new list.
        auditList = getAuditFormFromDatabase() as ArrayList<DBAudit>
        auditAdapter.updateList(auditList)
    }

    private fun getAuditFormFromDatabase(): List<DBAudit> {
        return DBAuditHandler().allAudit
    }

    private fun dismissSwipeRefreshing(){
        // requireView throws once the view is gone, so the spinner is touched only while the
        // fragment is visible.
        if (isVisible) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }
}
