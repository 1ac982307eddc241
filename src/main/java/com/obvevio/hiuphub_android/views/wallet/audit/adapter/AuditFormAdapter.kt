/*
 * Lists DBAudit rows by name, tints each row's forward icon with ColorManager's current colour and
 * reports taps by position through a ClickCallback. setItemClickListener must be called before any
 * row is tapped, because clickCallback is lateinit and reading it unset throws
 * UninitializedPropertyAccessException. updateList replaces the whole list and rebinds every row.
 */
package com.obvevio.hiuphub_android.views.wallet.audit.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.tables.DBAudit
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class AuditFormAdapter(private var auditList: List<DBAudit>) :
    RecyclerView.Adapter<AuditFormAdapter.AuditFormViewHolder>() {

    lateinit var clickCallback: ClickCallback

    fun setItemClickListener(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuditFormViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_audit_form, null, false)
        return AuditFormViewHolder(view)
    }

    override fun getItemCount(): Int {
        return auditList.size
    }

    override fun onBindViewHolder(holder: AuditFormViewHolder, position: Int) {
        holder.titleTV.text = auditList[position].name
        // The colour string is read on every bind, so a changed ColorManager value shows once rows
        // rebind. parseColor throws IllegalArgumentException for a string it cannot parse.
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.getColor()))
        holder.itemView.setOnClickListener {
            // Only the bound position and an empty string are passed, so the receiver must index
            // the same list to find the audit.
            clickCallback.onClick(position, "")
        }
    }

    fun updateList(auditList: List<DBAudit>) {
        this.auditList = auditList
        notifyDataSetChanged()
    }

    class AuditFormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById<CustomTextView>(R.id.titleTV)
        val thumbIV: ImageView = itemView.findViewById(R.id.thumbIV)
        val forwardIV: ImageView = itemView.findViewById(R.id.forwardIV)
    }

}
