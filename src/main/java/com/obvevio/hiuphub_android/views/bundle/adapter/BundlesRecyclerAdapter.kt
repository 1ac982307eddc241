/*
 * Lists bundles, one row per DBBundle showing its package name, image and last-update date. The
 * owner replaces the whole list with updateBundle. It receives row taps through the callback given
 * to setItemClick, which must be called before any row is tapped.
 */
package com.obvevio.hiuphub_android.views.bundle.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.DateUtils

/***
 *  An bundle recycler adapter
 */

class BundlesRecyclerAdapter (var bundleList: List<DBBundle>): RecyclerView.Adapter<BundlesRecyclerAdapter.BundlesViewHolder>(){
    private lateinit var clickCallback: ClickCallback
    fun setItemClick(clickCallback: ClickCallback){
        this.clickCallback = clickCallback
    }
    class BundlesViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundlesViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_bundles, parent, false)
        return BundlesViewHolder(v)
    }

    override fun getItemCount() = bundleList.size

    override fun onBindViewHolder(holder: BundlesViewHolder, position: Int) {
        val context = holder.itemView.context
        val bundle = bundleList[position]
        holder.itemView.findViewById<CustomTextView>(R.id.titleTV).text  = bundle.packageName
        // The app launcher icon shows while the image loads and also when imageUrl is null.
        Glide.with(context).load(bundle.imageUrl).placeholder(R.mipmap.ic_launcher).fallback(R.mipmap.ic_launcher).into(holder.itemView.findViewById<ImageView>(R.id.backgroundIV))
        // Only when updatedAt is present is the date formatted, as abbreviated month, two-digit
        // day and four-digit year.
        if (bundle.updatedAt != null) holder.itemView.findViewById<CustomTextView>(R.id.dateTV).text  = DateUtils.formatDate(bundle.updatedAt!!.date, "MMM dd, yyyy")
        // Passes the position bound at this time, with an empty string as data.
        holder.itemView.setOnClickListener{ clickCallback.onClick(position, "") }
    }
    /** update Bundle response and refresh adapter data */
    fun updateBundle(bundleList: List<DBBundle>){
        this.bundleList = bundleList
        // Redraws all rows, because no finer change notification is sent.
        notifyDataSetChanged()
    }
}
