/*
 * Lists DBMemberDocument entries in a RecyclerView and looks up each entry's documentId through
 * DBDocumentHandler to show that document's name beside a forward icon tinted with
 * ColorManager.color. The lookup runs again each time a row is bound, so the shown name reflects
 * the store at bind time. Only rows whose lookup succeeds are clickable, and a tap passes the
 * row's position and an empty string to the callback registered through setItemClick.
 * updateDocumentList replaces the list and rebinds all rows.
 */
package com.obvevio.hiuphub_android.views.wallet.documents.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBDocumentHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class DocumentActiveAdapter(private var memberDocumentList: List<DBMemberDocument>): RecyclerView.Adapter<DocumentActiveAdapter.DocumentViewHolder>() {

    class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleTV = itemView.findViewById<TextView>(R.id.titleTV)
        val forwardIV = itemView.findViewById<ImageView>(R.id.forwardIV)
    }

    /**
     * This must be set through setItemClick before a resolved row is tapped, or the lateinit read
     * throws.
     */
    private lateinit var clickCallback : ClickCallback

    fun setItemClick(clickCallback : ClickCallback){
        this.clickCallback = clickCallback
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // without adding it, and the RecyclerView attaches the row itself later.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_clipboard_document,parent, false)
        return DocumentViewHolder(view)
    }

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        val document = memberDocumentList[position]

        // Look up the document record behind this member document
        val particularDocument = DBDocumentHandler().getParticularDocument(document.documentId)
        // Title and click handler are applied only when the record is found, else a recycled row
        // is cleared of its last document's; the icon tint below applies to every row.
        if(particularDocument != null){
            holder.titleTV.text = particularDocument.name
            holder.itemView.setOnClickListener {
                // This uses the position captured when the row was bound, and that position is
                // refreshed because updateDocumentList rebinds every row.
                clickCallback.onClick(position,"")
            }
        } else {
            holder.titleTV.text = ""
            holder.itemView.setOnClickListener(null)
        }
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.color))
    }

    override fun getItemCount(): Int {

        return memberDocumentList.size
    }

    fun updateDocumentList(memberDocumentList: List<DBMemberDocument>){
        this.memberDocumentList = memberDocumentList
        notifyDataSetChanged()
    }


}
