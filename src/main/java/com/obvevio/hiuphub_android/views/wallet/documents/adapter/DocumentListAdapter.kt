/*
 * Lists DBDocumentToAdd entries in a RecyclerView using row_document_add rows, each showing the
 * name, a forward icon tinted with ColorManager.color and a bottom divider. A tap on any row
 * passes its position and an empty string to the callback set through setOnItemClick, which must
 * be set before the first tap or the lateinit read throws. updateDocumentList swaps in a new list
 * and rebinds every row, which also moves the hidden divider to the new last row.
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
import com.obvevio.hiuphub_android.support.database.tables.DBDocumentToAdd
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import java.util.ArrayList

class DocumentListAdapter(private var documentList:List<DBDocumentToAdd>):RecyclerView.Adapter<DocumentListAdapter.DocumentViewHolder>() {

    class DocumentViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){

        val titleTV = itemView.findViewById<TextView>(R.id.titleTV)
        val forwardIV = itemView.findViewById<ImageView>(R.id.forwardIV)
        val border = itemView.findViewById<View>(R.id.border)

    }

    private lateinit var clickCallback : ClickCallback

    fun setOnItemClick(clickCallback : ClickCallback){
        this.clickCallback = clickCallback
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_document_add,null,false)
        return DocumentViewHolder(view)
    }

    override fun getItemCount(): Int {
        return documentList.size
    }

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        holder.titleTV.text = documentList[position].name
        holder.itemView.setOnClickListener {
            clickCallback.onClick(position,"")
        }
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.color))
        // No divider below the last row
        if(position == documentList.size-1){
            holder.border.visibility = View.INVISIBLE
        }
        else{
            holder.border.visibility = View.VISIBLE
        }
    }

    fun updateDocumentList(documentList:ArrayList<DBDocumentToAdd>){
        this.documentList = documentList
        notifyDataSetChanged()
    }

}
