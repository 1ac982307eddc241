/*
 * Binds purchased-course records to rows that show a price and the matching course name, and
 * reports taps on a row's purchase button to a ClickCallback. The owner swaps in a new list
 * through updatePurchaseCourseList, which replaces the reference and redraws every row.
 * getItemCount and binding read whichever list is current. setItemClick must run before any tap,
 * since the lateinit callback throws when unset.
 */
package com.obvevio.hiuphub_android.views.purchase.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.tables.DBPurchaseCourse
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback

class PurchaseCourseAdapter(var purchaseCourseList: List<DBPurchaseCourse>): RecyclerView.Adapter<PurchaseCourseAdapter.PurchaseCourseViewHolder>() {

    private lateinit var clickCallback: ClickCallback
    fun  setItemClick(callback: ClickCallback) {
        clickCallback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseCourseAdapter.PurchaseCourseViewHolder {
        // Inflating without a parent drops the row root's layout parameters relative to the list.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_purchase_course, null, false)
        return PurchaseCourseViewHolder(v)
    }

    override fun getItemCount(): Int {
        return purchaseCourseList.size
    }

    override fun onBindViewHolder(holder: PurchaseCourseAdapter.PurchaseCourseViewHolder, position: Int) {
        holder.purchaseCourseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The position is captured at bind time, and the data argument is always an empty
                // string.
                clickCallback.onClick(position, "")
            }
        })

        val purchaseCourse = purchaseCourseList[position]
        // The course is queried on each bind, so scrolling repeats the lookup; if no course is
        // found (its rows are replaced by other screens), the name stays empty until the list
        // reloads.
        val course: DBCourse? = DBCourseHandler().getCourseByPurchaseCourseId(purchaseCourse.purchaseCourseId)

        // The price is followed by a dollar sign, so a price whose text is 20 shows as 20$.
        holder.priceTV.text = "${purchaseCourse.price}$"
        holder.purchaseCourseNameTV.text = course?.name
    }

    /* Update Paid Course RecyclerView */
    fun updatePurchaseCourseList(purchaseCourseList: List<DBPurchaseCourse>) {
        this.purchaseCourseList = purchaseCourseList
        // Every row is rebound, which repeats the course lookup for each visible row.
        notifyDataSetChanged()
    }

    class PurchaseCourseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val priceTV: TextView = itemView.findViewById(R.id.priceTV)
        val purchaseCourseBtn: TextView = itemView.findViewById(R.id.purchaseCourseBtn)
        val purchaseCourseNameTV: TextView = itemView.findViewById(R.id.purchaseCourseNameTV)
        val courseTabIV: ImageView = itemView.findViewById(R.id.courseTabIV)
    }
}
