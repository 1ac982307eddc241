/*
 * Shows the user's active certificates in a paged list with pull-to-refresh, and opens a detail
 * screen when one is tapped. The rows always come from the local database through
 * DBCertificatesHandler. The requests made through ApiCertificatesHandler only trigger a reread,
 * and their response value is never used here. The first load, swipe refresh and scroll paging
 * share a page number and a loading flag: a swipe resets the page to 1, reaching the last row
 * advances it, and a failed scroll load steps it back.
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

class CertificateActive : Fragment() {
    /**
     * Only the scroll path sets this, and every callback clears it. It blocks a second page
     * request while one is in flight, and it tells the failure callbacks whether the page number
     * was advanced.
     */
    private var isCertificatesLoading : Boolean = false
    /**
     * Holds the rows currently shown. Each reread replaces this list rather than changing it, and
     * the click handler indexes into whichever list is current.
     */
    private var certificatesList : ArrayList<DBCertificates> = ArrayList()
    private val certificateAdapter : ClipboardCertificateAdapter = ClipboardCertificateAdapter(certificatesList)
    /**
     * Page sent with the next request. It starts at 1 and returns to 1 on every swipe refresh.
     */
    private var certificateCurrentPage : Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View = inflater.inflate(R.layout.fragment_certificate_active, container, false)
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the inflated view through requireView, so it can only run once onCreateView has
        // returned the view.
        configureRecyclerView()

        // loading data
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        loadCertificates()

        // swipe refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // Only the page is reset and the list is not cleared, so old rows stay visible until
            // the reread after a successful reply.
            certificateCurrentPage = 1
            loadCertificates()
        }
    }

    private fun configureRecyclerView() {
        val layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.activeCertificateRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.activeCertificateRecyclerView).adapter = certificateAdapter

        // Fills the list from the database before any request, so certificates already stored show
        // while the first load runs.
        updateCertificatesRecyclerView()

        // handle on item click (open certificate details)
        certificateAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                val intent = Intent(context!!, CertificateDetailView::class.java)
                // The key and the Serializable extra must match what CertificateDetailView reads
                // in onCreate.
                intent.putExtra("dbCertificate", certificatesList[position])
                startActivity(intent)
            }
        })

        // load more when scrolling
        requireView().findViewById<RecyclerView>(R.id.activeCertificateRecyclerView).addOnScrollListener(object: PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                //load more data till the end of the active certificates shown
                if (layoutManager.findLastVisibleItemPosition() == certificatesList.size - 1 && !isCertificatesLoading) {
                    isCertificatesLoading = true
                    certificateCurrentPage = certificateCurrentPage.plus(1)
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

    private fun loadCertificates() {
        // Without a context no request is made and no callback runs, so the spinner and loading
        // flag keep their current state.
        if (context != null) {
            ApiCertificatesHandler().getCertificates(requireContext(), certificateCurrentPage, object : ApiListener<Any> {
                override fun success(response: Any) {
                    // The response argument is ignored; the new rows come from the database reread
                    // on the next line.
                    dismissSwipeRefreshing()
                    updateCertificatesRecyclerView()
                    isCertificatesLoading = false
                }

                override fun failure(response: Any) {
                    // error: a page that failed is asked for again at the next scroll to the end
                    if (isCertificatesLoading) certificateCurrentPage--
                    isCertificatesLoading = false
                    // The failure payload is cast to String for the toast, so
                    // ApiCertificatesHandler must pass a String here.
                    context?.let { Toast.showToast(it, response as String) }
                    dismissSwipeRefreshing()
                }

                override fun tokenExpired(response: Any) {
                    // Resets the page and flag the same way as failure, but shows no message.
                    if (isCertificatesLoading) certificateCurrentPage--
                    isCertificatesLoading = false
                    dismissSwipeRefreshing()
                }
            })
        }
    }

    private fun updateCertificatesRecyclerView() {
        // The cast requires getActiveCertificates to return an ArrayList.
        certificatesList = getActiveCertificates() as ArrayList<DBCertificates>
        certificateAdapter.updateDataList(certificatesList)
    }

    private fun getAllCertificates() : List<DBCertificates> {
        return DBCertificatesHandler().getAllCertificates()
    }

    private fun getActiveCertificates() : List<DBCertificates> {
        return DBCertificatesHandler().getActiveCertificates()
    }

    private fun dismissSwipeRefreshing() {
        // A reply can land after the user left this tab, when there is no view to update.
        val view = view ?: return
        if (view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

}
