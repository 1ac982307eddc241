/*
 * Shows a list of MemberData rows in a RecyclerView. Each row has a Glide-loaded thumbnail, the
 * full name, a tinted forward icon and a divider. A row tap is passed to the ClickCallback from
 * setItemClick, with the row position and an empty string.
 */
package com.obvevio.hiuphub_android.views.member.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.member.pojo.MemberData
import kotlinx.android.synthetic.main.row_member_search.view.*

class MemberAdapter(var memberList: ArrayList<MemberData>) : RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {

    // Being lateinit, a row tap before setItemClick has run throws
    // UninitializedPropertyAccessException.
    lateinit var clickCallback: ClickCallback

    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    //ClickListener
    fun setItemClick(clickCallback: ClickCallback) {

        this.clickCallback = clickCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_member_search, parent, false)

        return MemberViewHolder(view)
    }

    override fun getItemCount(): Int {

        return memberList.size
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {

        val data = memberList[position]

        holder.itemView.apply {

            Glide.with(holder.itemView.context).load(data.imageUrl).into(this.thumbIV)

            nameTV.text = "${data.firstName} ${data.lastName}"

            // The listener keeps the position it was given at bind time rather than reading it
            // when the tap happens.
            setOnClickListener {
                clickCallback.onClick(position, "")
            }

            // The tint comes from a shared colour string, and parseColor throws
            // IllegalArgumentException if that string is not a valid colour format.
            val color = Color.parseColor(ColorManager.color)
            this.forwardIV.setColorFilter(color)

            // The divider is hidden under the last row, so a single row never shows it. With three
            // rows, positions 0 and 1 show it and position 2 does not.
            if (memberList.size == 1) {
                this.border.visibility = View.GONE
            } else {
                if (position == memberList.size - 1) {
                    this.border.visibility = View.GONE
                } else {
                    this.border.visibility = View.VISIBLE
                }
            }

        }
    }
}
