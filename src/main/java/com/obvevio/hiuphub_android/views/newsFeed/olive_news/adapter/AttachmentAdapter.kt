/*
 * Lists a fixed set of news attachments in a RecyclerView, one inflated row per entry, and answers
 * a tap on any row with a toast naming that row's position.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNewsAttachment

class AttachmentAdapter(val attachmentList: List<DBOliveNewsAttachment>) : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        /**
         * The parent is passed with attachToRoot false, so the row gets the parent's layout params
         * and RecyclerView attaches it itself.
         */
        return AttachmentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_olive_news_attachment, parent, false))
    }

    override fun getItemCount(): Int {
        return attachmentList.size
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val attachment = attachmentList[position]
        // The listener keeps the position from bind time, so the third row shows "Position: 2"
        // because positions start at zero.
        holder.itemView.setOnClickListener {
            Toast.showToast(holder.itemView.context, "Position: $position")
        }
    }

}
