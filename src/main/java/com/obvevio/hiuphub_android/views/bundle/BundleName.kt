/*
 * Shows one bundle passed in the launching intent under "dbBundle", with its title, justified
 * description, thumbnail, course list and an average progress bar. onCreate fills the header
 * straight from the intent and then starts a network request through getParticularBundle. Only
 * when that request succeeds are the bundle's courses read from the local database, handed to the
 * adapter and averaged into the progress bar. One shared click listener handles going back and
 * switching the description between its collapsed and expanded states. The bundle field must be
 * assigned before the request's callback runs, because every course lookup uses its bundleId.
 */
package com.obvevio.hiuphub_android.views.bundle

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiBundleOrPackageHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBBundleCourseHandler
import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.obvevio.hiuphub_android.support.database.tables.DBBundleCourse
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.obvevio.hiuphub_android.support.utils.TextUtils
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity
import com.obvevio.hiuphub_android.views.bundle.adapter.BundleNameAdapter
import kotlinx.android.synthetic.main.fragment_bundle_name.*
import kotlin.math.roundToInt

class BundleName() : BaseActivity() {

    /**
     * Assigned in onCreate from the intent extras; getAllCourse reads bundleId from it on every
     * call.
     */
    lateinit var bundle: DBBundle
    private val courseList = ArrayList<DBBundleCourse>()
    /**
     * Built over courseList when the activity is constructed; later data arrives through
     * updateBundle rather than by changing courseList.
     */
    private val bundleNameRecyclerAdapter = BundleNameAdapter(courseList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_bundle_name)
        StatusBarManager.setStatusBarColorDark(window)
        toolbarParent.setBackgroundColor(Color.parseColor(ColorManager.getColor()))

        if(intent !=null){
            val args = intent.extras
            // Precondition: the intent must carry a DBBundle under "dbBundle", because a missing
            // extra yields null and the cast to the non-null type throws.
            bundle = args?.get("dbBundle") as DBBundle
            toolbarTitleTV.text = HtmlCompat.fromHtml(bundle.packageName, HtmlCompat.FROM_HTML_MODE_LEGACY)
            descriptionTV.text = TextUtils.convertText(bundle.packageDesc)
            //Justify text here.
            TextUtils.justifyText(descriptionTV)

            // One line's height in pixels is font bottom minus top, e.g. 5.9 - (-22.4) = 28.3,
            // rounded to 28, so twoLinesHeight is 56.
            val textHeight = sampleTV.paint.fontMetrics.bottom.minus(sampleTV.paint.fontMetrics.top).roundToInt()
            val twoLinesHeight = textHeight * 2

            // Show the "read more" toggle only when the description spans at least two lines
            Handler().postDelayed(
                {
                    // With twoLinesHeight 56, a height of 28 hides the toggle, while a height of
                    // exactly 56 is not less and shows it.
                    if(descriptionTV.height<twoLinesHeight){
                        showMoreRootLayout.visibility = View.GONE
                    } else{
                        showMoreRootLayout.visibility = View.VISIBLE
                    }
                }, 100)


            // The placeholder shows while loading, and the fallback is used when imageUrl is null.
            Glide.with(this)
                .load(bundle.imageUrl)
                .fallback(R.drawable.ic_image_placeholder)
                .placeholder(R.drawable.ic_image_placeholder)
                .into(bundleThumbIV)
            // The course list stays empty until this request reports success.
            getParticularBundle(bundle, this)

            configureRecyclerView()



        }

        initListener()
    }

    private fun initListener() {

        showMoreRootLayout.setOnClickListener(clickListener)
        backIV.setOnClickListener(clickListener)

    }


    private fun configureRecyclerView(){
        val linearLayoutManager  = LinearLayoutManager(this)
        bundleNameRecyclerView.layoutManager = linearLayoutManager
        bundleNameRecyclerView.adapter = bundleNameRecyclerAdapter
        // The callback body is empty, so tapping a course row does nothing.
        bundleNameRecyclerAdapter.setItemClick(object  :ClickCallback{
            override fun onClick(position: Int, data: Any) {
            }
        })
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.backIV -> {
                finish()
            }
            R.id.showMoreRootLayout -> {
                // These steps run on every tap before branching, so the collapse branch below must
                // undo them itself.
                descriptionTV.maxLines = Integer.MAX_VALUE
                descriptionTV.ellipsize = null
                descriptionTV.movementMethod = ScrollingMovementMethod()
                TextUtils.justifyText(descriptionTV)
                // The label text holds the state: "read more" means collapsed, so the tap expands;
                // any other label collapses to 3 lines with an end ellipsis and scrolls the page
                // back to the top.
                if (showMoreTV.text.toString().equals(getString(R.string.read_more), ignoreCase = true)){
                    descriptionTV.maxLines = Integer.MAX_VALUE
                    descriptionTV.ellipsize = null
                    showMoreTV.text = getString(R.string.close)
                    descriptionTV.movementMethod = ScrollingMovementMethod()
                } else {
                    descriptionTV.maxLines = 3
                    descriptionTV.ellipsize = android.text.TextUtils.TruncateAt.END
                    showMoreTV.text = getString(R.string.read_more)
                    descriptionTV.movementMethod = null
                    rootScrollView.fullScroll(View.FOCUS_UP)
                }


            }
        }
    }

    private fun getParticularBundle(bundle: DBBundle, context: Context) {

        // Each of the three callbacks dismisses this dialog, so it closes whatever the outcome.
        val progressDialog: Dialog = ProgressDialog.loadingProgressDialog(context, context.getString(R.string.loadingBundles))
        progressDialog.show()
        ApiBundleOrPackageHandler().getParticularBundle(context, bundle.bundleId.toString(), object : ApiListener<Any> {
            // The response value is not used; the list is rebuilt from the local course table for
            // this bundle's id.
            override fun success(response: Any) {
                progressDialog.dismiss()
                updateBundleNameRecyclerView()
            }

            override fun failure(response: Any) {
                progressDialog.dismiss()
            }

            override fun tokenExpired(response: Any) {
                progressDialog.dismiss()
            }
        })
    }

    private fun updateBundleNameRecyclerView(){
        // getAllCourse runs a new database query on each call, and this path calls it four times.
        bundleNameRecyclerAdapter.updateBundle(getAllCourse())
        ShowLog.debugLog("bundle name", "course size: ${getAllCourse().size}")
        setProgress()
    }

    private fun getAllCourse(): List<DBBundleCourse>{
        val handler = DBBundleCourseHandler()
        return handler.getCourseFromBundleId(bundle.bundleId)
    }

    private fun setProgress(){
        // Returning on an empty list leaves the bar unchanged and keeps calculateProgress from
        // dividing by zero, since 0f/0 is NaN and roundToInt throws on NaN.
        if(getAllCourse().isEmpty()){
            return
        }
        val progress = calculateProgress()
        // A result of 0 is not written, so the bar keeps whatever value it already had.
        if(progress>0){
            progressBar.progress  = progress
        }
        if(progress == 100){
            progressBar.progressDrawable.setTint(ContextCompat.getColor(this, R.color.lightGreen))
        } else{
            progressBar.progressDrawable.setTint(ContextCompat.getColor(this, R.color.colorAccent))

        }

    }

    /**
     * Averages the per-course progress and rounds it: for 40, 75 and 100, the sum is 215, and
     * 215/3 = 71.67 rounds to 72.
     */
    private fun calculateProgress(): Int{
        var total = 0f
        val list = getAllCourse()
        for(index in list.indices){
            total +=list[index].progress.toFloat()
        }
        return (total/list.size).roundToInt()
    }


}
