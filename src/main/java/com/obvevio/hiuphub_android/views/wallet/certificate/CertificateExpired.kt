/*
 * Lists the user's expired certificates, reading rows from the local database and asking the
 * server for more on pull-to-refresh or on scrolling to the end. configureRecyclerView binds the
 * adapter, fills it from the database, opens CertificateDetailView on a tap and attaches the
 * pagination listener. loadCertificates calls ApiCertificatesHandler for certificateCurrentPage
 * and, on success, re-reads the expired rows into the list. certificatesList,
 * certificateCurrentPage and isCertificatesLoading are shared by the scroll, refresh and reply
 * callbacks.
 */
package com.obvevio.hiuphub_android.views.wallet.certificate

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
import com.obvevio.hiuphub_android.support.apiHandlers.ApiCertificatesHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBCertificatesHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.wallet.certificate.adapter.ClipboardCertificateAdapter

class CertificateExpired : Fragment() {

    private var certificatesList = arrayListOf<DBCertificates>()
    /**
     * Built with the initial empty list; later rows reach it only through updateDataList.
     */
    private val certificateAdapter = ClipboardCertificateAdapter(certificatesList)
    private var isCertificatesLoading = false
    /**
     * Page number sent to the server; a refresh resets it to 1 and each scroll-triggered fetch
     * raises it by one.
     */
    private var certificateCurrentPage = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_certificate_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run here, after the view exists, because configureRecyclerView looks its views up
        // through requireView.
        configureRecyclerView()

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // A refresh starts again from the first page; it does not set
                // isCertificatesLoading, so if it fails the page stays at 1.
                certificateCurrentPage = 1
                loadCertificates()
            }
        })
    }

    private fun configureRecyclerView(){
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.expiredCertificateRecyclerView).apply {
            layoutManager = linearLayoutManager
            adapter = certificateAdapter
        }
        // Shows whatever expired certificates are already stored before any request is made.
        updateCertificatesRecyclerView()

        certificateAdapter.setItemClick(object : ClickCallback{
            override fun onClick(position: Int, data: Any) {
                // The position indexes the fragment's certificatesList, the same list last handed
                // to the adapter, and the chosen row is passed under the "dbCertificate" key.
                val intent = Intent(context!!,CertificateDetailView::class.java)
                intent.putExtra("dbCertificate", certificatesList[position])
                startActivity(intent)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.expiredCertificateRecyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager){
            override fun loadMoreItems() {
                // Fires only when the last visible row is the last of the expired certificates
                // shown (20 shown means row 19) and no fetch is in flight.
                if (linearLayoutManager.findLastVisibleItemPosition() == certificatesList.size -1 && !isCertificatesLoading){
                    // The flag is set before the request so repeated scroll callbacks don't fetch
                    // the same page twice. Every reply clears it; a failed page is asked for again.
                    isCertificatesLoading = true
                    // Example: once page 2 has been fetched, reaching the last row asks for page
                    // 3.
                    certificateCurrentPage++
                    loadCertificates()
                }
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

            override fun configureIndicatorColor(firstVisibleItemPosition: Int) {
            }
        })
    }

    private fun loadCertificates(){
        // Skips the request when the fragment is no longer attached, since the handler needs a
        // Context.
        if (context!=null){
            ApiCertificatesHandler().getCertificates(requireContext(), certificateCurrentPage, object : ApiListener<Any>{
                override fun success(response: Any) {
                    // The list is rebuilt from the database rather than from the response, so it
                    // shows the full result of getExpiredCertificates, not just the new page.
                    dismissSwipeRefreshing()
                    updateCertificatesRecyclerView()
                    isCertificatesLoading = false
                }

                override fun failure(response: Any) {
                    // Only a scroll-triggered fetch sets the flag, so only it is rolled back: a
                    // failed page 3 returns the counter to 2, and the next scroll asks for 3
                    // again.
                    if (isCertificatesLoading) certificateCurrentPage--
                    isCertificatesLoading = false
                    // The toast is skipped if the fragment was detached while the request ran; the
                    // failure payload is used as the message text.
                    context?.let { Toast.showToast(it, response as String) }
                    dismissSwipeRefreshing()
                }

                override fun tokenExpired(response: Any) {
                    // Same rollback as a failure, but without a toast.
                    if (isCertificatesLoading) certificateCurrentPage--
                    isCertificatesLoading = false
                    dismissSwipeRefreshing()
                }
            })
        }
    }


    private fun updateCertificatesRecyclerView(){
        // Replaces the field itself, so the click handler reads the same rows the adapter was just
        // given.
        certificatesList = getExpiredCertificates() as ArrayList<DBCertificates>
        certificateAdapter.updateDataList(certificatesList)
    }

    private fun getAllCertificates(): List<DBCertificates>{
        return DBCertificatesHandler().getAllCertificates()
    }

    private fun getExpiredCertificates(): List<DBCertificates>{
        return DBCertificatesHandler().getExpiredCertificates()
    }

    private fun dismissSwipeRefreshing() {
        // A reply can land after the user left this tab, when there is no view to update.
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) ?: return
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }
}
