/*
 * Lists DBAuditSubmitted rows, titling each with its parent audit's name, which DBAuditHandler
 * looks up by auditId at bind time. Rows get ColorManager's tint, and taps are forwarded by
 * position to a ClickCallback. That callback must be set through setItemClickListener first,
 * because it is lateinit. updateList replaces the list and rebinds everything.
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
import com.obvevio.hiuphub_android.support.database.handler.DBAuditHandler
import com.obvevio.hiuphub_android.support.database.tables.DBAuditSubmitted
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class SubmittedAuditAdapter(private var auditList: List<DBAuditSubmitted>) :
    RecyclerView.Adapter<SubmittedAuditAdapter.AuditFormViewHolder>() {

    lateinit var clickCallback: ClickCallback

    fun setItemClickListener(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuditFormViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_audit_submitted, null, false)
        return AuditFormViewHolder(view)
    }

    override fun getItemCount(): Int {
        return auditList.size
    }

    override fun onBindViewHolder(holder: AuditFormViewHolder, position: Int) {
        val submitted = auditList[position]
        // The title comes from the audit the submission belongs to
        val particularAudit = DBAuditHandler().getParticularAudit(submitted.auditId)
        // When no audit matches, the title is left unchanged, so a recycled holder keeps whatever
        // name its previous row showed.
        if (particularAudit != null) {
            holder.titleTV.text = particularAudit.name
        }
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.getColor()))
        holder.itemView.setOnClickListener {
            // The position is the one captured at bind time, and the receiver resolves it against
            // this adapter's current list.
            clickCallback.onClick(position, "")
        }
    }

    fun updateList(auditList: List<DBAuditSubmitted>) {
        this.auditList = auditList
        notifyDataSetChanged()
    }

    class AuditFormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById<CustomTextView>(R.id.titleTV)
        val thumbIV: ImageView = itemView.findViewById(R.id.thumbIV)
        val forwardIV: ImageView = itemView.findViewById(R.id.forwardIV)
    }

}
