/*
 * Shows the member's bundles in a pull-to-refresh list and opens a bundle's detail screen when a
 * row is tapped. When the view is created, the list is first filled from the local database, and
 * then a server request runs with the refresh spinner showing. Every server outcome hides the
 * spinner, and only a success rereads the database into the list. After each update, the
 * fragment's bundleList and the adapter's list are the same instance, so a tapped position indexes
 * the row that was shown.
 */
package com.obvevio.hiuphub_android.views.bundle

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.apiHandlers.ApiBundleOrPackageHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBBundleHandler
import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.bundle.adapter.BundlesRecyclerAdapter

/**
 *   Bundles Fragment
 */
class Bundles: Fragment() {

    private lateinit var navController : NavController
    /**
     * Replaced on every update by the database result. The click handler reads from it, so it must
     * stay the list the adapter is showing.
     */
    private var bundleList: ArrayList<DBBundle> = arrayListOf()
    /**
     * Built once with the initial empty list; later data reaches it only through updateBundle.
     */
    private val bundlesRecyclerAdapter =
        BundlesRecyclerAdapter(bundleList)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        // The toolbar color comes from the shared ColorManager string, which must be in a format
        // Color.parseColor accepts or this call throws.
        requireView().findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.color))
        requireView().findViewById<CustomTextView>(R.id.toolbarTitleTV).text = getString(R.string.bundles)
        configureRecyclerView()
        // The spinner is turned on before the first request, and every listener callback turns it
        // off again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        getBundles()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { getBundles() }
    }
    /** Recyclerview to show member bundles */
    private fun configureRecyclerView(){
        requireView().findViewById<RecyclerView>(R.id.bundlesRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.bundlesRecyclerView).adapter = bundlesRecyclerAdapter
        updateBundleRecyclerView()
        bundlesRecyclerAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                // The tapped DBBundle is handed to the BundleName activity under the "dbBundle"
                // extra key.
                val intent = Intent(context, BundleName::class.java)
                intent.putExtra("dbBundle", bundleList[position])
                startActivity(intent)
            }
        })
    }

    /** Get Bundles From Server */
    private fun getBundles(){
        // Skipped when the fragment has no context, since requireContext would throw.
        if (context != null)
            ApiBundleOrPackageHandler().getMemberPackage(requireContext(), object : ApiListener<Any> {
                override fun success(response: Any) {
                    dismissSwipeRefreshing()
                    // The response itself is ignored; the list is rebuilt from the local database.
                    updateBundleRecyclerView()
                }
                override fun failure(response: Any) { dismissSwipeRefreshing() }
                override fun tokenExpired(response: Any) { dismissSwipeRefreshing() }
            })
    }
    /** Hide SwipeRefreshing View */
    private fun dismissSwipeRefreshing(){
        // The callback can arrive after the view is gone, so the nullable view property is checked
        // before requireView is called.
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }
    /** Update new data and refresh recyclerview */
    private fun updateBundleRecyclerView(){
        this.bundleList = getAllBundles() as ArrayList<DBBundle>
        // Sorts ascending by updatedAt date with null dates first, and the reverse that follows
        // puts the newest first and nulls last. For dates A before B plus one null, the order
        // becomes null, A, B and then B, A, null.
        if (bundleList.size > 1)bundleList.sortBy { it.updatedAt?.date }
        bundleList.reverse()
        bundlesRecyclerAdapter.updateBundle(bundleList)
    }
    /** Get Bundles From local db */
    private fun getAllBundles(): List<DBBundle>{  return DBBundleHandler().getAllBundle()  }
}
