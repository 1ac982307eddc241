/*
 * Shows bundles in a vertical list whose adapter is built over an empty string list. Tapping any
 * row shows a long platform toast with a fixed string resource.
 */
package com.obvevio.hiuphub_android.views.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.purchase.adapter.PurchaseBundleAdapter

class PurchaseBundle : Fragment() {

    /**
     * The adapter gets this same list instance when it is constructed.
     */
    private val list: ArrayList<String> = arrayListOf()
    /**
     * Created with the fragment, before any view exists. configureRecyclerView attaches it later.
     */
    private var purchaseBundleAdapter = PurchaseBundleAdapter(list)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase_bundle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //configure recycler view
        configureRecyclerView()
    }

    private fun configureRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.bundlesTabRecyclerView).apply {
            this.layoutManager = linearLayoutManager
            this.adapter = purchaseBundleAdapter
        }

        // The click callback is registered after the adapter is attached. The position and data it
        // receives are ignored.
        purchaseBundleAdapter.setItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                // Uses android.widget.Toast directly, unlike the app's customViews.Toast used by
                // the other screens.
                Toast.makeText(requireContext(), getString(R.string.noDesignOrApi), Toast.LENGTH_LONG).show()
            }

        })
    }
}
