/*
 * Feeds a RecyclerView with one row_video row per DBVideo. Each bind loads the thumbnail into the
 * background image with Glide, keeps that image square, and shows the formatted update time when
 * there is one. Row taps go to the ClickCallback given through setItemClick. That callback must be
 * set before any row is tapped, since reading an unset lateinit field throws. updateList replaces
 * the whole list and redraws every row.
 */
package com.obvevio.hiuphub_android.views.media.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.tables.DBVideo
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.DateUtils

class MediaAdapter(private var videoList: List<DBVideo>) :
    RecyclerView.Adapter<MediaAdapter.VideoViewHolder>() {

    /**
     * Set only through setItemClick and read only inside the row click listeners.
     */
    private lateinit var clickCallback: ClickCallback
    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_video, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videoList.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {

        val posterURL = videoList[position].thumbnailUrl

        // Make the background image square once its width is known
        val viewTreeObserver = holder.itemView.findViewById<ImageView>(R.id.backgroundIV).viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener{
            val params = holder.itemView.findViewById<ImageView>(R.id.backgroundIV).layoutParams
            // Without this check, every layout pass would set the height and request another
            // layout. For example, width 300 and height 120 become a height of 300 with one
            // relayout, and the next pass returns here.
            if (params.height == holder.itemView.findViewById<ImageView>(R.id.backgroundIV).width) return@addOnGlobalLayoutListener
            params.height = holder.itemView.findViewById<ImageView>(R.id.backgroundIV).width
            holder.itemView.findViewById<ImageView>(R.id.backgroundIV).requestLayout()
        }

        // The launcher icon is used when the thumbnail URL is null.
        Glide.with(holder.itemView.context)
            .load(posterURL)
            .fallback(R.mipmap.ic_launcher)
            .into(holder.itemView.findViewById<ImageView>(R.id.backgroundIV))

        // The position is the one captured at bind time, sent with an empty string.
        holder.itemView.setOnClickListener { clickCallback.onClick(position, "") }


        if(videoList[position].updatedAt != null)
        {
            // The date is formatted only when updatedAt is set.
            holder.dateTV.text = DateUtils.formatDate(videoList[position].updatedAt!!.date, "yyyy-MM-dd HH:mm:ss")
        }
    }

    fun updateList(videoList: List<DBVideo>) {
        this.videoList = videoList
        // Redraws every row, because no per-item change is reported.
        notifyDataSetChanged()
    }

    class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById<TextView>(R.id.videoDateTV)
    }
}
