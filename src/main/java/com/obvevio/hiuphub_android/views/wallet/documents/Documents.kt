/*
 * Hosts the documents screen as two tabs, swapping either an active or an expired document list
 * into the child container and restyling the two tab labels to mark the selected one. On view
 * creation it selects the active tab, wires the clicks and registers a local receiver. Through
 * that receiver, the active list tells this fragment whether it is empty, and the header card is
 * hidden or shown to match. The upload row first broadcasts action "1005" with hideToolbar set,
 * then navigates to previewAndUploadDocument.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.utils.TextUtils

class Documents : Fragment() {
    /**
     * Assigned in onViewCreated before initListener runs, so the upload click always finds it set.
     */
    private lateinit var navController : NavController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clip_board_documents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(requireView())
        // Gives the default tab its selected background, matching the DocumentsActive child added
        // on the next line.
        requireView().findViewById<CustomTextView>(R.id.activeDocumentTV).setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
        // Runs on every view creation, so a newly made view always starts on the active tab with a
        // new child list.
        replaceFragment(DocumentsActive())
        initListener()
        // DocumentsActive sends action "10002". This receiver is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(documentListener, IntentFilter("10002"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(documentListener)
    }

    private fun initListener() {
        requireView().findViewById<RelativeLayout>(R.id.uploadDocumentLayout).setOnClickListener {
            // Sent before navigating, so listeners of "1005" hear it while this screen is still
            // current.
            fireHideToolbarBroadcast()
            navController.navigate(R.id.previewAndUploadDocument)
        }

        // Each tap builds a new DocumentsActive, which rereads the database and calls the API
        // again in its own onViewCreated. The selected tab gets a white background and bold font,
        // and the other gets backgroundColor and medium font.
        requireView().findViewById<CustomTextView>(R.id.activeDocumentTV).setOnClickListener {
            replaceFragment(DocumentsActive())
            requireView().findViewById<CustomTextView>(R.id.activeDocumentTV).setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            requireView().findViewById<CustomTextView>(R.id.expiredDocumentTV).setBackgroundColor(ContextCompat.getColor(context!!, R.color.backgroundColor))
            TextUtils.setCustomFont(requireContext(), requireView().findViewById<CustomTextView>(R.id.activeDocumentTV), requireContext().resources.getString(R.string.app_font_bold))
            TextUtils.setCustomFont(requireContext(), requireView().findViewById<CustomTextView>(R.id.expiredDocumentTV), requireContext().resources.getString(R.string.app_font_medium))
        }

        // Mirror of the active-tab handler with the roles of the two labels swapped.
        requireView().findViewById<CustomTextView>(R.id.expiredDocumentTV).setOnClickListener {
            replaceFragment(DocumentsExpired())
            requireView().findViewById<CustomTextView>(R.id.activeDocumentTV).setBackgroundColor(ContextCompat.getColor(context!!, R.color.backgroundColor))
            requireView().findViewById<CustomTextView>(R.id.expiredDocumentTV).setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            TextUtils.setCustomFont(requireContext(), requireView().findViewById<CustomTextView>(R.id.expiredDocumentTV), requireContext().resources.getString(R.string.app_font_bold))
            TextUtils.setCustomFont(requireContext(), requireView().findViewById<CustomTextView>(R.id.activeDocumentTV), requireContext().resources.getString(R.string.app_font_medium))
        }
    }

    // Shows or hides the header according to the list state reported by DocumentsActive
    private val documentListener: BroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without the extra leave the header as it is. The sender puts
            // documentList.isEmpty() under "hasData", so true means the active list is empty: an
            // empty list sends true and the header goes GONE, while three documents send false and
            // it becomes VISIBLE.
            if (intent.hasExtra("hasData")){
                if (intent.getBooleanExtra("hasData", false)){
                    requireView().findViewById<CardView>(R.id.headerLayout).visibility = View.GONE
                }else{
                    requireView().findViewById<CardView>(R.id.headerLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun openUploadDocumentView() {
        val intent = Intent(context, PreviewAndUploadDocument::class.java)
        startActivity(intent)
    }

    private fun fireHideToolbarBroadcast(){
        val intent = Intent("1005")
        intent.putExtra("hideToolbar", true)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    /**
     * Uses childFragmentManager so each list is owned by this fragment, and replace removes
     * whichever list was in fragmentContainer. commit() schedules the change rather than running
     * it at once.
     */
    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentContainer, fragment)
        fragmentTransaction.commit()
    }
}
