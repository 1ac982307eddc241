/*
 * Each row shows the certificate's course name and a forward arrow tinted with the colour string
 * from ColorManager.getColor(). A tap passes the position and the certificate to the ClickCallback
 * set by setItemClick. updateDataList swaps in a new list and rebinds every row.
 */
package com.obvevio.hiuphub_android.views.member.certificate.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

/**
 * Lists a member's certificates by course name; a tap reports the row's position.
 */
class CertificateAdapter(private var certificateList: List<DBMemberCertificate>) :
    RecyclerView.Adapter<CertificateAdapter.CertificateViewHolder>() {

    val TAG = "CertificateAdapter"

    /**
     * lateinit means setItemClick has to run before any row is tapped; otherwise the tap throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickCallback: ClickCallback

    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    class CertificateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById(R.id.titleTV)
        val forwardIV: ImageView = itemView.findViewById(R.id.forwardIV)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_member_certificate, parent, false)
        return CertificateViewHolder(view)
    }

    override fun onBindViewHolder(holder: CertificateViewHolder, position: Int) {
        val certificate = certificateList[position]
        holder.titleTV.text = certificate.courseName
        // The listener keeps the position and certificate captured at bind time.
        holder.itemView.setOnClickListener {
            clickCallback.onClick(position, certificate)
        }
        // Color.parseColor throws IllegalArgumentException if getColor returns a string it cannot
        // read, so this is evaluated on every bind.
        holder.forwardIV.setColorFilter(Color.parseColor(ColorManager.getColor()))
    }

    override fun getItemCount(): Int {
        return certificateList.size
    }

    fun updateDataList(certificateList: List<DBMemberCertificate>) {
        this.certificateList = certificateList
        // notifyDataSetChanged rebinds every visible row, which keeps the positions captured in
        // the click listeners in step with the new list.
        notifyDataSetChanged()
    }
}
