package com.obvevio.hiuphub_android.views.wallet.certificate.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

/**
 * Shows each certificate by the name of the course its certificatesId resolves to. The title and
 * click listener are set only when DBCourseHandler finds that course; otherwise the row shows no
 * title and opens nothing.
 */
class ClipboardCertificateAdapter(private var certificateList: List<DBCertificates>) :
    RecyclerView.Adapter<ClipboardCertificateAdapter.DataViewHolder>() {

    /**
     * Must be set through setItemClick before a row with a course is clicked, or the lateinit
     * access throws.
     */
    private lateinit var clickCallback: ClickCallback

    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    class DataViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById(R.id.titleTV)
        val forwardIV: ImageView = itemView.findViewById(R.id.forwardIV)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_clipboard_certificate, null, false)
        return DataViewHolder(view)
    }

    override fun getItemCount(): Int {
        return certificateList.size
    }

    override fun onBindViewHolder(viewHolder: DataViewHolder, position: Int) {
        val certificate = certificateList[position]

        val dbCourse = DBCourseHandler().getCourse(certificate.certificatesId)
        // A recycled row keeps no title or click of the certificate it showed before.
        viewHolder.titleTV.text = ""
        viewHolder.itemView.setOnClickListener(null)
        dbCourse?.let { course ->
            viewHolder.titleTV.text = course.name
            viewHolder.itemView.apply {
                setOnClickListener{
                    clickCallback.onClick(position, course)
                }
            }
        }

        // Color.parseColor throws on a string it cannot parse.
        viewHolder.forwardIV.setColorFilter(Color.parseColor(ColorManager.getColor()))

    }

    /**
     * Replaces the whole list and redraws every row.
     */
    fun updateDataList(certificateList: List<DBCertificates>) {
        this.certificateList = certificateList
        notifyDataSetChanged()
    }
}
