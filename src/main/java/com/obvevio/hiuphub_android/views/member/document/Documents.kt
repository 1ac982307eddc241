/*
 * onViewCreated reads the record member documents from the database once and binds them to a list.
 * Rows saved later by getRecordMemberDocument appear only when the view is created again. A tap
 * passes the tapped row to MemberDocumentDetailView as the "dbMemberDocument" extra.
 */
package com.obvevio.hiuphub_android.views.member.document

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBRecordMemberDocumentHandler
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.member.document.adapter.DocumentAdapter

/**
 * Documents tab of MemberDetail: the member's documents stored by getRecordMemberDocument. A tap
 * opens MemberDocumentDetailView.
 */
class Documents : Fragment() {

    val TAG = "Documents"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_member_documents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and the click handler share this one list, so a click position indexes the
        // same row that was shown.
        val documentList = DBRecordMemberDocumentHandler().getAllRecordMemberDocument()
        val documentAdapter = DocumentAdapter(documentList)
        documentAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                val intent = Intent(requireContext(), MemberDocumentDetailView::class.java)
                // putExtra takes the row as a Serializable or Parcelable value, so the detail
                // screen receives its own copy rather than this object.
                intent.putExtra("dbMemberDocument", documentList[position])
                startActivity(intent)
            }
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.documentRecyclerView)
        // requireContext is valid here because the fragment is attached while its view exists.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = documentAdapter
    }
}
