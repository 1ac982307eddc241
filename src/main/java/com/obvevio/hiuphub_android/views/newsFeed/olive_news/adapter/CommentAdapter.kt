/*
 * Shows news comments in a RecyclerView, one row per comment: author, time, text, like count,
 * thumbnail, and a reply section with its own nested RepliesAdapter. Each bind builds a new
 * RepliesAdapter and sets click listeners that hold that row's comment, position and views, so
 * loading replies, posting and liking all act on that one row. Replies are fetched through
 * ApiOliveNewsHandler, then read back from the local database by the comment's client id and
 * passed to the nested adapter. A like changes the icon and count at once, and a successful API
 * call then rebinds the row through notifyItemChanged.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomEditText
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOliveNewsHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBCommentRepliesHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBCommentReplies
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.ViewVisibility

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows index straight into commentList by position, and updateCommentList replaces the whole list,
 * so its contents must not change without a matching notify call.
 */
class CommentAdapter(var commentList: ArrayList<DBNewsComment>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var clickCallback: ClickCallback? = null
    val TAG = "CommentAdapter"
    fun setItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    /**
     * The holder caches no views, so onBindViewHolder looks up every child with findViewById on
     * each bind.
     */
    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        /**
         * attachToRoot is false because RecyclerView attaches the row itself; viewType is ignored,
         * so every row uses the same layout.
         */
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_news_comment, parent, false)
        return CommentHolder(itemView)
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    /**
     * The list reference is stored as given, not copied, and notifyDataSetChanged redraws every
     * visible row.
     */
    fun updateCommentList(commentList: ArrayList<DBNewsComment>) {
        this.commentList = commentList
        notifyDataSetChanged()
    }

    /**
     * Each bind looks up every child view again and sets every listener again; each lambda holds
     * this bind's comment, position, replyStatus and repliesAdapter, so a recycled row acts on the
     * comment bound to it last.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        val comment = commentList[position]

        val nameTV = holder.itemView.findViewById<CustomTextView>(R.id.nameTV)
        nameTV.text = comment.userName

        val dateTV = holder.itemView.findViewById<CustomTextView>(R.id.dateTV)
        dateTV.text = comment.updatedAtForHumans

        val commentTV = holder.itemView.findViewById<CustomTextView>(R.id.commentTV)
        commentTV.text = comment.commentDescription

        val likesCountTV = holder.itemView.findViewById<CustomTextView>(R.id.commentLikeCountTV)
        likesCountTV.text = comment.noOfLikes.toString()


        val userImageIV = holder.itemView.findViewById<CircleImageView>(R.id.userThumb)
        Glide.with(context).load(comment.userThumbnailUrl)
            .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_grey_circle))
            .fallback(ContextCompat.getDrawable(context, R.drawable.ic_grey_circle)).into(userImageIV)


        // replyStatus holds the collapsed label, and the toggle below compares replyTV's text with
        // it to tell which state the row is in.
        var replyStatus = "Reply"

        val replyTV = holder.itemView.findViewById<CustomTextView>(R.id.replyTV)
        // For example, 3 replies gives "View 3 replies" and 1 gives "View reply"; with 0 the label
        // comes from the reply string resource and replyStatus stays "Reply".
        if (comment.numberOfReplies > 0) {
            replyStatus = if (comment.numberOfReplies > 1) {
                "View ${comment.numberOfReplies} replies"
            } else {
                "View reply"
            }

            replyTV.text = replyStatus
        } else {
            replyTV.text = context.getString(R.string.reply)
        }

        // A new empty list and RepliesAdapter are made on each bind, so a reused row shows no
        // replies until they are fetched again.
        val repliesRecyclerView = holder.itemView.findViewById<RecyclerView>(R.id.repliesRecyclerView)
        val replies = ArrayList<DBCommentReplies>()
        val repliesAdapter = RepliesAdapter(replies)
        val layoutManager = LinearLayoutManager(context)

        repliesRecyclerView.layoutManager = layoutManager
        repliesRecyclerView.adapter = repliesAdapter

        val loadMoreReplyTV = holder.itemView.findViewById<CustomTextView>(R.id.loadMoreReplyTV)
        val postReplyET = holder.itemView.findViewById<CustomEditText>(R.id.postReplyET)
        val postReplyIV = holder.itemView.findViewById<ImageView>(R.id.postReplyIV)

        // The signed-in user's picture goes beside the reply input; if getUser returns null, that
        // view is not touched.
        val user = DBUserHandler().getUser()
        if (user != null) {
            Glide.with(context)
                .load(user.imageUrl)
                .placeholder(R.drawable.ic_grey_circle)
                .fallback(R.drawable.ic_grey_circle)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.userThumbIV))
        }
        // Load more runs the same fetch used when the replies are opened, and the list shown is
        // then rebuilt from all replies stored for this comment.
        loadMoreReplyTV.setOnClickListener {
            getReplies(context, comment, repliesAdapter, loadMoreReplyTV)
        }

        // The keyboard is hidden and the text is read before setText clears the field; clearing
        // fires the text watcher, which disables the send button again.
        postReplyIV.setOnClickListener {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(postReplyIV.windowToken, 0)
            postReplyOnNewsComment(context, comment, postReplyET.text.toString(), repliesAdapter)
            postReplyET.setText("")
        }
        postReplyET.addTextChangedListener(replyCommentTextWatcher(postReplyIV))
        val replyParentLayout = holder.itemView.findViewById<RelativeLayout>(R.id.replyParentLayout)
        // Toggles between showing the replies with the reply input and hiding them again
        replyParentLayout.setOnClickListener {
            // Collapsed with replies: the reply input is shown, the replies are fetched, and the
            // label switches to hideReplies with an up arrow.
            if (replyTV.text == replyStatus) {

                holder.itemView.findViewById<RelativeLayout>(R.id.replyInputRootView).visibility =
                    View.VISIBLE

                getReplies(context, comment, repliesAdapter, loadMoreReplyTV)

                replyTV.text = context.getString(R.string.hideReplies)
                holder.itemView.findViewById<ImageView>(R.id.replyIV)
                    .setImageResource(R.drawable.ic_arrow_up)
            } else if (replyTV.text == context.getString(R.string.reply)) {

                // Collapsed with no replies: only the input opens and nothing is fetched.
                holder.itemView.findViewById<RelativeLayout>(R.id.replyInputRootView).visibility =
                    View.VISIBLE

                val replies = ArrayList<DBCommentReplies>()

                replyTV.text = context.getString(R.string.hideReplies)
                holder.itemView.findViewById<ImageView>(R.id.replyIV)
                    .setImageResource(R.drawable.ic_arrow_up)
            } else if (replyTV.text == context.getString(R.string.hideReplies)) {

                // Putting replyStatus back makes the next click take the matching collapsed branch
                // again, for example "View 3 replies".
                replyTV.text = replyStatus

                holder.itemView.findViewById<ImageView>(R.id.replyIV)
                    .setImageResource(R.drawable.ic_drop_down_arrow)
                // This is the bind-time list from above; the emptied list goes to updateReplyList
                // so the nested view shows no replies.
                replies.clear()
                repliesAdapter.updateReplyList(replies)
                // Opening them again starts from the first page, which replaces the stored replies.
                comment.replyPageCounter = 1
                comment.save()
                holder.itemView.findViewById<RelativeLayout>(R.id.replyInputRootView).visibility =
                    View.GONE
            }
        }

        val commentLikeIV = holder.itemView.findViewById<ImageView>(R.id.commentLikeIV)
        val commentLikeCountTV = holder.itemView.findViewById<CustomTextView>(R.id.commentLikeCountTV)
        // The icon reflects selfLike at bind time; the drawable is loaded through Glide, the same
        // way as the thumbnails.
        if (comment.selfLike) {
            Glide.with(context)
                .load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid))
                .into(commentLikeIV)
        } else {

            Glide.with(context)
                .load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline))
                .into(commentLikeIV)
        }

        // The icon and count change before the request is sent, and the comment's own fields are
        // not changed here. For example, with noOfLikes 4 and selfLike false the row shows 5 and
        // sends "like"; with selfLike true it shows 3 and sends "unlike".
        commentLikeIV.setOnClickListener {
            val action: String
            if (comment.selfLike) {
                Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline))
                    .into(commentLikeIV)
                commentLikeCountTV.text = (comment.noOfLikes -1).toString()

                action = "unlike"
            } else {
                Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid))
                    .into(commentLikeIV)

                commentLikeCountTV.text = (comment.noOfLikes +1).toString()

                action = "like"
            }
            // position is the one captured at bind time, so the rebind after success targets the
            // slot the row had then.
            reactOnComment(context, comment, action, position)
        }




    }

    /**
     * Returns a watcher tied to one row's send button; only afterTextChanged does anything.
     */
    private fun replyCommentTextWatcher(postReplyIV: ImageView): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Posting is only possible once some text has been entered
                postReplyIV.isEnabled = !s.isNullOrBlank()
            }
        }
    }

    /**
     * On success the handler's response is cast to DBCommentReplies. On failure the response text
     * is shown as a short toast, and token expiry is ignored.
     */
    private fun postReplyOnNewsComment(
        context: Context,
        comment: DBNewsComment,
        reply: String,
        repliesAdapter: RepliesAdapter
    ) {
        ApiOliveNewsHandler().postRepliesOnNewsComment(
            context, comment, reply, object : ApiListener<Any> {
                override fun success(response: Any) {
                    // The posted reply is inserted into the replies shown.
                    repliesAdapter.insertItem(response as DBCommentReplies)
                }

                override fun failure(response: Any) {
                    Toast.makeText(context, response.toString(), Toast.LENGTH_SHORT).show()
                }

                override fun tokenExpired(response: Any) {

                }
            }
        )
    }

    /**
     * The API success value is cast to an Int count: a positive count shows the load-more label,
     * and zero or less hides it. The replies themselves come from DBCommentRepliesHandler by
     * mediaNewsClientCommentId, not from the response, and are copied into a new ArrayList for
     * updateReplyList. Failure and token expiry leave the views unchanged.
     */
    fun getReplies(
        context: Context,
        comment: DBNewsComment,
        repliesAdapter: RepliesAdapter,
        loadMoreReplyTV: CustomTextView
    ) {
        ApiOliveNewsHandler().getRepliesOnComment(context,  comment, object: ApiListener<Any>{
            override fun success(response: Any) {
                val totalReplies = response as Int
                if (totalReplies > 0) {
                    ViewVisibility.visible(loadMoreReplyTV)
                } else {
                    ViewVisibility.gone(loadMoreReplyTV)
                }
                val repliesArray =
                    DBCommentRepliesHandler().getRepliesOnComment( comment.mediaNewsClientCommentId).toList()
                val replies = ArrayList<DBCommentReplies>()
                replies.addAll(repliesArray)
                repliesAdapter.updateReplyList(replies)
            }

            override fun failure(response: Any) {

            }

            override fun tokenExpired(response: Any) {

            }

        })
    }


    /**
     * Only success has an effect: notifyItemChanged(position) runs onBindViewHolder again for that
     * row, which redraws the icon and count from the comment's fields. On failure, the icon and
     * count already changed by the click stay as they are.
     */
    private fun reactOnComment(context: Context, comment: DBNewsComment,  action: String, position: Int)
    {
        ApiOliveNewsHandler().reactOnComment(context,  comment, action,object: ApiListener<Any>{
            override fun success(response: Any) {
                notifyItemChanged(position)
            }
            override fun failure(response: Any) {

            }

            override fun tokenExpired(response: Any) {

            }

        })
    }
}
