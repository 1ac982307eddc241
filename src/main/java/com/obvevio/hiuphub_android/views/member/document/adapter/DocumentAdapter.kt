/*
 * Lists member documents by name in a RecyclerView. A tap on a row reports that row's position to
 * a ClickCallback registered with setItemClick. updateDocumentList replaces the backing list and
 * rebinds every row.
 */
package com.obvevio.hiuphub_android.views.member.document.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.tables.DBRecordMemberDocument
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class DocumentAdapter(private var memberDocumentList: List<DBRecordMemberDocument>) : RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder>() {

    // click Listener
    private lateinit var clickCallback: ClickCallback

    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById<CustomTextView>(R.id.titleTV)
        val forwardIV: ImageView = itemView.findViewById(R.id.forwardIV)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_clipboard_document, parent, false)
        return DocumentViewHolder(view)
    }

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        val document = memberDocumentList[position]

        holder.titleTV.text = document.documentName

        // The position is captured at bind time. updateDocumentList rebinds all rows, so the
        // captured positions stay in step with the list.
        holder.itemView.setOnClickListener {
            clickCallback.onClick(position, "")
        }

        // The arrow is tinted on each bind; Color.parseColor throws if ColorManager returns a
        // string it cannot parse.
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.getColor()))
    }

    override fun getItemCount(): Int {
        return memberDocumentList.size
    }

    /**
     * notifyDataSetChanged redraws every row, because the new list may differ in any position or
     * length.
     */
    fun updateDocumentList(memberDocumentList: List<DBRecordMemberDocument>) {
        this.memberDocumentList = memberDocumentList
        notifyDataSetChanged()
    }
}
