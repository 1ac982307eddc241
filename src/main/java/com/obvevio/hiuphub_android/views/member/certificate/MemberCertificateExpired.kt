/*
 * Lists expired member certificates in a RecyclerView and opens MemberCertificateDetailView for
 * the one tapped. Once the view is created it attaches the adapter, fills it from the database
 * handler's expired certificates and turns off pull-to-refresh. A tap is resolved by position in
 * memberCertificatesList, which is replaced on each load and also handed to the adapter, so both
 * hold the same list.
 */
package com.obvevio.hiuphub_android.views.member.certificate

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
import com.obvevio.hiuphub_android.support.database.handler.DBMemberCertificateHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.member.certificate.adapter.CertificateAdapter

class MemberCertificateExpired : Fragment() {

    private var memberCertificatesList = arrayListOf<DBMemberCertificate>()
    /**
     * Built with the initial empty list; updateCertificatesRecyclerView later gives the adapter
     * the loaded list.
     */
    private val certificateAdapter = CertificateAdapter(memberCertificatesList)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_certificate_expired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureRecyclerView()
        // Refresh is disabled and the spinner cleared, since the list is loaded once from the
        // database when the view is created.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    private fun configureRecyclerView(){
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.expiredCertificateRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.expiredCertificateRecyclerView).adapter = certificateAdapter
        loadCertificates()
        certificateAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int,data: Any) {
                // The certificate goes as a Serializable extra under the key the detail activity
                // reads with getSerializableExtra.
                val intent = Intent(context!!, MemberCertificateDetailView::class.java)
                    .apply {
                        putExtra("dbMemberCertificate", memberCertificatesList[position]) }
                startActivity(intent)
            }

        })
    }

    private fun loadCertificates() {
        updateCertificatesRecyclerView()
    }

    private fun updateCertificatesRecyclerView(){
        // Reassigning the field keeps click lookups on the same list the adapter now shows.
        memberCertificatesList = getExpiredCertificates() as ArrayList<DBMemberCertificate>
        certificateAdapter.updateDataList(memberCertificatesList)
    }

    private fun getExpiredCertificates(): List<DBMemberCertificate>? {
        return DBMemberCertificateHandler().expiredMemberCertificate
    }

}
