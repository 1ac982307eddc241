/*
 * Shows a list of DBDocument records in a RecyclerView, one row_clipboard_document row per item
 * with the document name and a forward icon tinted with ColorManager.color. The owner passes the
 * list to the constructor or swaps it later through updateDataList. setItemClick must be called
 * before any row is tapped, and a tap reports the row's position together with an empty string.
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
import com.obvevio.hiuphub_android.support.database.tables.DBDocument
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class ClipboardDocumentAdapter(var documentList: List<DBDocument>):RecyclerView.Adapter<ClipboardDocumentAdapter.DataViewHolder>() {

    class DataViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val titleTV = itemView.findViewById<TextView>(R.id.titleTV)
        val forwardIV = itemView.findViewById<ImageView>(R.id.forwardIV)
    }

    /**
     * The adapter never sets this itself, so reading it before setItemClick runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickCallback: ClickCallback

    fun setItemClick(clickCallback: ClickCallback){
        this.clickCallback = clickCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_clipboard_document,null,false)
        return DataViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documentList.size
    }

    override fun onBindViewHolder(viewHolder: DataViewHolder, position: Int) {
        val document = documentList[position]
        viewHolder.titleTV.text = document.name
        // Color.parseColor throws IllegalArgumentException if ColorManager.color is not a color
        // string it accepts.
        viewHolder.forwardIV.setColorFilter(Color.parseColor(ColorManager.color))
        viewHolder.itemView.setOnClickListener {
            clickCallback.onClick(position,"")
        }
    }

    fun updateDataList(documentList: List<DBDocument>){
        // Every visible row is rebound, because no per-item change is reported.
        this.documentList = documentList
        notifyDataSetChanged()
    }

}
