/*
 * Loads one member by the id passed in the arguments and shows it with a certificate tab and a
 * document tab. The load is a chain of three API calls: member detail, then certificates, then
 * documents. Each call starts only after the one before it succeeds, and one loading dialog covers
 * the whole chain. The member's fields are read back from the local database once the first call
 * succeeds. The header cards swap the child fragment shown in fragmentContainer. A local broadcast
 * receiver drives the progress bar from registration in onViewCreated until onDestroy, and closing
 * the screen stores a shared-preferences flag before popping back.
 */
package com.obvevio.hiuphub_android.views.member

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiCertificatesHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiDocumentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiMemberHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBMemberHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMember
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageManager
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.utils.TextUtils
import com.obvevio.hiuphub_android.views.member.certificate.MemberCertificate
import com.obvevio.hiuphub_android.views.member.document.Documents
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_member_detail.*

/*
Member detail screen showing member info with certificate and document tabs
 */
class MemberDetail : Fragment() {
    /*Members*/
    lateinit var navController: NavController
    // Assigned only in getMemberDetails, so showProgressDialog and hideProgressDialog may run only
    // after that call, because reading an unset lateinit throws.
    lateinit var progressDialog: Dialog
    private var TAG = "MemberDetail"
    // Stays 0 when the arguments lack the "memberId" key, because getInt falls back to 0.
    private var memberId: Int = 0 //variable to store member id for further use

    /*Getter Setter*/
    fun getTAG(): String {
        return TAG
    }

    // Changes the tag used by the debug log in setMemberData.
    fun setTAG(newTag: String) {
        TAG = newTag
    }

    /**
     * get selected member id
     */
    fun getMemberId(): Int {
        return memberId
    }

    // Only stores the id and starts no load; loading is triggered from onViewCreated with the id
    // taken from the arguments.
    fun setMemberId(memberId: Int) {
        this.memberId = memberId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_member_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /*setting background header with dynamic color*/
        view.findViewById<ConstraintLayout>(R.id.headerView)
            .setBackgroundColor(Color.parseColor(ColorManager.getColor()))
        // Requires the view to sit inside a navigation host; the cancel button and a failed member
        // load both use this controller to pop back.
        navController = Navigation.findNavController(view)
        //get bundle and stored passed data
        arguments?.let {
            // With no arguments at all this block is skipped, so nothing loads and progressDialog
            // is never assigned.
            memberId = it.getInt("memberId", 0)
            getMemberDetails(memberId)
        }
        // Both run whether or not arguments exist, and they rely on the synthetic view references
        // that are valid from this point on.
        initUI()
        initListener()
        /*Local Broadcast Receiver
            *To get the progress updates by using broadcast receiver*/
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            progressListener,
            IntentFilter("1006")
        )

    }

    /**
     * Sizes the member thumbnail height to the width of the detail layout
     */
    private fun initUI() {
        // post defers the work until after layout, when detailParentLayout.width has been
        // measured; before that it is 0. The thumbnail becomes square, e.g. width 1080 gives
        // height 1080. It does nothing once the screen was left before it ran.
        memberThumbIV.post {
            if (view == null) return@post
            val layoutParams = memberThumbIV.layoutParams
            layoutParams.height = detailParentLayout.width
            // Assigning layoutParams again requests a new layout so the new height takes effect,
            // and postInvalidate then schedules a redraw.
            memberThumbIV.layoutParams = layoutParams
            memberThumbIV.postInvalidate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated; between onDestroyView and this point
        // broadcasts can still arrive, which is why setProgress checks progressBar for null.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressListener)
    }

    /**
     * API call of get member details
     * @param memberId id of selected member
     */
    private fun getMemberDetails(
        memberId: Int,
    ) {
        // A new dialog is built on every call and replaces any earlier one.
        progressDialog =
            ProgressDialog.loadingProgressDialog(requireContext(), "loading member...")
        showProgressDialog()
        val apiMemberHandler = ApiMemberHandler()
        // Each nested step moves on only when its response string matches a success text, ignoring
        // case. Any other text is shown as a toast, and the dialog is hidden.
        apiMemberHandler.getMemberDetail(requireContext(), memberId, object : ApiListener<Any> {
            override fun success(response: Any) {
                // A reply that lands after the screen was left (e.g. the phone was turned) has no
                // screen to fill.
                if (!isAdded) return
                // The response is cast to String and compared with the string resource, ignoring
                // case, so "SUCCESS" and "success" both pass.
                if ((response as String).equals(resources.getString(R.string.success), true)) {
                    val dbMemberHandler = DBMemberHandler()
                    // The member comes from the local table, not from the response, so this relies
                    // on the detail handler having stored it. A null result leaves the fields as
                    // they are.
                    setMemberData(dbMemberHandler.getParticularMember(memberId))
                    val apiCertificatesHandler = ApiCertificatesHandler()
                    // then get member certificates
                    apiCertificatesHandler.getMemberCertificates(
                        requireContext(),
                        0,
                        memberId,
                        object : ApiListener<Any> {
                            override fun success(response: Any) {
                                if (!isAdded) return
                                if ((response as String).equals("Success", true)) {
                                    //if success , then get member documents
                                    val apiDocumentHandler = ApiDocumentHandler()
                                    apiDocumentHandler.getRecordMemberDocument(
                                        requireContext(),
                                        0,
                                        memberId,
                                        object : ApiListener<Any> {
                                            override fun success(response: Any) {
                                                if (!isAdded) return
                                                // Hidden before the branch so the dialog closes on
                                                // both outcomes of the last step.
                                                hideProgressDialog()
                                                if ((response as String).equals("success", true)) {
                                                    // Once all three loads succeed, the certificate tab
                                                    // is the one shown first.
                                                    navigateToCertificateFragment()
                                                } else {
                                                    context?.let {
                                                        Toast.showToast(
                                                            it,
                                                            response
                                                        )
                                                    }
                                                }

                                            }

                                            // The toast is skipped when the fragment has no
                                            // context, for example after it was detached.
                                            override fun failure(response: Any) {

                                                hideProgressDialog()
                                                context?.let {
                                                    Toast.showToast(
                                                        it,
                                                        response as String
                                                    )
                                                }
                                            }

                                            override fun tokenExpired(response: Any) {
                                            }
                                        })
                                } else {
                                    hideProgressDialog()
                                    // Concatenating with "" turns the response into text whatever
                                    // its type.
                                    Toast.showToast(requireContext(), "" + response)
                                }
                            }

                            override fun failure(response: Any) {
                                hideProgressDialog()
                                context?.let {
                                    Toast.showToast(
                                        it,
                                        response as String
                                    )
                                }
                            }

                            override fun tokenExpired(response: Any) {
                            }
                        })
                } else {
                    hideProgressDialog()
                    Toast.showToast(requireContext(), "" + response)
                }
            }

            // Only a failure of this first call leaves the screen; failures in the certificate or
            // document steps keep it open with whatever was already loaded.
            override fun failure(response: Any) {
                if (!isAdded) return
                hideProgressDialog()
                Toast.showToast(requireContext(), response as String)
                navController.popBackStack()
            }

            override fun tokenExpired(response: Any) {
                // Only the dialog is closed; the screen stays where it is.
                hideProgressDialog()
            }
        })
    }

    private fun showProgressDialog() {
        // The isShowing guards make showing and hiding safe to repeat, so a second hide after the
        // chain ends does nothing.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    /**
     * Set Member data based on member Id
     * @param member carries full information about member from DB Table
     */
    fun setMemberData(member: DBMember?) {
        member?.let {
            // Logs the whole member record as JSON under the current TAG.
            Log.d(TAG, "user data: ${Gson().toJson(it)}")
            // The newline puts the first and last name on separate lines of the same TextView.
            nameTV.text = "${member.firstName} \n${member.lastName}"
            idTV.text = "${getString(R.string.id)} ${member.memberId}"
            emailTV.text = member.email
            phoneTV.text = "${member.mobileCountryCode} ${member.mobileNumber}"
            // The image is looked up by the member's image key and loaded into the square
            // thumbnail sized in initUI.
            ImageManager().fetchImageFromServer(member.imageKey, requireContext(), memberThumbIV)
        }
    }


    // Created once with the fragment, so the same instance is passed to both registerReceiver and
    // unregisterReceiver.
    private val progressListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a "progress" extra are ignored; with the extra, a missing int value
            // reads as 0.
            if (intent.hasExtra("progress")) {
                val progress = intent.getIntExtra("progress", 0)
                setProgress(progress)
            }
        }
    }

    /**
     * set the progress and change tint once progress completed
     * @param progress
     */
    private fun setProgress(progress: Int) {
        // The synthetic reference is null when the view is gone, so late broadcasts are dropped
        // here.
        if (progressBar != null) {
            progressBar.progress = progress
            // Only exactly 100 turns the bar green; 99, or any value above 100, keeps the accent
            // tint.
            if (progress == 100) {
                progressBar.progressDrawable.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.lightGreen
                    )
                )
            } else {
                progressBar.progressDrawable.setTint(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorAccent
                    )
                )
            }
        }
    }

    private fun initListener() {
        // All three views share one listener, which dispatches on the clicked view's id.
        cancelTV.setOnClickListener(clickListener) //close fragment click listener
        documentHeaderLayout.setOnClickListener(clickListener)
        certificateHeaderLayout.setOnClickListener(clickListener)
    }

    /**
     * For on clickListeners for views
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // A null view gives a null id, which matches no branch, so the click is ignored.
            when (v?.id) {
                R.id.cancelTV -> { //on cancel/close navigate to previous page
                    // Written before popping so the flag is already stored when the previous
                    // screen resumes.
                    saveNavigateToLookup() //add detail in shared pref
                    navController.popBackStack() //actual navigation
                }

                R.id.documentHeaderLayout -> {
                    navigateToDocumentFragment()
                    view?.findViewById<CardView>(R.id.documentHeaderLayout)
                        ?.setCardBackgroundColor(Color.WHITE)
                    view?.findViewById<CardView>(R.id.certificateHeaderLayout)
                        ?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
                }

                R.id.certificateHeaderLayout -> {
                    navigateToCertificateFragment()
                    view?.findViewById<CardView>(R.id.certificateHeaderLayout)
                        ?.setCardBackgroundColor(Color.WHITE)
                    view?.findViewById<CardView>(R.id.documentHeaderLayout)
                        ?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
                }
            }
        }
    }

    /**
     * Stores a flag in shared preferences that the user navigates back to the lookup page
     * from the member detail page.
     */
    private fun saveNavigateToLookup() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = sharedPreferences.edit()
        editor.putBoolean("NAVIGATE_TO_LOOKUP", true)//put its true saying that it has arrived from member page
        // commit writes synchronously, unlike apply, so the value is saved before popBackStack
        // runs.
        editor.commit()
    }

    fun navigateToCertificateFragment() {
        // The selected tab's label is set in the bold font and the other label in the medium font.
        replaceFragment(MemberCertificate())
        TextUtils.setCustomFont(
            requireContext(),
            certificateTV,
            requireContext().resources.getString(R.string.app_font_bold)
        )

        TextUtils.setCustomFont(
            requireContext(),
            docTitleTV,
            requireContext().resources.getString(R.string.app_font_medium)
        )
    }

    // The mirror of navigateToCertificateFragment; the card colours are swapped by the click
    // handler, not here.
    private fun navigateToDocumentFragment() {
        replaceFragment(Documents())
        TextUtils.setCustomFont(
            requireContext(),
            docTitleTV,
            requireContext().resources.getString(R.string.app_font_bold)
        )
        TextUtils.setCustomFont(
            requireContext(),
            certificateTV,
            requireContext().resources.getString(R.string.app_font_medium)
        )
    }

    private fun replaceFragment(fragment: Fragment) {

        // The child manager keeps the tab fragments inside this fragment's container, so they are
        // destroyed along with it.
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        // replace removes whatever fragment is in the container, and each tap adds a fresh
        // instance even when the same tab is tapped again.
        transaction?.replace(R.id.fragmentContainer, fragment)
        transaction?.commit()
    }


}
