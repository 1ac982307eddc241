/*
 * Lists the member's active certificates from the local database in a RecyclerView and opens
 * MemberCertificateDetailView for a tapped row, passing that certificate as an extra. The list is
 * loaded once, when the view is created.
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

class MemberCertificateActive : Fragment() {

    /**
     * This list is replaced, not refilled, on each load. The click handler reads this field, so it
     * must stay the same list the adapter was last given for positions to match.
     */
    private var memberCertificatesList: ArrayList<DBMemberCertificate> = ArrayList()

    /**
     * Built with the empty initial list; the real data arrives later through updateDataList.
     */
    private val certificateAdapter = CertificateAdapter(memberCertificatesList)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_certificate_active, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureRecyclerView()

        // Pull-to-refresh is switched off and its spinner hidden, so the list only changes when
        // the view is recreated.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

    }

    private fun configureRecyclerView() {

        val mLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.activeCertificateRecyclerView).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.activeCertificateRecyclerView).adapter = certificateAdapter

        loadCertificates()

        certificateAdapter.setItemClick(object : ClickCallback{

            override fun onClick(position: Int, data: Any) {

                // context!! throws if the fragment is detached when the tap arrives.
                val intent = Intent(context!!,MemberCertificateDetailView::class.java)
                intent.putExtra("dbMemberCertificate", memberCertificatesList[position])
                startActivity(intent)

            }

        })

    }

    private fun loadCertificates() {

        updateCertificatesRecyclerView()

    }

    private fun updateCertificatesRecyclerView() {

        // The cast needs the handler's list to be an ArrayList at runtime, or a ClassCastException
        // is thrown.
        memberCertificatesList = getActiveCertificates() as ArrayList<DBMemberCertificate>
        certificateAdapter.updateDataList(memberCertificatesList)

    }

    private fun getActiveCertificates(): List<DBMemberCertificate> {

        return DBMemberCertificateHandler().activeMemberCertificate

    }

}
