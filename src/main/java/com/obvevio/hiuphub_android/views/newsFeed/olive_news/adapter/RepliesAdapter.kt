/*
 * Shows the replies to a news comment, one row per reply, with the author's name, date, text,
 * thumbnail, like count and a filled or outlined like icon. Tapping the icon updates the icon and
 * count on screen at once. It then sends "like" or "unlike" through ApiOliveNewsHandler and
 * rebinds that row on success, or shows a toast on failure. The replies list is a mutable
 * ArrayList that the adapter owns. updateReplyList replaces it and redraws every row, while
 * insertItem and the reply-posting success path append to its end.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOliveNewsHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBCommentReplies
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment

import de.hdodenhof.circleimageview.CircleImageView

class RepliesAdapter(var repliesList: ArrayList<DBCommentReplies>) : RecyclerView.Adapter<RepliesAdapter.RepliesViewHolder>() {
    class RepliesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepliesViewHolder {
        return RepliesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_news_comment_replies, parent, false))
    }

    override fun getItemCount(): Int {
        return repliesList.size
    }

    /**
     * The new list replaces the old reference, so later appends go into it. notifyDataSetChanged
     * redraws every row because no per-item changes are computed.
     */
    fun updateReplyList(repliesList: ArrayList<DBCommentReplies>) {
        this.repliesList = repliesList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RepliesViewHolder, position: Int) {
        val context = holder.itemView.context
        val replies = repliesList[position]
        holder.itemView.findViewById<CustomTextView>(R.id.nameTV).text = replies.userName
        holder.itemView.findViewById<CustomTextView>(R.id.dateTV).text = replies.updatedAtForHumans
        holder.itemView.findViewById<CustomTextView>(R.id.repliesTV).text = replies.commentDescription
        val replyLikeIV = holder.itemView.findViewById<ImageView>(R.id.replyLikeIV)
        val replyLikeCountTV = holder.itemView.findViewById<CustomTextView>(R.id.replyLikeCountTV)
        replyLikeCountTV.text = replies.numberOfLikes.toString()
        // Glide shows the grey circle while the thumbnail loads and also uses it when the URL is
        // null.
        Glide.with(context)
            .load(replies.userThumbNailUrl)
            .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_grey_circle))
            .fallback(ContextCompat.getDrawable(context, R.drawable.ic_grey_circle))
            .into(holder.itemView.findViewById<CircleImageView>(R.id.replyUserThumb))

        // The icon is set on every bind because recycled rows would otherwise keep the icon of the
        // reply they showed before.
        if (replies.selfLike)
            Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid)).into(replyLikeIV)
        else
            Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline)).into(holder.itemView.findViewById<ImageView>(R.id.replyLikeIV))
        // The listener keeps this bind's replies object and position. The action is chosen from
        // selfLike as it stands when the tap happens.
        replyLikeIV.setOnClickListener {
            /**
             * Replies only have a like option
             * So if the reply that is to be reacted upon is already liked or not
             */
            val action = if (replies.selfLike) {
                Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline)).into(replyLikeIV)
                // If selfLike is true and numberOfLikes is 5, the count shows 4 and "unlike" is
                // sent. The replies object itself is not changed here.
                replyLikeCountTV.text = (replies.numberOfLikes - 1).toString()
                "unlike"
            } else {
                Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid)).into(replyLikeIV)
                replyLikeCountTV.text = (replies.numberOfLikes + 1).toString()
                "like"
            }
            // The request goes out after the icon and count are already updated on screen.
            this.reactOnReply(context, replies, action, position)
        }
    }

    private fun postReplyOnNewsComment(context: Context, dbComment: DBNewsComment, reply: String) {
        ApiOliveNewsHandler().postRepliesOnNewsComment(
            context = context,
            dbComment = dbComment,
            reply = reply,
            apiListener = object : ApiListener<Any> {
                override fun success(response: Any) {
                    // The response is cast to DBCommentReplies, so a response of any other type
                    // throws ClassCastException.
                    val replies = response as DBCommentReplies
                    // Adding at index size appends the reply. The add has to come before the
                    // notify, so that size minus one is the new item's index: with 3 replies, the
                    // reply lands at index 3 and position 3 is notified.
                    repliesList.add(repliesList.size, replies)
                    notifyItemInserted(repliesList.size - 1)
                }

                override fun tokenExpired(response: Any) {

                }

                override fun failure(response: Any) {
                    Toast.showToast(context, "Unable to reply on this comment")
                }
            }
        )
    }


    private fun reactOnReply(context: Context, dbReply: DBCommentReplies, action: String, position: Int) {
        ApiOliveNewsHandler().reactOnReply(
            context = context,
            dbReplies = dbReply,
            action = action,
            apiListener = object : ApiListener<Any> {
                override fun success(response: Any) {
                    // Rebinding the row redraws it from the replies object, so the icon and count
                    // then follow whatever selfLike and numberOfLikes hold.
                    notifyItemChanged(position)
                }

                override fun tokenExpired(response: Any) {

                }

                override fun failure(response: Any) {
                    // The action string goes into the message, for example "Unable to like this
                    // reply".
                    Toast.showToast(context, "Unable to $action this reply")
                }
            }
        )
    }

    /**
     * This appends at the end in the same way as a successful posted reply, so only the new last
     * row is inserted rather than the whole list being redrawn.
     */
    fun insertItem(newDbReplies: DBCommentReplies) {
        repliesList.add(repliesList.size, newDbReplies)
        notifyItemInserted(repliesList.size - 1)
    }
}
