/*
 * Shows one row_media card per DBVideoCategory with its name as the title. Every card is tinted
 * with the same color string read from ColorManager at bind time. A tap forwards the row position
 * to the ClickCallback given through setItemClickListener, which must be set before any tap
 * because the field is lateinit. updateList swaps the list and redraws all rows.
 */
package com.obvevio.hiuphub_android.views.media.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.tables.DBVideoCategory
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class VideosCategoryRecyclerAdapter(var videoCategoryList: List<DBVideoCategory>): RecyclerView.Adapter<VideosCategoryRecyclerAdapter.VideosViewHolder>() {

   lateinit var clickCallback: ClickCallback

    fun setItemClickListener(clickCallback: ClickCallback)
    {
        this.clickCallback = clickCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_media, parent, false)
        return VideosViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videoCategoryList.size
    }

    override fun onBindViewHolder(holder: VideosViewHolder, position: Int) {
        val context = holder.itemView.context

        val category = videoCategoryList[position]
        holder.titleTV.text = category.name

        // Color.parseColor throws IllegalArgumentException if ColorManager.color is not a color
        // string it recognizes.
        holder.itemView.findViewById<CardView>(R.id.thumbParentView).setCardBackgroundColor(Color.parseColor(
            ColorManager.color))

        holder.itemView.setOnClickListener {
            // Sends the position captured when the row was bound, plus an empty string.
            clickCallback.onClick(position, "")
        }
    }

    fun updateList(videoCategoryList: List<DBVideoCategory>)
    {
        this.videoCategoryList = videoCategoryList
        // The full refresh also rebinds the click listeners, so their captured positions match the
        // new list.
        notifyDataSetChanged()
    }

    class VideosViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        /**
         * The view is found as a CustomTextView but exposed as a plain TextView, since only its
         * text is set.
         */
        val titleTV: TextView = itemView.findViewById<CustomTextView>(R.id.titleTV)
        val thumbIV: ImageView = itemView.findViewById(R.id.thumbIV)
        val backgroundIV: ImageView = itemView.findViewById(R.id.backgroundIV)
    }
}
