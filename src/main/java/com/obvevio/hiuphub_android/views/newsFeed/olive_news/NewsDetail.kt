/*
 * Shows the full detail of one news item passed in through the fragment's arguments: its header,
 * like state, up to four media slots, attachments, an optional poll and a paged comment list.
 * onViewCreated drives the setup: it prepares the comment list, fills the static views from the
 * item and local database handlers, and then starts the poll and comment requests. Every API
 * callback re-reads the local database through the DB handlers and redraws from that, rather than
 * building views from the response. State shared across callbacks lives in fields: the item, the
 * selected poll option text, the comment list and the next comment page.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomButton
import com.obvevio.hiuphub_android.customViews.CustomEditText
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOliveNewsHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBNewsCommentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsAttachmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsImageHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBPollHandler
import com.obvevio.hiuphub_android.support.database.handler.DBPollOptionHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPollOption
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageLoader
import com.obvevio.hiuphub_android.support.utils.CommonMethods
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.TextUtils
import com.obvevio.hiuphub_android.support.utils.ViewVisibility
import com.obvevio.hiuphub_android.views.newsFeed.olive_news.adapter.CommentAdapter
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.math.roundToInt

/**
 * Fragment that expects a DBOliveNews under the "oliveNews" argument key and navigates back with
 * the NavController found for its view.
 */
class NewsDetail : Fragment() {
    private val TAG = "NewsDetail"
    private lateinit var navController: NavController
    /**
     * Assigned from the arguments in onViewCreated; every click handler and callback reads this
     * same object.
     */
    private lateinit var oliveNews: DBOliveNews
    /**
     * Assigned only when setPollData builds the voting options for a poll the user has not yet
     * voted on.
     */
    private lateinit var radioGroup: RadioGroup
    /**
     * Holds the display text of the checked radio button, not an id. The vote button uses it with
     * the poll id to look up the matching option, so it stays empty until the user checks an
     * option.
     */
    private var selectedPollOption: String = ""
    /**
     * This list is handed to CommentAdapter when the adapter is built, and later refills go
     * through updateCommentList.
     */
    var commentList = ArrayList<DBNewsComment>()
    val commentAdapter = CommentAdapter(commentList)
    /**
     * Page number for the next comment request. It starts at 1 and rises only when the server
     * reports pages left, so "load more" asks for the following page.
     */
    var pageCounter = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument is read with a cast, so a missing or mistyped "oliveNews" argument fails
        // here before any view is filled.
        oliveNews = requireArguments().get("oliveNews") as DBOliveNews
        // The recycler view must have its adapter before getCommentOnNews runs, because that
        // callback pushes results into commentAdapter.
        setUpCommentRecyclerView()
        setData(oliveNews)
        // A pollId of 0 means the item has no poll, so no poll request is made and the poll views
        // keep their layout default.
        if (oliveNews.pollId != 0) {
            getPollOnNews(oliveNews)
        }

        // Comments show only when the item allows them. An admin always sees them; anyone else
        // sees them only when displayComments is set. If no user is stored, a warning is logged
        // and the comment views keep their layout visibility.
        if (oliveNews.isCommentAllowed) {
            val dbUser = DBUserHandler().user
            if (dbUser != null) {
                if (dbUser.isAdmin) {
                    ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.commentRootLayout))
                    ViewVisibility.visible(requireView().findViewById<RelativeLayout>(R.id.commentInputRootView))
                    getCommentOnNews(oliveNews, pageCounter)
                } else {
                    if (oliveNews.displayComments) {
                        ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.commentRootLayout))
                        ViewVisibility.visible(requireView().findViewById<RelativeLayout>(R.id.commentInputRootView))
                        getCommentOnNews(oliveNews, pageCounter)
                    } else {
                        ViewVisibility.gone(requireView().findViewById<LinearLayout>(R.id.commentRootLayout))
                        ViewVisibility.gone(requireView().findViewById<RelativeLayout>(R.id.commentInputRootView))
                    }
                }
            } else {
                Log.w(TAG, "user is null")
            }


            // This overwrites the "N Comments" text set earlier by setData, using singular or
            // plural. For example, 1 gives "1 comment", 3 gives "3 comments" and 0 gives "No
            // comment".
            if (oliveNews.noOfComments > 0) {
                var postWord = "comment"
                if (oliveNews.noOfComments > 1) {
                    postWord = "comments"
                }
                requireView().findViewById<CustomTextView>(R.id.commentCountTV).text =
                    oliveNews.noOfComments.toString() + " " + postWord
            } else {
                requireView().findViewById<CustomTextView>(R.id.commentCountTV).text = "No comment"
            }


        } else {
            // When comments are not allowed, the load-more text is made invisible rather than
            // gone, so it still holds its space in the layout.
            ViewVisibility.gone(requireView().findViewById<LinearLayout>(R.id.commentRootLayout))
            ViewVisibility.gone(requireView().findViewById<RelativeLayout>(R.id.commentInputRootView))
            ViewVisibility.invisible(requireView().findViewById<CustomTextView>(R.id.loadMoreCommentTV))
        }
        // The user is read again here on its own, so the avatar loads even when comments are
        // disabled.
        val dbUser = DBUserHandler().user
        if (dbUser != null) {
            Glide.with(requireContext())
                .load(dbUser.imageUrl)
                .into(requireView().findViewById<CircleImageView>(R.id.userThumbIV))
        }
        initListener()
        // This is assigned after the listeners are set. That works because closeIV only uses it on
        // a later click, after onViewCreated has returned.
        navController = Navigation.findNavController(requireView())
    }

    /**
     * Routes all tappable views through the single clickListener, which tells them apart by view
     * id.
     */
    private fun initListener() {
        requireView().findViewById<ImageView>(R.id.closeIV).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.layout0).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.layout1).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.layout2).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.bottomRightContainer).setOnClickListener(clickListener)
        requireView().findViewById<RelativeLayout>(R.id.moreItemOverlay).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.commentRootLayout).setOnClickListener(clickListener)
        requireView().findViewById<ImageView>(R.id.newsLikeIV).setOnClickListener(clickListener)
        requireView().findViewById<CustomButton>(R.id.voteBtn).setOnClickListener(clickListener)
        requireView().findViewById<CustomButton>(R.id.resultBtn).setOnClickListener(clickListener)
        requireView().findViewById<CustomTextView>(R.id.loadMoreCommentTV)
            .setOnClickListener(clickListener)
        requireView().findViewById<ImageView>(R.id.postCommentIV).setOnClickListener(clickListener)
    }

    /**
     * The four media slots pass a 1-based slot number to showMediaView. The bottom-right container
     * and its "+N More" overlay both open slot 4.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v!!.id) {

            R.id.closeIV -> {
                navController.popBackStack()
            }

            R.id.layout0 -> {
                showMediaView(1, oliveNews)
            }

            R.id.layout1 -> {
                showMediaView(2, oliveNews)
            }

            R.id.layout2 -> {
                showMediaView(3, oliveNews)
            }

            R.id.bottomRightContainer -> {
                showMediaView(4, oliveNews)
            }

            R.id.moreItemOverlay -> {
                showMediaView(4, oliveNews)
            }

            // Requests pageCounter, which the previous successful fetch has already moved forward
            // when more pages remained.
            R.id.loadMoreCommentTV -> {
                getCommentOnNews(oliveNews, pageCounter)
            }

            R.id.newsLikeIV -> {
                handleReactOnNews()
            }

            R.id.voteBtn -> {
                // If no option text matches, for instance because nothing has been checked yet,
                // the lookup gives null and no vote is sent.
                val dbPollOption =
                    DBPollOptionHandler().getPollOption(oliveNews.pollId, selectedPollOption)
                if (dbPollOption != null) {
                    voteOnPoll(dbPollOption)
                }
            }

            // Shows results below the poll, even before voting. The layout is cleared first so
            // repeated taps do not stack duplicate rows.
            R.id.resultBtn -> {
                val dbPoll = DBPollHandler().getPoll(oliveNews.oliveNewsId)
                if (dbPoll != null) {
                    requireView().findViewById<LinearLayout>(R.id.resultLayout).removeAllViews()
                    ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.resultLayout))
                    val dbPollOptions = DBPollOptionHandler().getPollOption(dbPoll.pollId)

                    for (data in dbPollOptions) {
                        val inflateView = LayoutInflater.from(requireContext())
                            .inflate(R.layout.row_poll_result, null)
                        inflateView.findViewById<TextView>(R.id.pollOptionTV).text = data.name
                        // For example, percent 33.3 with 1 of 3 votes gives "33.3% (1/ 3)", and
                        // the progress bar is set to 33 through roundToInt.
                        inflateView.findViewById<TextView>(R.id.percentTV).text =
                            "${data.percent}%" + " " + "(${data.votes}/ ${data.total})"
                        inflateView.findViewById<ProgressBar>(R.id.pollProgressBar)
                            .setProgress(data.percent.roundToInt())
                        requireView().findViewById<LinearLayout>(R.id.resultLayout)
                            .addView(inflateView)
                    }
                }
            }

            // The input field is cleared as soon as the request starts, before any reply. A new
            // comment appears only through postComment's success callback.
            R.id.postCommentIV -> {
                CommonMethods.hideKeyboard(requireActivity())
                val message = requireView().findViewById<CustomEditText>(R.id.postCommentET).text.toString()
                postComment(message, oliveNews)
                requireView().findViewById<CustomEditText>(R.id.postCommentET).setText("")
            }
        }
    }

    /**
     * Updates the icon and the liked-by text at once, before the request finishes, based on the
     * current selfLike and noOfLikes of oliveNews. This method does not change those fields. For
     * example, with selfLike true and noOfLikes 1, the action is "unlike" and the text is hidden
     * because 1 − 1 ≤ 0.
     */
    private fun handleReactOnNews() {
        var action = "like"
        if (oliveNews.selfLike) {
            action = "unlike"
            Glide.with(requireContext())
                .load(ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_outline))
                .into(requireView().findViewById<ImageView>(R.id.newsLikeIV))
            if ((oliveNews.noOfLikes - 1) <= 0) {
                requireView().findViewById<CustomTextView>(R.id.likeReadableTV).visibility = View.GONE
                requireView().findViewById<CustomTextView>(R.id.likeReadableTV).text = ""
            }
        } else {
            // Only the first like, going from 0 to 1, replaces the text with "You liked this".
            // With other counts the server-supplied likeReadable text set in setData stays as it
            // is.
            if ((oliveNews.noOfLikes + 1) == 1) {
                requireView().findViewById<CustomTextView>(R.id.likeReadableTV).visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.likeReadableTV)
                    .setText(TextUtils.convertText("<b>You</b> liked this"))
            }
            Glide.with(requireContext())
                .load(ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_solid))
                .into(requireView().findViewById<ImageView>(R.id.newsLikeIV))
        }
        // The API callbacks below are empty, so the icon and text set here stay as they are
        // whatever the server replies.
        reactOnNewsLikeUnlike(action, oliveNews)
    }

    @SuppressLint("SetTextI18n")
    private fun setData(oliveNews: DBOliveNews) {
        val dbOrganisation = DBOrganisationHandler().organisation
        if (dbOrganisation != null) {
            Glide.with(requireContext()).load(dbOrganisation.imageUrl)
                .into(requireView().findViewById<ImageView>(R.id.orgLogoIV))
        }
        // The elapsed time is set only when an update date exists; otherwise the layout text
        // stays.
        if (oliveNews.updatedAt?.date != null) {
            requireView().findViewById<CustomTextView>(R.id.timeTV)
                .setText(
                    DateUtils.getElapsedTime(
                        DateUtils.convertDateToMillisecond(
                            oliveNews.updatedAt?.date!!
                        )
                    )
                )
        }

        if (oliveNews.selfLike) {
            Glide.with(requireContext())
                .load(ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_solid))
                .into(requireView().findViewById<ImageView>(R.id.newsLikeIV))
        } else {
            Glide.with(requireContext())
                .load(ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_outline))
                .into(requireView().findViewById<ImageView>(R.id.newsLikeIV))
        }

        requireView().findViewById<CustomTextView>(R.id.titleTV).text = TextUtils.convertText(oliveNews.title)
        requireView().findViewById<CustomTextView>(R.id.descriptionTV).text =
            TextUtils.convertText(oliveNews.description)
        requireView().findViewById<CustomTextView>(R.id.commentCountTV).text =
            oliveNews.noOfComments.toString() + " Comments"
        requireView().findViewById<CustomTextView>(R.id.likeReadableTV).text =
            TextUtils.convertText(oliveNews.likeReadable)

        // The liked-by row is shown only when there is at least one like.
        if (oliveNews.noOfLikes > 0) {
            requireView().findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.likeReadableLayout).visibility = View.GONE
        }


        val mediaList = DBOliveNewsImageHandler().getMediaList(oliveNews.oliveNewsId)
        // Slot visibility depends on the number of media items. With 1 item, only the left slot
        // shows. With 2, slot 1 shows and slots 2 and 3 hide. With 3, slot 3 hides. With 4 or
        // more, slots 1 to 3 and the right column are shown, and the left slot keeps its layout
        // state.
        if (mediaList.isEmpty()) {
            ViewVisibility.gone(requireView().findViewById<LinearLayout>(R.id.mediaContainer))
        } else if (mediaList.size == 1) {
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.mediaContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout0))
            ViewVisibility.gone(requireView().findViewById<LinearLayout>(R.id.rightContainer))
        } else if (mediaList.size == 2) {
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.mediaContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout0))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.rightContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout1))
            ViewVisibility.gone(requireView().findViewById<LinearLayout>(R.id.layout2))
            ViewVisibility.gone(requireView().findViewById<RelativeLayout>(R.id.layout3))
        } else if (mediaList.size == 3) {
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.mediaContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout0))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.rightContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout1))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout2))
            ViewVisibility.gone(requireView().findViewById<RelativeLayout>(R.id.layout3))
        } else {
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.mediaContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.rightContainer))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout1))
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.layout2))
            ViewVisibility.visible(requireView().findViewById<RelativeLayout>(R.id.layout3))
        }

        if (mediaList.isNotEmpty()) {
            // Only indices 0 to 3 have a branch, so items past the fourth are not drawn here. Each
            // one is counted in the overlay and reached through the media screen instead.
            for (index in mediaList.indices) {
                when (index) {
                    0 -> {
                        val layout0 = requireView().findViewById<LinearLayout>(R.id.layout0)
                        val data = mediaList[index]
                        // The type match ignores case. Types other than "video" and "image" leave
                        // the slot without content.
                        if (data.type.equals("video", true)) {
                            addVideoView(requireContext(), layout0, data.url)
                        } else if (data.type.equals("image", true)) {
                            addImageView(requireContext(), layout0, data.url)
                        }
                    }

                    1 -> {
                        val layout1 = requireView().findViewById<LinearLayout>(R.id.layout1)
                        val data = mediaList[index]
                        if (data.type.equals("video", true)) {
                            addVideoView(requireContext(), layout1, data.url)
                        } else if (data.type.equals("image", true)) {
                            addImageView(requireContext(), layout1, data.url)
                        }
                    }

                    2 -> {
                        val layout2 = requireView().findViewById<LinearLayout>(R.id.layout2)
                        val data = mediaList[index]
                        if (data.type.equals("video", true)) {
                            addVideoView(requireContext(), layout2, data.url)
                        } else if (data.type.equals("image", true)) {
                            addImageView(requireContext(), layout2, data.url)
                        }
                    }

                    3 -> {
                        val layout3 =
                            requireView().findViewById<LinearLayout>(R.id.bottomRightContainer)
                        val data = mediaList[index]
                        if (data.type.equals("video", true)) {
                            addVideoView(requireContext(), layout3, data.url)
                        } else if (data.type.equals("image", true)) {
                            addImageView(requireContext(), layout3, data.url)
                        }

                        // For example, 5 items give "+2 More". With exactly 4 items the count is
                        // 1, so the overlay still shows "+1 More" over the fourth slot.
                        val overLayCount = mediaList.size - 3
                        if (overLayCount > 0) {
                            requireView().findViewById<RelativeLayout>(R.id.moreItemOverlay)
                                .visibility = View.VISIBLE
                            requireView().findViewById<CustomTextView>(R.id.moreMediaTV).text =
                                "+$overLayCount More"
                        }
                    }

                }
            }
        }

        val parentAttachment = requireView().findViewById<LinearLayout>(R.id.attachmentParent)
        // The attachment rows are cleared before they are rebuilt, so calling setData again does
        // not duplicate them.
        parentAttachment.removeAllViews()
        val attachmentList = DBOliveNewsAttachmentHandler().getAllAttachment(oliveNews.oliveNewsId)
        for (index in attachmentList.indices) {
            val attachmentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.row_olive_news_attachment, null)
            val viewAttachmentTV = attachmentView.findViewById<TextView>(R.id.viewAttachmentTV)
            val downloadAttachmentRL = attachmentView.findViewById<RelativeLayout>(R.id.downloadLayout)
            val downloadIV = attachmentView.findViewById<ImageView>(R.id.downloadIV)
            // Each listener captures its own index. Both the link text and the download icon open
            // the same attachment viewer with that attachment's URL.
            viewAttachmentTV.setOnClickListener {
                val intent = Intent(requireContext(), NewsAttachmentDetailView::class.java)
                intent.putExtra("attachmentUrl", attachmentList[index].url)
                requireContext().startActivity(intent)
            }
            downloadIV.setOnClickListener {
                val intent = Intent(requireContext(), NewsAttachmentDetailView::class.java)
                intent.putExtra("attachmentUrl", attachmentList[index].url)
                requireContext().startActivity(intent)
            }
            // Clicks on the download area are consumed without any action
            downloadAttachmentRL.setOnClickListener {
            }

            parentAttachment.addView(attachmentView)
        }
    }

    /**
     * The video URL is given to ImageLoader as a thumbnail source, with the row's progress bar.
     * The container is cleared first so each slot holds only one media view.
     */
    private fun addVideoView(
        context: Context,
        containerLayout: LinearLayout,
        videoUrl: String
    ) {
        val inflater =
            requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val containerLayoutView = inflater.inflate(R.layout.news_video_view, null)
        val videoThumbIV = containerLayoutView.findViewById<ImageView>(R.id.videoThumbIV)
        val progressBar = containerLayoutView.findViewById<ProgressBar>(R.id.videoProgress)

        val imageLoader = ImageLoader()
        imageLoader.loadImage(requireContext(), videoUrl, videoThumbIV, progressBar)

        containerLayout.removeAllViews()
        containerLayout.addView(containerLayoutView)
    }

    /**
     * Loads the image through ImageLoader with a progress bar, after clearing the container so a
     * slot never holds more than one view.
     */
    private fun addImageView(
        context: Context,
        containerLayout: LinearLayout,
        imageUrl: String
    ) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val imageContainerLayout = inflater.inflate(R.layout.news_image_view, null)
        val imageView = imageContainerLayout.findViewById<ImageView>(R.id.image)
        val progressBar = imageContainerLayout.findViewById<ProgressBar>(R.id.videoProgress)
        containerLayout.removeAllViews()
        val imageLoader = ImageLoader()
        imageLoader.loadImage(requireContext(), imageUrl, imageView, progressBar)
        containerLayout.addView(imageContainerLayout)
    }

    /**
     * Sends the like or unlike action for the item. The success, failure and token-expired
     * callbacks take no action.
     */
    private fun reactOnNewsLikeUnlike(action: String, oliveNews: DBOliveNews) {
        ApiOliveNewsHandler().reactOnNewsLikeUnlike(
            requireContext(),
            action,
            oliveNews,
            object : ApiListener<Any> {
                override fun success(response: Any) {

                }

                override fun failure(response: Any) {

                }

                override fun tokenExpired(response: Any) {

                }
            })
    }

    /**
     * The adapter is created along with the fragment's fields and attached here once; later loads
     * only change its data.
     */
    private fun setUpCommentRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.commentRecyclerView)
            .setLayoutManager(linearLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.commentRecyclerView).adapter = commentAdapter
    }

    /**
     * Rebuilds the list from every comment the local database holds for this item, not just the
     * latest page. The load-more text shows only while the server reports pages remaining.
     */
    private fun updateCommentRecyclerView(oliveNews: DBOliveNews, remainingPage: Int) {
        val allCommentOfNews = DBNewsCommentHandler().getAllCommentOfNews(oliveNews.oliveNewsId)
        commentList.clear()
        commentList.addAll(allCommentOfNews)
        if (remainingPage > 0) {
            ViewVisibility.visible(requireView().findViewById<CustomTextView>(R.id.loadMoreCommentTV))
        } else {
            ViewVisibility.invisible(requireView().findViewById<CustomTextView>(R.id.loadMoreCommentTV))

        }
        commentAdapter.updateCommentList(commentList)
    }

    /**
     * The success response is cast to Int and read as the number of pages still remaining. For
     * example, page 1 with a response of 2 moves pageCounter to 2 and shows load-more; a response
     * of 0 leaves pageCounter as it is and hides load-more.
     */
    private fun getCommentOnNews(oliveNews: DBOliveNews, page: Int) {
        ApiOliveNewsHandler().getCommentOnNews(
            requireContext(),
            oliveNews,
            page,
            object : ApiListener<Any> {
                override fun success(response: Any) {
                    if ((response as Int) > 0) {
                        pageCounter++
                    }
                    updateCommentRecyclerView(oliveNews, response)
                }

                override fun failure(response: Any) {

                }

                override fun tokenExpired(response: Any) {

                }
            })
    }

    /**
     * On success, the returned DBNewsComment is put into commentList at the index given by the
     * adapter's current list size. The adapter is then told an item was inserted at its last
     * position. Failures are ignored, and the text the user typed is already cleared.
     */
    private fun postComment(comment: String, dbOliveNews: DBOliveNews) {
        ApiOliveNewsHandler().postCommentOnNews(
            requireContext(),
            dbOliveNews,
            comment,
            object : ApiListener<Any> {
                override fun success(response: Any) {
                    val newComment = response as DBNewsComment
                    Log.e(TAG, "new comment: " + Gson().toJson(newComment))
                    commentList.add(commentAdapter.commentList.size, newComment)
                    commentAdapter.notifyItemInserted(commentAdapter.commentList.size - 1)
                }

                override fun failure(response: Any) {

                }

                override fun tokenExpired(response: Any) {

                }
            })
    }

    /**
     * Turns the 1-based slot number into a zero-based position; for example, slot 2 becomes
     * position 1. Only the item id is sent, so the media screen loads its own media list.
     */
    private fun showMediaView(mediaItemPosition: Int, oliveNews: DBOliveNews) {
        val intent = Intent(requireContext(), NewsMediaActivity::class.java)
        intent.putExtra("position", mediaItemPosition - 1)
        intent.putExtra("oliveNewsId", oliveNews.oliveNewsId)
        startActivity(intent)
    }

    /**
     * On success the poll is read back from the local database by news id and drawn; failures
     * leave the poll views as they are.
     */
    private fun getPollOnNews(dbOliveNews: DBOliveNews) {
        ApiOliveNewsHandler().getPollOnNews(requireContext(), dbOliveNews, object : ApiListener<Any> {
            override fun success(response: Any) {
                setPollData(dbOliveNews)
            }

            override fun failure(response: Any) {

            }

            override fun tokenExpired(response: Any) {

            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setPollData(dbOliveNews: DBOliveNews) {
        val pollLayout = requireView().findViewById<LinearLayout>(R.id.pollLayout)
        pollLayout.removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.resultLayout).removeAllViews()
        val dbPoll = DBPollHandler().getPoll(dbOliveNews.oliveNewsId)
        if (dbPoll != null) {
            ViewVisibility.visible(requireView().findViewById<LinearLayout>(R.id.pollParentLayout))
            if (dbPoll.voted) {
                ViewVisibility.gone(requireView().findViewById<RelativeLayout>(R.id.voteLayout))
                val dbPollOptions = DBPollOptionHandler().getPollOption(dbPoll.pollId)
                requireView().findViewById<CustomTextView>(R.id.pollQuestionTV).text =
                    dbPoll.question
                pollLayout.removeAllViews()

                for (data in dbPollOptions) {
                    val inflateView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.row_poll_result, null)
                    inflateView.findViewById<TextView>(R.id.pollOptionTV).text = data.name
                    inflateView.findViewById<TextView>(R.id.percentTV).text =
                        "${data.percent}%" + " " + "(${data.votes}/ ${data.total})"
                    inflateView.findViewById<ProgressBar>(R.id.pollProgressBar)
                        .setProgress(data.percent.roundToInt())
                    pollLayout.addView(inflateView)
                }
            } else {
                ViewVisibility.visible(requireView().findViewById<RelativeLayout>(R.id.voteLayout))
                val dbPollOptions = DBPollOptionHandler().getPollOption(dbPoll.pollId)
                requireView().findViewById<CustomTextView>(R.id.pollQuestionTV).text =
                    dbPoll.question
                // A new RadioGroup is built on each redraw, so the earlier group and its listener
                // are discarded along with the cleared pollLayout.
                radioGroup = RadioGroup(requireContext())
                radioGroup.orientation = LinearLayout.VERTICAL
                for (i in dbPollOptions.indices) {
                    val data = dbPollOptions[i]
                    val radioButton = RadioButton(requireContext())
                    radioButton.text = data.name
                    radioButton.setPadding(10, 30, 10, 30)
                    radioButton.layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    // Every option except the last uses the border without a bottom edge, and the
                    // last uses the one without a top edge. This keeps shared edges from being
                    // drawn twice.
                    if (i != dbPollOptions.size - 1) {
                        radioButton.background =
                            requireContext().resources.getDrawable(R.drawable.rectangular_border_not_on_bottom)
                    } else {
                        radioButton.background =
                            requireContext().resources.getDrawable(R.drawable.rectangular_border_not_on_top)
                    }
                    radioGroup.addView(radioButton)
                }

                pollLayout.addView(radioGroup)
                radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                    override fun onCheckedChanged(group: RadioGroup?, id: Int) {
                        // Stores the checked button's label, which the vote button later matches
                        // against the stored poll options.
                        val radio = group!!.findViewById<RadioButton>(id)
                        selectedPollOption = radio.text.toString()
                    }
                })


            }
        }
    }

    /**
     * After a successful vote the poll section is redrawn from the stored poll, so it shows
     * results if the stored poll is now marked as voted; failures change nothing.
     */
    private fun voteOnPoll(dbPollOption: DBPollOption) {
        ApiOliveNewsHandler().votePollOnNews(requireContext(), oliveNews, dbPollOption, object : ApiListener<Any> {
            override fun success(response: Any) {
                setPollData(oliveNews)
            }

            override fun failure(response: Any) {

            }

            override fun tokenExpired(response: Any) {

            }
        })
    }

}
