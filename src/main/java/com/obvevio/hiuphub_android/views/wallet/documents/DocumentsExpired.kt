/*
 * Shows the member's expired documents, read from the local database, in a pull-to-refresh list.
 * When the view is created the list is filled from the database, and a fetch of the first page of
 * documents is started; pulling to refresh starts the same fetch. The fetch's response string is
 * never read: on success the list is rebuilt from the database. Tapping a row opens the detail
 * screen for that document.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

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
import com.obvevio.hiuphub_android.support.apiHandlers.ApiDocumentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBMemberDocumentHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.wallet.documents.adapter.DocumentExpiredAdapter

class DocumentsExpired : Fragment() {

    private var isLoading = false
    private var documentList = ArrayList<DBMemberDocument>()
    /**
     * Built once around the first, empty list; every later list reaches the adapter through
     * updateDocumentList.
     */
    private val documentAdapter = DocumentExpiredAdapter(documentList)
    private var currentPage = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_documents_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is set up before the fetch, so stored documents show at once instead of waiting
        // for the network.
        configureDocumentRecyclerView()
        loadDocuments()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadDocuments()
        }
    }

    private fun loadDocuments() {
        // Without a context the fragment is not attached, so no fetch starts and the spinner is
        // left untouched.
        if (context != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                true
            val apiDocumentHandler = ApiDocumentHandler()
            // Page 1 is requested on every call, whether first load or refresh.
            apiDocumentHandler.getDocuments(requireContext(), 1, object : ApiListener<String>{
                override fun success(response: String) {
                    // Every outcome clears the spinner, but only success reloads the list from the
                    // database.
                    dismissSwipeRefreshing()
                    updateDocumentRecyclerView()
                    isLoading = false
                }

                override fun failure(response: String) {
                    dismissSwipeRefreshing()
                }

                override fun tokenExpired(response: String) {
                    dismissSwipeRefreshing()
                }
            })
        }
    }

    private fun configureDocumentRecyclerView() {
        // to arrange the items in a vertical wise
        val linearLayout = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).layoutManager =
            linearLayout
        requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).adapter =
            documentAdapter

        documentAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                Intent(context, DocumentDetailView::class.java).let {
                    // The position indexes the field documentList, which each update replaces with
                    // the same list handed to the adapter, so rows and indices match.
                    it.putExtra("dbMemberDocument", documentList[position])
                    startActivity(it)
                }
            }
        })
        updateDocumentRecyclerView()
    }

    private fun updateDocumentRecyclerView() {
        // The field is reassigned rather than refilled, so the click handler reads the newest
        // list.
        documentList = getExpiredDocumentFromDB() as ArrayList<DBMemberDocument>
        documentAdapter.updateDocumentList(documentList)
    }

    private fun getExpiredDocumentFromDB(): List<DBMemberDocument> {
        return DBMemberDocumentHandler().getExpiredMemberDocument()
    }

    private fun dismissSwipeRefreshing() {
        // isVisible is false once the view is gone or hidden, so a late callback skips
        // requireView, which would throw without a view.
        if (this.isVisible && requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
            }
        }
    }
}
