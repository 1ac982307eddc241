/*
 * Lists a bundle's courses, one row per DBBundleCourse with its name, time spent, progress
 * percentage and image. The list is swapped whole through updateBundle. Row taps go to the
 * callback given to setItemClick, which must be set before any row is tapped.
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
import com.obvevio.hiuphub_android.support.database.tables.DBBundleCourse
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.DateUtils

/**
 *   An BundleName Recycler Adapter
 */

class BundleNameAdapter (var courseList: List<DBBundleCourse>): RecyclerView.Adapter<BundleNameAdapter.BundleNameViewHolder>(){
    /**
     * Left unset until setItemClick runs; a tap before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickCallback: ClickCallback
    fun setItemClick(clickCallback: ClickCallback){
        this.clickCallback = clickCallback
    }
    class BundleNameViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleNameViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_bundle_name, parent, false)
        return BundleNameViewHolder(v)
    }

    override fun getItemCount() = courseList.size

    override fun onBindViewHolder(viewHolder: BundleNameViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val course = courseList[position]
        viewHolder.itemView.findViewById<CustomTextView>(R.id.titleTV).text  = course.name
        // The label and the formatted duration are joined with one space, and
        // DateUtils.getTimeSpent decides how timeSpent is formatted.
        viewHolder.itemView.findViewById<CustomTextView>(R.id.timeSpentTV).text  = context.getString(R.string.timeSpent) + " " + DateUtils.getTimeSpent(course.timeSpent, viewHolder.itemView.context)
        // A progress value of 75 shows as "75%".
        viewHolder.itemView.findViewById<CustomTextView>(R.id.statusPercentTV).text  = "${course.progress}%"
        // The placeholder shows while the image loads, and the fallback shows when imageUrl is
        // null.
        Glide.with(context).load(course.imageUrl).placeholder(R.drawable.ic_image_placeholder).fallback(R.drawable.ic_image_placeholder).into(viewHolder.itemView.findViewById<ImageView>(R.id.backgroundIV))
        viewHolder.itemView.findViewById<CustomTextView>(R.id.statusTV).text  = context.getString(R.string.complete)
        // The position is captured when the row is bound, and the data argument is always an empty
        // string.
        viewHolder.itemView.setOnClickListener{ clickCallback.onClick(position, "") }
    }
    /** update course list and refresh adapter data */
    fun updateBundle(courseList: List<DBBundleCourse>){
        this.courseList = courseList
        // Rebinds every visible row, since no per-item change is reported.
        notifyDataSetChanged()
    }
}
