/*
 * Shows the user's enrolments as a list that can be filtered by tab, together with the user's
 * name, photo and an overall progress bar. The list is always rebuilt from DBEnrolmentHandler,
 * both at start and after each API reply, and never directly from the response.
 * ApiEnrolmentHandler is asked for pages by number: page 1 at start and on pull-to-refresh, and
 * later pages when the list is scrolled to its last row. The shared courseCurrentPage and
 * isCourseLoading fields tie the scroll listener to the reply callbacks, which undo a page advance
 * when a request fails.
 */
package com.obvevio.hiuphub_android.views.courses

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiEnrolmentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.courses.adapter.LearningRecyclerAdapter

class Courses : Fragment() {

    val TAG = "Course"

    /**
     * Only the empty starting list handed to the adapter; later contents reach the adapter through
     * updateDataList, not through this field.
     */
    private var enrolmentList = arrayListOf<Any>()
    private val enrolmentAdapter = LearningRecyclerAdapter(enrolmentList)

    /**
     * Set only by a scroll-triggered request and cleared by its reply, so at most one extra page
     * is requested at a time; the first load and refreshes leave it false.
     */
    var isCourseLoading = false
    /**
     * Page sent with the next request; it goes back to 1 on refresh and moves back by one when a
     * scroll-triggered request fails or its token has expired.
     */
    var courseCurrentPage = 1

    /**
     * Must equal one of the three strings in updateEnrolmentRecyclerView, or the list is left
     * empty. "New" matches the tab chosen when the screen opens.
     */
    private var filterType = "New"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_courses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because it needs requireView(). Cached enrolments
        // from the database are shown at once, before any network reply.
        configureLearningRecyclerView()
        // The spinner is turned on by hand for the first load and turned off by
        // dismissSwipeRefreshing in each reply callback.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        initListener()
        loadCourses()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            courseCurrentPage = 1
            loadCourses()
        }
        val user = DBUserHandler().getUser()
        if (user != null) {
            // First and last name go on separate lines of the text view.
            val userName = user.firstName + "\n" + user.lastName
            requireView().findViewById<CustomTextView>(R.id.userNameTV).text = userName
            // Glide shows ic_profile while the image loads, and also in its place when imageUrl is
            // null.
            Glide
                .with(requireContext())
                .load(user.imageUrl)
                .placeholder(R.drawable.ic_profile)
                .fallback(R.drawable.ic_profile)
                .into(requireView().findViewById<ImageView>(R.id.profileIV))
        }
        // Without cached enrolments the bar keeps its layout default until a successful reply
        // calls setProgress.
        if (DBEnrolmentHandler().getAllEnrolment().isNotEmpty()) {
            setProgress()
        }
    }

    private fun initListener(){
        requireView().findViewById<CustomTextView>(R.id.newEnrolmentTV).setOnClickListener(clickListener)
        requireView().findViewById<CustomTextView>(R.id.startedEnrolmentTV).setOnClickListener(clickListener)
        requireView().findViewById<CustomTextView>(R.id.completedEnrolmentTV).setOnClickListener(clickListener)
    }

    /**
     * Each tab sets the filter, rebuilds the list and styles the tapped tab dark and the other two
     * light, so exactly one tab looks selected. It is a property, so it exists before initListener
     * attaches it.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            /////////////////////////////////////////////// New Enrolments Click Listener
            R.id.newEnrolmentTV -> {
                filterType = "New"
                updateEnrolmentRecyclerView()
                configureDarkBackground(requireView().findViewById<CustomTextView>(R.id.newEnrolmentTV))
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.startedEnrolmentTV))
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.completedEnrolmentTV))
            }
            /////////////////////////////////////////////// Started Enrolments Click Listener
            R.id.startedEnrolmentTV -> {
                filterType = "Started"
                updateEnrolmentRecyclerView()
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.newEnrolmentTV))
                configureDarkBackground(requireView().findViewById<CustomTextView>(R.id.startedEnrolmentTV))
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.completedEnrolmentTV))
            }
            R.id.completedEnrolmentTV ->{
                filterType = "Completed"
                updateEnrolmentRecyclerView()
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.newEnrolmentTV))
                configureLightBackground(requireView().findViewById<CustomTextView>(R.id.startedEnrolmentTV))
                configureDarkBackground(requireView().findViewById<CustomTextView>(R.id.completedEnrolmentTV))
            }
        }
    }

    /**
     * Style for the selected tab: grey background, white text and the semibold font, which is
     * loaded from assets on each call.
     */
    private fun configureDarkBackground(view: TextView) {
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey))
        view.setTextColor(Color.WHITE)
        view.typeface = Typeface.createFromAsset(resources.assets, "Inter-SemiBold.otf")
    }

    /**
     * Style for the unselected tabs, the reverse of configureDarkBackground.
     */
    private fun configureLightBackground(view: TextView) {
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
        view.setTextColor(ContextCompat.getColor(requireContext(), R.color.textColor))
        view.typeface = Typeface.createFromAsset(resources.assets, "Inter-Regular.otf")
    }

    private fun configureLearningRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.enrolmentRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.enrolmentRecyclerView).adapter = enrolmentAdapter
        updateEnrolmentRecyclerView()
        enrolmentAdapter.setOnItemClick(object : ClickCallback {
            // Treats every clicked item as a DBEnrolment and passes it to CourseDetailActivity
            // under the "enrolment" extra.
            override fun onClick(position: Int, data: Any) {
                val enrolment = data as DBEnrolment
                val intent = Intent(context, CourseDetailActivity::class.java)
                intent.putExtra("enrolment", enrolment)
                startActivity(intent)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.enrolmentRecyclerView).addOnScrollListener(object :
            PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                // Loads more only when the very last adapter row is visible. For example, with 11
                // rows the last visible position must be 10. The count includes the header row.
                if (layoutManager.findLastVisibleItemPosition() == enrolmentAdapter.itemCount - 1) {
                    // A reply clears this flag; after a failure or expired token the same page is
                    // asked for again on the next scroll to the end.
                    if (!isCourseLoading) {
                        isCourseLoading = true
                        // The page number is advanced before the request; a pull-to-refresh
                        // starts again from page 1.
                        courseCurrentPage += 1
                        loadCourses()
                    }
                }
            }

            // These overrides return fixed values, so the guard against repeat requests is the
            // isCourseLoading check in loadMoreItems.
            override fun getTotalPageCount(): Int {
                return 0
            }

            override fun isLastPage(): Boolean {
                return false
            }

            override fun isLoading(): Boolean {
                return false
            }

            override fun configureIndicatorColor(firstVisibleItemPosition: Int) {
            }
        })
    }

    private fun setProgress() {
        // Called from reply callbacks that may arrive after the view is destroyed, so a missing
        // view or bar makes this a no-op.
        if (view?.findViewById<ProgressBar>(R.id.progressBar) != null){
            requireView().findViewById<ProgressBar>(R.id.progressBar).max = 100
            requireView().findViewById<ProgressBar>(R.id.progressBar).progress =
                DBEnrolmentHandler().getProgress()
            // Exactly 100 turns the bar light green; any lower value uses the accent colour.
            if (DBEnrolmentHandler().getProgress() == 100){
                requireView().findViewById<ProgressBar>(R.id.progressBar)
                    .progressDrawable.setTint(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.lightGreen
                        )
                    )
            }else{
                requireView().findViewById<ProgressBar>(R.id.progressBar)
                    .progressDrawable.setTint(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorAccent
                        )
                    )
            }
        }
    }

    ////////////////////////////////////// API Requests
    private fun loadCourses() {
        // The reply may come after the fragment is detached. Checking context first keeps
        // requireContext() from throwing at the moment of the call.
        if (context != null) {
            ApiEnrolmentHandler().getEnrolment(
                requireContext(),
                courseCurrentPage,
                object : ApiListener<Any> {
                    // The response itself is unused; the list and bar are re-read from the
                    // database handler.
                    override fun success(response: Any) {
                        dismissSwipeRefreshing()
                        updateEnrolmentRecyclerView()
                        setProgress()
                        isCourseLoading = false
                    }

                    override fun failure(response: Any) {
                        dismissSwipeRefreshing()
                        // The rollback applies only to scroll-triggered requests. After a failed
                        // first load or refresh, the page stays at 1.
                        if (isCourseLoading) { isCourseLoading = false; courseCurrentPage -= 1 }
                        // If the fragment has lost its context, the callback returns without a
                        // toast. The response is used as the message text.
                        Toast.showToast(context ?: return, response as String)
                    }

                    // Same clean-up as failure, but with no message shown.
                    override fun tokenExpired(response: Any) {
                        dismissSwipeRefreshing()
                        if (isCourseLoading) { isCourseLoading = false; courseCurrentPage -= 1 }
                    }
                })
        }
    }

    private fun updateEnrolmentRecyclerView() {
        // Builds a fresh list each time: a header string followed by the matching enrolments. For
        // example, two started enrolments give ["Started Enrolments", e1, e2], three rows in all.
        // With no matches, no header is added and the list is empty.
        val tempEnrolmentList = arrayListOf<Any>()
        when (filterType) {
            "New" -> {
                val newEnrolments = getNewEnrolments()
                if (newEnrolments.size > 0) {
                    tempEnrolmentList.add("New Enrolments")
                }
                tempEnrolmentList.addAll(newEnrolments)
            }
            "Started" -> {
                val startedEnrolments = getStartedEnrolments()
                if (startedEnrolments.size > 0) {
                    tempEnrolmentList.add("Started Enrolments")
                }
                tempEnrolmentList.addAll(startedEnrolments)
            }
            "Completed" -> {
                val completedEnrolments = getCompletedEnrolments()
                if (completedEnrolments.size > 0) {
                    tempEnrolmentList.add("Completed Enrolments")
                }
                tempEnrolmentList.addAll(completedEnrolments)
            }
        }
        // The adapter receives header strings and DBEnrolment items mixed in one list.
        enrolmentAdapter.updateDataList(tempEnrolmentList)
    }

    private fun dismissSwipeRefreshing() {
        // Skips the call when the view is gone (the user has left the screen) or has no
        // swipeRefreshLayout, and only clears it while it is refreshing.
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
            }
        }
    }

    ////////////////////////////////////// Getters
    private fun getNewEnrolments(): List<DBEnrolment>{
        // Each getter builds a new DBEnrolmentHandler for each call and holds no cache, so every
        // rebuild reads the current data.
        return DBEnrolmentHandler().getNewEnrolments()
    }
    private fun getStartedEnrolments(): List<DBEnrolment>{
        return DBEnrolmentHandler().getStartedEnrolments()
    }
    private fun getCompletedEnrolments(): List<DBEnrolment>{
        return DBEnrolmentHandler().getCompletedEnrolments()
    }
}
