/*
 * Binds DBNotification entries to rows of a RecyclerView. Each entry becomes one row showing its
 * message and its formatted send time. The list is held by reference and swapped whole by
 * updateNotificationList, which redraws every row, so callers pass the complete new list rather
 * than a set of changes.
 */
package com.obvevio.hiuphub_android.views.notification.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.tables.DBNotification
import com.obvevio.hiuphub_android.support.utils.DateUtils

class NotificationRecyclerAdapter(private var notificationList: List<DBNotification>) :
    RecyclerView.Adapter<NotificationRecyclerAdapter.NotificationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return NotificationViewHolder(inflater.inflate(R.layout.row_notification_layout, parent, false))
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // RecyclerView only asks for positions from 0 up to getItemCount() - 1, so this index
        // stays inside the current list.
        val notification = notificationList[position]
        holder.itemView.findViewById<CustomTextView>(R.id.notificationMessageTV).text = notification.notificationMessage
        // sentAt may be null, in which case a null date reaches formatDate and DateUtils decides
        // the output. The pattern gives a three-letter month, a two-digit day, a four-digit year
        // and 24-hour time.
        holder.itemView.findViewById<CustomTextView>(R.id.notificationTimeTV).text =
            DateUtils.formatDate(notification.sentAt?.date, "MMM dd, yyyy HH:mm")
    }

    override fun getItemCount(): Int {
        return notificationList.count()
    }

    //update notification list
    fun updateNotificationList(notificationList: List<DBNotification>) {
        this.notificationList = notificationList
        // Full refresh: every visible row is rebound and no per-item animations run.
        notifyDataSetChanged()
    }

    /**
     * Keeps no view fields, so both text views are looked up again on every bind.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
