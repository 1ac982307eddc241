/*
 * Renders a mixed feed in a RecyclerView, choosing one of three row layouts from each entry's
 * runtime type: DBOliveNews entries become news rows, String entries become the header, and
 * anything else becomes the "what's on your mind" row. onBindViewHolder reads the current user,
 * the organisation, each news item's media and its attachments from the database handlers at bind
 * time, fills the row, and wires click listeners. Those listeners open NewsMediaActivity or
 * NewsAttachmentDetailView, send a local broadcast, or hand a like/unlike to ApiOliveNewsHandler.
 * updateDataList replaces the whole list and rebinds every row, and setItemClickListener must run
 * before a news row is tapped because the callback field is lateinit.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.RoundedCornerImageLayout
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOliveNewsHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsAttachmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsImageHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageLoader
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.TextUtils
import com.obvevio.hiuphub_android.support.utils.ViewVisibility
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.NewsAttachmentDetailView
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.NewsMediaActivity

/**
 * Holds the feed as List<Any>, so the list's element types, not its positions, decide which layout
 * each row gets; the list is reassigned only through updateDataList.
 */
class OliveNewsAdapter(var dataList: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = "OliveNewsAdapter"
    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder; any code other
     * than mindView or headerView inflates a news row.
     */
    private val mindView = 0
    private val headerView = 1
    private val newsView = 2
    /**
     * Only read when a news row is tapped; if setItemClickListener has not run by then, Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var clickCallback:ClickCallback

    /**
     * The holders carry no view fields, so every bind looks up its child views with findViewById
     * on itemView.
     */
    class MindViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)
    class HeaderViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)
    class NewsViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)

    /**
     * Maps the view type code to a layout and holder class, inflating into parent without
     * attaching so the RecyclerView can add the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        if(viewType == mindView){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.what_s_on_your_mind_view, parent, false)
            holder = MindViewHolder(view)
        } else if(viewType == headerView){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.news_header, parent, false)
            holder = HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_olive_news_feed, parent, false)
            holder = NewsViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Picks the row type from the element's class, e.g. a list of [Unit, "News", news1, news2]
     * yields 0, 1, 2, 2; a null element or any non-String, non-DBOliveNews value falls to
     * mindView.
     */
    override fun getItemViewType(position: Int): Int {
        val listItem = dataList[position]
        return when (listItem) {
            is DBOliveNews -> newsView
            is String -> headerView
            else -> mindView
        }
    }

    /**
     * Stores the callback that the news row click listener calls with the bound position and news
     * item.
     */
    fun setItemClickListener(clickCallback: ClickCallback){
        this.clickCallback = clickCallback
    }

    /**
     * Swaps in a new list and rebinds everything with notifyDataSetChanged, with no diffing or
     * item animations.
     */
    fun updateDataList(dataList: List<Any>){
        this.dataList = dataList
        notifyDataSetChanged()
    }

    /**
     * Branches on getItemViewType again, so the cast in each branch matches the holder type that
     * onCreateViewHolder created for this position.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        if(getItemViewType(position) == headerView){
            val holder = viewHolder as HeaderViewHolder
            // The signed-in user is read from the database on every bind rather than cached in the
            // adapter.
            val userHandler = DBUserHandler()
            val user = userHandler.user

            // When no user is stored, the profile image load is skipped and the ImageView keeps
            // whatever it showed before.
            user?.apply {
                Glide.with(context).load(imageUrl)
                    .fallback(context.resources.getDrawable(R.drawable.ic_profile))
                    .placeholder(context.resources.getDrawable(R.drawable.ic_profile))
                    .into(holder.itemView.findViewById<ImageView>(R.id.profileIV))
            }
            val organisationHandler = DBOrganisationHandler()
            val organisation = organisationHandler.organisation
            organisation?.apply {
                // An empty organisation image URL falls back to the bundled hub logo; both
                // branches give the logo card the same dark background colour.
                if(imageUrl.isNotEmpty()){
                    Glide.with(context).load(imageUrl)
                        .placeholder(context.resources.getDrawable(R.mipmap.my_hub))
                        .fallback(context.resources.getDrawable(R.mipmap.my_hub))
                        .into(holder.itemView.findViewById<ImageView>(R.id.darkLogoIV))
                    viewHolder.itemView.findViewById<CardView>(R.id.darkLogoRoot).setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.oliveBlack))
                } else {
                    Glide.with(context).load(context.resources.getDrawable(R.mipmap.my_hub))
                        .into(holder.itemView.findViewById<ImageView>(R.id.darkLogoIV))
                    viewHolder.itemView.findViewById<CardView>(R.id.darkLogoRoot).setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.oliveBlack))
                }
            }
            // Tapping the profile card is announced through a local broadcast
            holder.itemView.findViewById<RoundedCornerImageLayout>(R.id.profileCardView).setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The intent carries only an action string and no extras; receivers
                        // registered with LocalBroadcastManager for the same action react to the
                        // profile tap.
                        val intent = Intent("1007")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                }
            )
        } else if(getItemViewType(position) == newsView){
            // Safe cast, since getItemViewType returned newsView only because this element is a
            // DBOliveNews.
            val oliveNews = dataList[position] as DBOliveNews
            val organisationHandler = DBOrganisationHandler()
            val organisation = organisationHandler.organisation
            // The same organisation logo is loaded into every news row, because it comes from the
            // organisation record and not from the news item.
            organisation?.apply {
                Glide.with(context).load(imageUrl)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.orgLogoIV))
            }
            // Both updatedAt and its date are null-checked first, so the !! calls on the next line
            // cannot throw; the date is turned into milliseconds and then into elapsed-time text.
            oliveNews.updatedAt?.apply {
                date?.apply {
                    viewHolder.itemView.findViewById<CustomTextView>(R.id.timeTV).text = DateUtils.getElapsedTime(DateUtils.convertDateToMillisecond(oliveNews.updatedAt!!.date!!))
                }
            }
            // The like icon reflects whether the current user has already liked this item.
            if(oliveNews.selfLike){
                Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid))
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.newsLikeIV))
            } else {
                Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline))
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.newsLikeIV))
            }
            // The row's tag is set to the news title.
            viewHolder.itemView.tag = oliveNews.title
            // Title, description and like text go through TextUtils.convertText before display,
            // while the like count is shown as a plain number.
            viewHolder.itemView.findViewById<CustomTextView>(R.id.titleTV).text = TextUtils.convertText(oliveNews.title)
            viewHolder.itemView.findViewById<CustomTextView>(R.id.descriptionTV).text = TextUtils.convertText(oliveNews.description)
            viewHolder.itemView.findViewById<CustomTextView>(R.id.likeCountTV).text = oliveNews.noOfLikes.toString()
            viewHolder.itemView.findViewById<CustomTextView>(R.id.likeReadableTV).text = TextUtils.convertText(oliveNews.likeReadable)

            val userHandler = DBUserHandler()
            val user = userHandler.user
            user?.apply {
                // The comment area is only configured when a user record exists; it is shown if
                // comments are allowed and the user is an admin or the item has displayComments
                // set, and hidden otherwise.
                if(oliveNews.isCommentAllowed){
                    if(oliveNews.noOfComments > 0){
                        // Chooses singular or plural, e.g. 1 gives "1 comment", 4 gives "4
                        // comments", and 0 falls through to "No comment".
                        val commentReadable = if(oliveNews.noOfComments > 1){
                            "comments"
                        } else {
                            "comment"
                        }
                        viewHolder.itemView.findViewById<CustomTextView>(R.id.commentCountTV).text = "${oliveNews.noOfComments} ${commentReadable}"
                    } else {
                        viewHolder.itemView.findViewById<CustomTextView>(R.id.commentCountTV).text = "No comment"
                    }
                    if(user.isAdmin){
                        ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.commentRootLayout))
                    } else if(oliveNews.displayComments){
                        ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.commentRootLayout))
                    } else {
                        ViewVisibility.gone(viewHolder.itemView.findViewById<LinearLayout>(R.id.commentRootLayout))
                    }
                } else {
                    ViewVisibility.gone(viewHolder.itemView.findViewById<LinearLayout>(R.id.commentRootLayout))
                }
            }

            // The "liked by" line is only shown once there is at least one like.
            if(oliveNews.noOfLikes > 0){
                viewHolder.itemView.findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.VISIBLE
            } else {
                viewHolder.itemView.findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.GONE
            }

            // A pollId of 0 hides the poll indicator; any other value shows it.
            if(oliveNews.pollId == 0) ViewVisibility.gone(viewHolder.itemView.findViewById<ImageView>(R.id.pollIndicatorIV))
            else ViewVisibility.visible(viewHolder.itemView.findViewById<ImageView>(R.id.pollIndicatorIV))

            val newsMediaHandler = DBOliveNewsImageHandler()
            // Media rows are looked up by the news id on every bind.
            val mediaList = newsMediaHandler.getMediaList(oliveNews.oliveNewsId)

            // Chooses which media slots are visible from the media count: 1 item shows only
            // layout0, 2 adds layout1, 3 adds layout2, and 4 or more shows layout1, layout2 and
            // layout3 on the right side.
            when {
                mediaList.isEmpty() -> {
                    ViewVisibility.gone(viewHolder.itemView.findViewById<LinearLayout>(R.id.mediaContainer))
                }
                mediaList.size == 1 -> {
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.mediaContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout0))
                    ViewVisibility.gone(viewHolder.itemView.findViewById<LinearLayout>(R.id.rightContainer))
                }
                mediaList.size == 2 -> {
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.mediaContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout0))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.rightContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout1))
                    ViewVisibility.gone(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout2))
                    ViewVisibility.gone(viewHolder.itemView.findViewById<RelativeLayout>(R.id.layout3))
                }
                mediaList.size == 3 -> {
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.mediaContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout0))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.rightContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout1))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout2))
                    ViewVisibility.gone(viewHolder.itemView.findViewById<RelativeLayout>(R.id.layout3))
                }
                else -> {
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.mediaContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.rightContainer))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout1))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<LinearLayout>(R.id.layout2))
                    ViewVisibility.visible(viewHolder.itemView.findViewById<RelativeLayout>(R.id.layout3))
                }
            }

            if(mediaList.isNotEmpty()){
                // Index 0 to 2 fill layout0 to layout2 and index 3 fills bottomRightContainer; no
                // branch matches index 4 or higher, so at most four items are drawn, and types
                // other than "video" or "image" (compared ignoring case) leave their slot
                // unchanged.
                for (i in mediaList.indices){
                    when(i){
                        0 -> {
                            val containerLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.layout0)
                            val newsMediaItem = mediaList[i]
                            if(newsMediaItem.type.equals("video", true)){
                                addVideoView(context, containerLayout, newsMediaItem.url)
                            } else if(newsMediaItem.type.equals("image", true)){
                                addImageView(context, containerLayout, newsMediaItem.url)
                            }
                        }
                        1 -> {
                            val containerLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.layout1)
                            val newsMediaItem = mediaList[i]
                            if(newsMediaItem.type.equals("video", true)){
                                addVideoView(context, containerLayout, newsMediaItem.url)
                            } else if(newsMediaItem.type.equals("image", true)){
                                addImageView(context, containerLayout, newsMediaItem.url)
                            }
                        }
                        2 -> {
                            val containerLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.layout2)
                            val newsMediaItem = mediaList[i]
                            if(newsMediaItem.type.equals("video", true)){
                                addVideoView(context, containerLayout, newsMediaItem.url)
                            } else if(newsMediaItem.type.equals("image", true)){
                                addImageView(context, containerLayout, newsMediaItem.url)
                            }
                        }
                        3 -> {
                            val containerLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.bottomRightContainer)
                            val newsMediaItem = mediaList[i]
                            if(newsMediaItem.type.equals("video", true)){
                                addVideoView(context, containerLayout, newsMediaItem.url)
                            } else if(newsMediaItem.type.equals("image", true)){
                                addImageView(context, containerLayout, newsMediaItem.url)
                            }

                            // more items
                            val moreItems = mediaList.size-3
                            if(moreItems > 0){
                                viewHolder.itemView.findViewById<RelativeLayout>(R.id.moreItemOverlay).visibility = View.VISIBLE
                                viewHolder.itemView.findViewById<CustomTextView>(R.id.moreMediaTV).text = "+$moreItems More"
                            }
                        }
                    }
                }
            }

            val attachmentContainer = viewHolder.itemView.findViewById<LinearLayout>(R.id.attachmentParent)
            // Clears attachment rows left from an earlier bind of this recycled view, so they do
            // not pile up.
            attachmentContainer.removeAllViews()
            val attachmentHandler = DBOliveNewsAttachmentHandler()
            val attachmentList = attachmentHandler.getAllAttachment(oliveNews.oliveNewsId)
            for(i in attachmentList.indices){
                // One attachment row is inflated per attachment and appended in the order the
                // handler returns them.
                val attachmentView = LayoutInflater.from(context).inflate(R.layout.row_olive_news_attachment, null)
                val viewAttachmentTV = attachmentView.findViewById<TextView>(R.id.viewAttachmentTV)
                val downloadLayout = attachmentView.findViewById<RelativeLayout>(R.id.downloadLayout)
                val downloadIV = attachmentView.findViewById<ImageView>(R.id.downloadIV)

                // Both the "view" text and the download icon open NewsAttachmentDetailView with
                // this attachment's URL, using the loop index captured by each lambda.
                viewAttachmentTV.setOnClickListener{
                    val intent = Intent(context, NewsAttachmentDetailView::class.java)
                    intent.putExtra("attachmentUrl", attachmentList[i].url)
                    context.startActivity(intent)
                }
                downloadIV.setOnClickListener {
                    val intent = Intent(context, NewsAttachmentDetailView::class.java)
                    intent.putExtra("attachmentUrl", attachmentList[i].url)
                    context.startActivity(intent)
                }
                downloadLayout.setOnClickListener {
                }
                attachmentContainer.addView(attachmentView)
            }

            // Passes the position captured at bind time together with the news item to the click
            // callback.
            viewHolder.itemView.setOnClickListener {
                clickCallback.onClick(position, oliveNews)
            }
            // Updates the row at once, before the server answers: the new count is worked out from
            // oliveNews.noOfLikes as it stands at tap time, e.g. 5 likes with selfLike false shows
            // 6, swaps in the solid icon and sends "like".
            viewHolder.itemView.findViewById<ImageView>(R.id.newsLikeIV).setOnClickListener {
                val action: String
                if(oliveNews.selfLike){
                    viewHolder.itemView.findViewById<CustomTextView>(R.id.likeCountTV).text = (oliveNews.noOfLikes - 1).toString()
                    Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_outline))
                        .into(viewHolder.itemView.findViewById<ImageView>(R.id.newsLikeIV))
                    // Unliking down to zero hides the "liked by" line and clears its text, e.g. 1
                    // like with selfLike true shows 0.
                    if(oliveNews.noOfLikes - 1 <= 0){
                        viewHolder.itemView.findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.GONE
                        viewHolder.itemView.findViewById<CustomTextView>(R.id.likeReadableTV).text = ""
                    }
                    action = "unlike"
                } else {
                    viewHolder.itemView.findViewById<CustomTextView>(R.id.likeCountTV).text = (oliveNews.noOfLikes + 1).toString()
                    Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_like_solid))
                        .into(viewHolder.itemView.findViewById<ImageView>(R.id.newsLikeIV))
                    // The first like, going from 0 to 1, reveals the "liked by" line with the
                    // current user named as the liker.
                    if(oliveNews.noOfLikes + 1 == 1){
                        viewHolder.itemView.findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.VISIBLE
                        viewHolder.itemView.findViewById<CustomTextView>(R.id.likeReadableTV).text = TextUtils.convertText("<b>You</b> liked this")
                    }
                    action = "like"
                }

                reactOnNewsLikeUnlike(context, action, oliveNews)
            }
            // Slot taps pass 1-based positions (1 to 4); showMediaView subtracts one, so the media
            // screen gets 0 to 3, and the fourth slot and its "+N More" overlay both open at index
            // 3.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout0).setOnClickListener {
                showMediaView(context, 1, oliveNews)
            }

            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout1).setOnClickListener {
                showMediaView(context, 2, oliveNews)
            }

            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout2).setOnClickListener {
                showMediaView(context, 3, oliveNews)
            }

            viewHolder.itemView.findViewById<LinearLayout>(R.id.bottomRightContainer).setOnClickListener {
                showMediaView(context, 4, oliveNews)
            }

            viewHolder.itemView.findViewById<RelativeLayout>(R.id.moreItemOverlay).setOnClickListener {
                showMediaView(context, 4, oliveNews)
            }

        } else {
            // The mind row shows the user's avatar when a user is stored, and tapping it only
            // shows a toast.
            val holder = viewHolder as MindViewHolder
            val userHandler = DBUserHandler()
            val user = userHandler.user
            user?.apply {
                Glide.with(context).load(imageUrl).into(holder.itemView.findViewById<ImageView>(R.id.profileIV))
            }
            holder.itemView.setOnClickListener {
                Toast.showToast(context, "Not implemented yet")
            }
        }
    }

    /**
     * Sends the like or unlike through ApiOliveNewsHandler; all three listener callbacks are
     * empty, so the row keeps the state set by the tap whatever the response is.
     */
    private fun reactOnNewsLikeUnlike(context: Context, action: String, oliveNews: DBOliveNews) {
        val apiHandler = ApiOliveNewsHandler()
        apiHandler.reactOnNewsLikeUnlike(context, action, oliveNews, object :ApiListener<Any>{
            override fun tokenExpired(response: Any) {

            }

            override fun success(response: Any) {}
            override fun failure(response: Any) {}
        })
    }

    /**
     * Starts NewsMediaActivity with a zero-based "position" extra and the news id.
     */
    private fun showMediaView(context: Context, mediaItemPosition: Int, oliveNews: DBOliveNews) {
        val intent = Intent(context, NewsMediaActivity::class.java)
        intent.putExtra("position", mediaItemPosition-1)
        intent.putExtra("oliveNewsId", oliveNews.oliveNewsId)
        context.startActivity(intent)
    }

    /**
     * Inflates a video tile, loads its thumbnail from the URL through ImageLoader with the tile's
     * progress bar, then replaces the container's contents, so rebinding swaps the old tile
     * instead of stacking a new one.
     */
    private fun addVideoView(context: Context, containerLayout: LinearLayout, videoUrl:String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val videoView = inflater.inflate(R.layout.news_video_view, null)
        val imageView = videoView.findViewById<ImageView>(R.id.videoThumbIV)
        val videoProgress = videoView.findViewById<ProgressBar>(R.id.videoProgress)

        val imageLoader = ImageLoader()
        imageLoader.loadImage(context, videoUrl, imageView, videoProgress)

        containerLayout.removeAllViews()
        containerLayout.addView(videoView)
    }

    /**
     * Builds an image tile the same way as addVideoView but passes no progress bar to ImageLoader,
     * then replaces the container's contents with the tile.
     */
    private fun addImageView(context: Context, containerLayout: LinearLayout, imageUrl: String) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val imageContainerView = inflater.inflate(R.layout.news_image_view, null)
        val image = imageContainerView.findViewById<ImageView>(R.id.image)
        val videoProgress = imageContainerView.findViewById<ProgressBar>(R.id.videoProgress)

        val imageLoader = ImageLoader()
        imageLoader.loadImage(context, imageUrl, image,null)

        containerLayout.removeAllViews()
        containerLayout.addView(imageContainerView)
    }

}
