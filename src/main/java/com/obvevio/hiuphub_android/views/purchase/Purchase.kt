/*
 * Hosts two purchase tabs, Course and Bundles, in a ViewPager linked to a TabLayout, built once
 * the view exists. getMembershipCharges shows a progress dialog around a charges request and
 * dismisses it on every outcome. Failure and token-expiry messages are shown as toasts, and the
 * successful response is not stored.
 */
package com.obvevio.hiuphub_android.views.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiChargesHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.helper.ViewPagerAdapter
import com.google.android.material.tabs.TabLayout

class Purchase : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here because configureTabLayout finds the pager and the tabs through requireView().
        configureTabLayout()
    }

    private fun getMembershipCharges() {
        // Skipped when the fragment is detached. Inside, requireContext() is used because a
        // context is known to exist at this point.
        context?.let {
            val progressDialog = ProgressDialog.loadingProgressDialog(
                    requireContext(),
                    requireContext().resources.getString(R.string.loading)
            )
            // Shown before the request starts, so each of the three callbacks must dismiss it.
            progressDialog.show()

            val apiChargesHandler = ApiChargesHandler()
            apiChargesHandler.getMembershipCharges(requireContext(), object : ApiListener<String> {
                override fun success(response: String) {
                    progressDialog.dismiss()
                }

                override fun failure(response: String) {
                    progressDialog.dismiss()
                    // This runs later than the outer check, and requireContext() throws
                    // IllegalStateException if the fragment has been detached by then.
                    Toast.showToast(requireContext(), response)
                }

                override fun tokenExpired(response: String) {
                    progressDialog.dismiss()
                    Toast.showToast(requireContext(), response)
                }

            })
        }
    }

    //configure tab layout
    private fun configureTabLayout() {
        // childFragmentManager ties the tab fragments to this fragment's lifecycle rather than the
        // activity's.
        val viewPagerAdapter = ViewPagerAdapter(childFragmentManager)
        // Tab order follows the order of addFragment calls: Course is position 0 and Bundles is
        // position 1.
        viewPagerAdapter.addFragment(PurchaseCourse(), "Course")
        viewPagerAdapter.addFragment(PurchaseBundle(), "Bundles")

        requireView().findViewById<ViewPager>(R.id.purchaseViewPager).apply {
            this.adapter = viewPagerAdapter
        }

        // setupWithViewPager builds one tab per pager page and takes the labels from the adapter's
        // page titles. Swiping the pager and tapping a tab stay in sync.
        requireView().findViewById<TabLayout>(R.id.purchaseTabLayout).setupWithViewPager(requireView().findViewById(R.id.purchaseViewPager))
    }
}
