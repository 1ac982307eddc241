/*
 * Adapter for bundle rows: a tap on a row or on its purchase button is forwarded to a
 * ClickCallback with the row position and an empty string. The callback must be set through
 * setItemClick before any tap, because the lateinit field throws when read unset.
 */
package com.obvevio.hiuphub_android.views.purchase.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class PurchaseBundleAdapter(val list: List<String>): RecyclerView.Adapter<PurchaseBundleAdapter.PurchaseBundleViewHolder>() {

    private lateinit var clickCallback: ClickCallback
    fun  setItemClick(callback: ClickCallback) {
        clickCallback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseBundleViewHolder {
        // No parent is passed, so layout parameters on the row's root are not applied against the
        // list.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_purchase_bundles, null, false)
        return PurchaseBundleViewHolder(v)
    }

    override fun onBindViewHolder(holder: PurchaseBundleViewHolder, position: Int) {
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickCallback.onClick(position, "")
            }

        })

        holder.purchaseBundleBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickCallback.onClick(position, "")
            }

        })
    }

    /**
     * The count is fixed at five and does not depend on list, so five rows appear whatever it
     * holds.
     */
    override fun getItemCount(): Int {
        return 5
    }

    class PurchaseBundleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val priceTV: TextView = itemView.findViewById(R.id.priceTV)
        val purchaseBundleBtn: TextView = itemView.findViewById(R.id.purchaseBundleBtn)
        val seePurchaseBundleCoursesTV: TextView = itemView.findViewById(R.id.seePurchaseBundleCoursesTV)
    }
}
