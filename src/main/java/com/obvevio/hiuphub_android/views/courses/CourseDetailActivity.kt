/*
 * Shows the detail screen for one course enrolment received in the launching Intent under the key
 * "enrolment". onCreate reads that enrolment, and setData looks up its course and module through
 * the database handlers. setData then shows one of three states: a completed congratulation panel,
 * a resume view with a progress bar, or a start view. A single click listener, attached in
 * initListener, does several jobs: it expands or collapses descriptions, opens the certificate
 * screen, or launches CourseWebViewActivity for a result. onActivityResult matches that result by
 * courseRequestCode and only logs the enrolment id it returns.
 */
package com.obvevio.hiuphub_android.views.courses

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBCourseModuleHandler
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity
import kotlinx.android.synthetic.main.activity_course_detail.*
import kotlin.math.roundToInt

class CourseDetailActivity : BaseActivity() {
    /**
     * Request code passed by playCourse and matched in onActivityResult, so only results from the
     * course player are handled there.
     */
    val courseRequestCode = 1001
    /**
     * Assigned in onCreate from the intent extra and read by the click listener and playCourse;
     * reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var dbEnrolment: DBEnrolment
    /**
     * Shared by all six views wired in initListener; the branch is chosen by the clicked view's
     * id.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.closeIV -> {
                finish()
            }
            R.id.exploreLayout -> {
                // The toggle label doubles as state. If it reads "read more" (case-insensitive),
                // the text is collapsed, so this branch lifts the line limit, drops the ellipsis,
                // enables scrolling and relabels the toggle as close. Otherwise it collapses back
                // to three ellipsized lines.
                if (exploreTV.text.toString().equals(resources.getString(R.string.read_more), true)) {
                    descriptionTV.maxLines = Int.MAX_VALUE
                    descriptionTV.ellipsize = null
                    exploreTV.text = resources.getString(R.string.close)
                    descriptionTV.movementMethod = ScrollingMovementMethod()
                } else {
                    descriptionTV.maxLines = 3
                    descriptionTV.ellipsize = TextUtils.TruncateAt.END
                    exploreTV.text = resources.getString(R.string.read_more)
                    descriptionTV.movementMethod = null
                }
            }
            R.id.exploreCongratulationLayout -> {
                // On every click, passedOnTV gets fresh full-width layout params with a top margin
                // taken from halfConstantMargin, rounded to whole pixels.
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.topMargin = this.resources.getDimension(R.dimen.halfConstantMargin).roundToInt()
                passedOnTV.layoutParams = params
                passedOnTV.movementMethod = ScrollingMovementMethod()
                // Same label-as-state toggle as above, for the completed panel's description; the
                // collapse branch keeps the scrolling movement method it set earlier.
                if (exploreCompletedTV.text.toString().equals(getString(R.string.read_more), true)) {
                    completedDescriptionTV.maxLines = Int.MAX_VALUE
                    completedDescriptionTV.ellipsize = null
                    exploreCompletedTV.text = getString(R.string.close)
                    completedDescriptionTV.movementMethod = ScrollingMovementMethod()
                } else {
                    completedDescriptionTV.maxLines = 3
                    completedDescriptionTV.ellipsize = TextUtils.TruncateAt.END
                    exploreCompletedTV.text = getString(R.string.read_more)
                }
            }
            R.id.congratulationCourseCertificateBtn -> {
                // The course is looked up again by enrolment id on each click; if none is found,
                // the click does nothing.
                val course = DBCourseHandler().getCourseByEnrolment(dbEnrolment.enrolmentId)
                if (course != null) {
                    viewCertificate(course)
                }
            }
            R.id.congratulationCourseReviewBtn -> {
                playCourse()
            }
            R.id.courseStatusLayout -> {
                // For a completed enrolment the status area is inert; replaying goes through the
                // review button instead.
                if (!dbEnrolment.isCompleted) {
                    playCourse()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        StatusBarManager.setStatusBarColorLight(window)
        if (intent != null) {
            // The extra must be a DBEnrolment stored under "enrolment"; setData fills the views
            // from it before the listeners are attached.
            dbEnrolment = intent.getSerializableExtra("enrolment") as DBEnrolment
            setData(dbEnrolment)
        } else {
            Toast.showToast(this@CourseDetailActivity, getString(R.string.failedToLoadCourse))
            finish()
        }
        initListener()
    }

    private fun initListener() {
        exploreLayout.setOnClickListener(clickListener)
        exploreCongratulationLayout.setOnClickListener(clickListener)
        courseStatusLayout.setOnClickListener(clickListener)
        congratulationCourseReviewBtn.setOnClickListener(clickListener)
        congratulationCourseCertificateBtn.setOnClickListener(clickListener)
        closeIV.setOnClickListener(clickListener)
    }

    /**
     * Hands the course to the certificate screen under the "dbCourse" extra.
     */
    private fun viewCertificate(course: DBCourse) {
        val intent = Intent(this, CourseCertificateView::class.java)
        intent.putExtra("dbCourse", course)
        startActivity(intent)
    }

    private fun playCourse() {
        val intent = Intent(this, CourseWebViewActivity::class.java)
        intent.putExtra("enrolment", dbEnrolment)
        // Started for a result so onActivityResult can recognise the return via courseRequestCode.
        startActivityForResult(intent, courseRequestCode)
    }

    private fun setData(dbEnrolment: DBEnrolment) {
        // If no course matches the enrolment id, nothing is populated and every view keeps its
        // layout default.
        val course = DBCourseHandler().getCourseByEnrolment(dbEnrolment.enrolmentId)
        if (course != null) {
            titleTV.text = HtmlCompat.fromHtml(course.name, HtmlCompat.FROM_HTML_MODE_LEGACY)
            descriptionTV.text = HtmlCompat.fromHtml(course.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
            Glide.with(this).load(course.imageUrl).into(courseThumbIV)
            // An empty description hides its title, container and toggle together.
            if (course.description.isEmpty()) {
                descriptionParent.visibility = View.GONE
                descriptionTitleTV.visibility = View.GONE
                exploreLayout.visibility = View.GONE
            } else {
                exploreLayout.visibility = View.VISIBLE
                descriptionTitleTV.visibility = View.VISIBLE
                descriptionParent.visibility = View.VISIBLE
            }
            // height of a single line of text, used to decide whether "read more" is needed
            val lineHeight = (descriptionTitleTV.paint.fontMetrics.bottom - descriptionTitleTV.paint.fontMetrics.top).roundToInt()
            // The 100 ms delay lets descriptionTV be measured before its height is checked. The
            // line height comes from the title's paint, not the description's. Example: with
            // lineHeight 20 px, a height of 38 px is under 40, so the toggle is hidden.
            Handler().postDelayed({
                if (descriptionTV.height < lineHeight * 2) {
                    exploreLayout.visibility = View.GONE
                } else {
                    exploreLayout.visibility = View.VISIBLE
                }
            }, 100)
            // Completed requires both flags. An enrolment that is completed but not started
            // matches none of the three branches, so the layout defaults remain.
            if (dbEnrolment.isStarted && dbEnrolment.isCompleted) {
                statusTV.text = getString(R.string.complete)
                congratulationLayout.visibility = View.VISIBLE
                detailLayout.visibility = View.GONE
                durationLayout.visibility = View.GONE
                // In the completed state, the module's duration goes to completedDurationTV
                // instead of durationTV.
                val module = DBCourseModuleHandler().getCourseModule(course.courseId)
                if (module != null) {
                    completedDurationTV.text = module.duration
                }
                if (dbEnrolment.completedAt != null) {
                    // The passed-on text and the completed description are set only when
                    // completedAt and its date are both non-null; otherwise those views keep their
                    // defaults.
                    if (dbEnrolment.completedAt!!.date != null) {
                        // The pattern gives the full weekday name, a two-digit day, the
                        // abbreviated month and a four-digit year.
                        passedOnTV.text = getString(R.string.this_course_was_successfully_passed_on) + "\n" + DateUtils.formatDate(dbEnrolment.completedAt!!.date!!, "EEEE, dd MMM, yyyy")
                        completedDescriptionTV.text = HtmlCompat.fromHtml(course.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        // Same delayed two-line height check as above, applied to the completed
                        // panel's toggle.
                        Handler().postDelayed({
                            if (completedDescriptionTV.height < lineHeight * 2) {
                                exploreCongratulationLayout.visibility = View.GONE
                            } else {
                                exploreCongratulationLayout.visibility = View.VISIBLE
                            }
                        }, 100)
                    }
                }

                //show hide review & certificate
                if (course.isReviewable) {
                    congratulationCourseReviewBtn.visibility = View.VISIBLE
                } else {
                    congratulationCourseReviewBtn.visibility = View.GONE
                }
                if (course.hasCertificate) {
                    congratulationCourseCertificateBtn.visibility = View.VISIBLE
                } else {
                    congratulationCourseCertificateBtn.visibility = View.GONE
                }
                // When both buttons show, the certificate button gets width 0 with weight 1 so the
                // two share the row. Its start margin is a raw 16 pixels, not dp.
                if (course.isReviewable && course.hasCertificate) {
                    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                    params.marginStart = 16
                    congratulationCourseCertificateBtn.layoutParams = params
                }
            } else if (dbEnrolment.isStarted && !dbEnrolment.isCompleted) {
                congratulationLayout.visibility = View.GONE
                detailLayout.visibility = View.VISIBLE
                durationLayout.visibility = View.VISIBLE
                statusTV.text = getString(R.string.resume)
                // Grey background marks the resume state; configureView recolours the existing
                // drawable.
                configureView(courseStatusLayout, "#6f6f6f")
                progressBar.visibility = View.VISIBLE
                // With max 100, progress is read as a percentage.
                progressBar.max = 100
                try {
                    // A progress of 0 is shown as 1 so a started course shows a visible sliver
                    // instead of an empty bar.
                    if (dbEnrolment.progress == 0) {
                        progressBar.progress = 1
                    } else {
                        progressBar.progress = dbEnrolment.progress
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val module = DBCourseModuleHandler().getCourseModule(course.courseId)
                if (module != null) {
                    durationTV.text = module.duration
                }
            } else if (!dbEnrolment.isStarted) {
                congratulationLayout.visibility = View.GONE
                detailLayout.visibility = View.VISIBLE
                durationLayout.visibility = View.VISIBLE
                statusTV.text = getString(R.string.start)
                // Green background marks the start state.
                configureView(courseStatusLayout, "#7ed321")
                progressBar.visibility = View.GONE
                val module = DBCourseModuleHandler().getCourseModule(course.courseId)
                if (module != null) {
                    durationTV.text = module.duration
                }
            }
        }


    }

    /**
     * Recolours only LinearLayout views and expects their background to be a GradientDrawable; any
     * other background makes the cast throw ClassCastException. colorCode must be a form
     * Color.parseColor accepts, such as "#rrggbb".
     */
    private fun configureView(view: View, colorCode: String) {
        if (view is LinearLayout) {
            val gradientDrawable: GradientDrawable = view.background as GradientDrawable
            gradientDrawable.setColor(Color.parseColor(colorCode))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == courseRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The id falls back to -1 when the extra is missing. It is only logged: the screen
                // is not reloaded, so the status and progress shown stay as first loaded.
                val enrolmentID = data.getIntExtra("enrolment_id", -1)
                Log.e("onActivityResult", "enrolmentId: $enrolmentID")

            } else {
                // Reached when the player finishes without RESULT_OK or returns no Intent.
                Log.e("onActivityResult", "data is null")
            }
        }
    }
}
