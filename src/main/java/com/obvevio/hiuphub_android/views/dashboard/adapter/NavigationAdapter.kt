/*
 * Shows navigation menu rows in a RecyclerView, each with a title and a Glide-loaded icon on a
 * tinted background. The shape of that background depends on where the row sits in the list: the
 * first and last rows get their own drawables. The tint colour comes from ColorManager on every
 * bind. A tap reports only the row position through the ClickCallback set by setItemClick, which
 * must be set before any row is tapped.
 */
package com.obvevio.hiuphub_android.views.dashboard.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.dashboard.model.NavigationModel

class NavigationAdapter(private var dataList: List<NavigationModel>) :
    RecyclerView.Adapter<NavigationAdapter.DataViewHolder>() {
    private lateinit var clickCallback: ClickCallback
    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }
    class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val navTitleTV: TextView = itemView.findViewById(R.id.navTitleTV)
        val navIcon: ImageView = itemView.findViewById(R.id.navIcon)
        val iconParentLayout: LinearLayout = itemView.findViewById(R.id.iconParentLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_nav_menu, parent, false)
        return DataViewHolder(view)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val data = dataList[position]
        with(holder){
            navTitleTV.text= data.title
            Glide.with(holder.itemView.context)
                .load(data.thumb)
                .into(navIcon)

            iconParentLayout.setBackgroundColor(Color.parseColor(ColorManager.getColor()))
            // Example with five rows: row 0 gets the top shape, row 4 the bottom shape, and rows 1
            // to 3 the middle shape. With one row, position 0 is also the last, but the top branch
            // is checked first and wins.
            if (position == 0) {
                iconParentLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.nav_drawable_top
                )

            } else if (position == dataList.size - 1) {
                iconParentLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.nav_drawable_bottom
                )
            } else {
                iconParentLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.nav_drawable_middle
                )
            }
            val drawable =  iconParentLayout.background
            // SRC_IN keeps the drawable's shape and alpha but paints it in the ColorManager
            // colour; Color.parseColor throws IllegalArgumentException if that string is not a
            // colour it can parse.
            drawable.colorFilter = PorterDuffColorFilter(
                Color.parseColor(ColorManager.getColor()),
                PorterDuff.Mode.SRC_IN
            )
        }

        holder.itemView.setOnClickListener(View.OnClickListener {
            // The second argument is always an empty string, so handlers can tell rows apart only
            // by position.
            clickCallback.onClick(position,"")
        })
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
    /**
     * The first and last shapes depend on the list size, so a new list needs the full rebind that
     * notifyDataSetChanged gives.
     */
    fun updateNavigationList(dataList: List<NavigationModel>) {
        this.dataList = dataList
        notifyDataSetChanged()
    }
}
