/*
 * Lists the member's active documents. The list is read from the local database, not from the API
 * response. On view creation it binds the adapter, fills the list from the database and starts an
 * API fetch of page 1. Only a successful fetch rereads the database, and pull-to-refresh repeats
 * the same fetch. Each refill switches between the empty layout and the list, then broadcasts
 * "10002" so the parent Documents fragment can hide or show its header.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.ApiDocumentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBMemberDocumentHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.wallet.documents.adapter.DocumentActiveAdapter


class DocumentsActive : Fragment() {
    private var isLoading = false
    /**
     * Replaced with a new list on every refill. The click handler indexes this field, so positions
     * match the list last given to the adapter.
     */
    private var documentList: ArrayList<DBMemberDocument> = ArrayList()
    /**
     * Built when the fragment is created, before any view exists, holding the initial empty list.
     */
    private val documentAdapter = DocumentActiveAdapter(documentList)
    private var currentPage = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_documents_active, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDocumentRecyclerView()
        loadDocuments()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadDocuments()
        }
        // Runs after configureDocumentRecyclerView has already refilled once, so for an empty list
        // it hides the empty layout again until the next refill.
        requireView().findViewById<LinearLayout>(R.id.noDataLayot).visibility = View.GONE
    }

    /**
     * Callers pass whether the list is empty, so "hasData" true means no documents.
     */
    fun fireNoDocumentBroadcast(status: Boolean){
        val intent = Intent("10002")
        intent.putExtra("hasData", status)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    private fun configureDocumentRecyclerView(){
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).adapter = documentAdapter
        // Fills the list from the database straight away, before the network call started in
        // onViewCreated returns.
        updateDocumentRecyclerView()
        documentAdapter.setItemClick(object: ClickCallback {
            override fun onClick(position: Int, data: Any) {
                val intent = Intent(context, DocumentDetailView::class.java)
                // Reads documentList at click time, matching the adapter's current positions.
                intent.putExtra("dbMemberDocument", documentList[position])
                startActivity(intent)
            }
        })
    }

    private fun loadDocuments(){
        // Stops when the fragment is detached. The code below still assumes a view is present.
        if (context == null)
            return
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // Always asks for page 1. The response string is not read here, and the list changes only
        // through the database reread on success.
        ApiDocumentHandler().getDocuments(requireContext(), 1, object: ApiListener<String> {
            override fun success(response: String) {
                // The user may have switched tab or left the screen: the view is gone, and the list
                // is read again when a view is made.
                if (view == null) return
                dismissSwipeRefreshing()
                updateDocumentRecyclerView()
                isLoading = false
            }

            // On failure or an expired token, only the spinner stops, and the list keeps its last
            // contents.
            override fun failure(response: String) {
                dismissSwipeRefreshing()
            }

            override fun tokenExpired(response: String) {
                dismissSwipeRefreshing()
            }
        })
    }

    private fun updateDocumentRecyclerView(){
        // The cast requires the handler to return an ArrayList at runtime.
        documentList = getActiveDocumentFromDB() as ArrayList<DBMemberDocument>
        documentAdapter.updateDocumentList(documentList)
        if (documentList.isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.noDataLayot).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).visibility = View.GONE
        }else{
            requireView().findViewById<LinearLayout>(R.id.noDataLayot).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).visibility = View.VISIBLE
        }
        fireNoDocumentBroadcast(documentList.isEmpty())
    }

    private fun getActiveDocumentFromDB(): List<DBMemberDocument>{
        return DBMemberDocumentHandler().getActiveMemberDocument()
    }

    private fun dismissSwipeRefreshing(){
        // isVisible is false once the fragment is hidden or detached, so a late callback does not
        // touch a missing view.
        if (isVisible) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
        }
    }
}
