/*
 * Shows the user's purchased courses in a list and opens checkout when a row's button is tapped.
 * Once the view exists, the list is wired to the adapter, then a server request runs behind a
 * progress dialog. Only on success are rows reloaded from the local database and handed to the
 * adapter, which redraws them.
 */
package com.obvevio.hiuphub_android.views.purchase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiPurchaseCourseHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBPurchaseCourseHandler
import com.obvevio.hiuphub_android.support.database.tables.DBPurchaseCourse
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.purchase.adapter.PurchaseCourseAdapter

class PurchaseCourse : Fragment() {

    /**
     * Starts empty, so no rows show until the first successful load; it is reassigned rather than
     * filled in place on each refresh.
     */
    private var purchaseCourseList: ArrayList<DBPurchaseCourse> = ArrayList()
    private val purchaseCourseAdapter = PurchaseCourseAdapter(purchaseCourseList)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is attached first so that the refresh from a later load updates a list
        // already on screen.
        configureRecyclerView()
        loadPurchaseCourse()
    }

    private fun configureRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)

        val courseTabRecyclerView: RecyclerView = requireView().findViewById(R.id.courseTabRecyclerView)
        courseTabRecyclerView.layoutManager = linearLayoutManager
        courseTabRecyclerView.adapter = purchaseCourseAdapter
        purchaseCourseAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                // Position and data are ignored; every tap opens the same checkout screen.
                startActivity(Intent(context, CheckoutActivity::class.java))
            }
        })

    }

    /* Load Paid Course */
    private fun loadPurchaseCourse() {
        // Skipped when the fragment has no context, so no dialog or request is made once it is
        // detached.
        context?.let {
            val progressDialog = ProgressDialog.loadingProgressDialog(it, it.resources.getString(R.string.loadingPuchasedCourse))
            progressDialog.show()

            val apiPurchaseCourseHandler = ApiPurchaseCourseHandler()

            apiPurchaseCourseHandler.getPurchaseCourse(it, 1, object : ApiListener<String> {
                override fun success(response: String) {
                    // The dialog is dismissed on every outcome; only success reloads rows, while
                    // failure and an expired token leave the list as it was.
                    progressDialog.dismiss()
                    updatePurchaseCourseRecyclerView()
                }

                override fun failure(response: String) {
                    progressDialog.dismiss()
                }

                override fun tokenExpired(response: String) {
                    progressDialog.dismiss()
                }
            })
        }
    }

    /* Purchase Course Recycler View */
    private fun updatePurchaseCourseRecyclerView() {
        // Rows come from the local database, not the response string; the cast needs the returned
        // list to be an ArrayList at runtime.
        purchaseCourseList =  getPurchaseCourseFromDatabase() as ArrayList<DBPurchaseCourse>
        purchaseCourseAdapter.updatePurchaseCourseList(purchaseCourseList)
    }

    /* Paid Course DB Data */
    private fun getPurchaseCourseFromDatabase(): List<DBPurchaseCourse> {
        return DBPurchaseCourseHandler().filteredPurchaseCourse
    }

}
