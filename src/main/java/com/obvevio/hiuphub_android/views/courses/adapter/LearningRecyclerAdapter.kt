/*
 * Shows a mixed list of section headings and course enrolments in a RecyclerView, with the row
 * kind picked from the runtime type of each list item. getItemViewType marks String items as
 * headings and every other item as a course row. onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder casts the holder and the item back to that same pair. Course rows read the
 * organisation and the course from the database handlers on every bind, load the course image with
 * Glide and pick a date by enrolment state. updateDataList swaps the whole list, and
 * setOnItemClick must be called before a course row is tapped.
 */
package com.obvevio.hiuphub_android.views.courses.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.DateUtils

/**
 * enrolmentList holds Strings for headings and DBEnrolment objects for courses, in display order;
 * any other type reaches the course branch and fails the cast in onBindViewHolder.
 */
class LearningRecyclerAdapter(private var enrolmentList: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val tag = "adapter"

    /**
     * The two view type ids: getItemViewType returns one of them, and onCreateViewHolder treats
     * any value other than titleViewType as a course row.
     */
    private val titleViewType = 1
    private val courseViewType = 2
    /**
     * lateinit: tapping a course row before setOnItemClick has run throws
     * UninitializedPropertyAccessException; heading rows get no listener, so they never read it.
     */
    private lateinit var clickCallback: ClickCallback
    fun setOnItemClick(clickCallback: ClickCallback) {
        this.clickCallback = clickCallback
    }

    class CourseTypeView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTV: TextView = itemView.findViewById(R.id.titleTV)
        val thumbIV: ImageView = itemView.findViewById(R.id.thumbIV)
    }

    class CoursesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val courseIV: ImageView = itemView.findViewById(R.id.courseIV)
        val courseTitleTV: TextView = itemView.findViewById(R.id.courseTitleTV)
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val backgroundIV: ImageView = itemView.findViewById(R.id.backgroundIV)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == titleViewType) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.row_title_view, parent, false)
            viewHolder = CourseTypeView(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_courses, parent, false)
            viewHolder = CoursesViewHolder(v)
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        // Asks getItemViewType again, so the cast below agrees with the holder that
        // onCreateViewHolder built for this position.
        if (getItemViewType(position) == titleViewType) {
            val holder = viewHolder as CourseTypeView
            val typeValue = enrolmentList[position] as String
            with(holder) {
                titleTV.text = typeValue
                // Only these three exact heading texts pick an icon; the text itself is shown as
                // given in every case.
                when (typeValue) {
                    "New Enrolments" -> {
                        thumbIV.setImageResource(R.drawable.ic_new_course)
                    }
                    "Started Enrolments" -> {
                        thumbIV.setImageResource(R.drawable.ic_started)
                    }
                    "Completed Enrolments" -> {
                        thumbIV.setImageResource(R.drawable.ic_completed)
                    }
                }
            }
        } else {
            val holder = viewHolder as CoursesViewHolder
            // The organisation name is looked up on every bind and written to headerTV, found
            // inside this row's view; with no organisation, headerTV keeps its current text.
            val organisationHandler = DBOrganisationHandler()
            organisationHandler.getOrganisation()?.let {
                holder.itemView.findViewById<CustomTextView>(R.id.headerTV).text = it.name
            }
            val enrolment = enrolmentList[position] as DBEnrolment
            with(holder) {
                val completion = enrolment.progress.toString() + "% " + context.getString(R.string.complete)
                val courseHandler = DBCourseHandler()
                // Looked up by enrolmentId on each bind; a null course leaves the title, date and
                // image cleared by the lines below.
                val course = courseHandler.getCourseByEnrolment(enrolment.enrolmentId)
                // A recycled row first drops what it showed, so with no course for this enrolment
                // (or no date) it shows nothing of the enrolment bound before.
                courseTitleTV.text = ""
                dateTV.text = ""
                Glide.with(context).clear(backgroundIV)
                course?.let { course ->
                    courseTitleTV.text = course.name

                    // The placeholder shows while the image loads, the fallback shows when
                    // imageUrl is null, and dontAnimate stops Glide's transition when rows are
                    // rebound.
                    Glide.with(context)
                        .load(course.imageUrl)
                        .placeholder(R.drawable.ic_image_placeholder)
                        .fallback(R.drawable.ic_image_placeholder)
                        .dontAnimate()
                        .into(backgroundIV)
                    // The date follows the enrolment state: not started shows createdAt, started
                    // shows startedAt, completed shows completedAt, each formatted as "MMM dd,
                    // yyyy". If the chosen date is null, dateTV stays empty.
                    if (!enrolment.isStarted) {
                        if (enrolment.createdAt != null && enrolment.createdAt?.date != null) {
                            dateTV.text = DateUtils.formatDate(
                                enrolment.createdAt!!.date,
                                "MMM dd, yyyy"
                            )
                        }
                    } else if (enrolment.isStarted && !enrolment.isCompleted) {
                        if (enrolment.startedAt != null && enrolment.startedAt?.date != null) {
                            dateTV.text = DateUtils.formatDate(
                                enrolment.startedAt!!.date,
                                "MMM dd, yyyy"
                            )
                        }
                    } else if (enrolment.isStarted && enrolment.isCompleted) {
                        if (enrolment.completedAt != null && enrolment.completedAt?.date != null) {
                            dateTV.text = DateUtils.formatDate(
                                enrolment.completedAt!!.date,
                                "MMM dd, yyyy"
                            )
                        }
                    }
                }
            }
            // The position is captured at bind time and handed to the callback together with the
            // enrolment object.
            viewHolder.itemView.setOnClickListener(View.OnClickListener {
                clickCallback.onClick(
                    position,
                    enrolment
                )
            })
        }
    }

    override fun getItemCount(): Int {
        return enrolmentList.size

    }

    /**
     * Example: the list ["New Enrolments", e1, e2] gives the view types 1, 2 and 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (enrolmentList[position] is String) {
            titleViewType
        } else {
            courseViewType
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no per-item difference is worked
     * out.
     */
    fun updateDataList(enrolmentList: List<Any>) {
        this.enrolmentList = enrolmentList
        notifyDataSetChanged()
    }

}
