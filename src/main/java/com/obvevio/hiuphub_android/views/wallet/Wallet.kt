/*
 * Hosts the wallet screen, where four cards (certificates, documents, audits, lookup) act as tabs.
 * Tapping a card swaps the matching child fragment into fragmentContainer and restyles the cards
 * and titles so only the chosen one is highlighted. onViewCreated fills viewList and titleTVList
 * in the same card order, wires the clicks, opens Certificates by default and then honours a
 * "navigateTo" argument by simulating a click. onResume handles one-shot redirects stored as
 * boolean flags in the default shared preferences. The stored user record can hide the documents
 * and audits cards.
 */
package com.obvevio.hiuphub_android.views.wallet

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.wallet.audit.Audits
import com.obvevio.hiuphub_android.views.wallet.certificate.Certificates
import com.obvevio.hiuphub_android.views.wallet.documents.Documents
import com.obvevio.hiuphub_android.views.wallet.lookup.Lookup

class Wallet: Fragment() {

    /**
     * Cards that act as tabs, added in the same order as the titles in titleTVList.
     */
    private var viewList: ArrayList<CardView> = arrayListOf()
    private var titleTVList:ArrayList<CustomTextView> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clipboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.color))
        view.findViewById<CustomTextView>(R.id.toolbarTitleTV).text = getString(R.string.wallet)

        viewList.add(view.findViewById<CardView>(R.id.certificateLayout))
        viewList.add(view.findViewById<CardView>(R.id.documentLayout))
        viewList.add(view.findViewById<CardView>(R.id.auditLayout))
        viewList.add(view.findViewById<CardView>(R.id.lookupLayout))

        titleTVList.add(view.findViewById<CustomTextView>(R.id.certificateTV))
        titleTVList.add(view.findViewById<CustomTextView>(R.id.docTitleTV))
        titleTVList.add(view.findViewById<CustomTextView>(R.id.auditTV))
        titleTVList.add(view.findViewById<CustomTextView>(R.id.lookupTV))

        // Listeners must be set before the performClick calls below, otherwise those simulated
        // clicks would have no handler to run.
        initListener()
        val fragment = Certificates()

        // This default tab restyles card backgrounds only; title fonts change only through the
        // click handlers.
        replaceFragment(fragment)
        toggleBackground(viewList, view.findViewById<CardView>(R.id.certificateLayout))

        // Open the section requested through the "navigateTo" argument
        arguments?.let {
            val navigateTo = it.getString("navigateTo")

            // The let returns Unit from the when, so the run fallback fires only when the
            // "navigateTo" key is absent or null. With no arguments bundle at all, neither branch
            // runs and the default set above stays. "Wallet", unknown values and the fallback all
            // open Certificates.
            navigateTo?.let {
                when (it) {
                    "Wallet" -> {
                        view.findViewById<CardView>(R.id.certificateLayout).performClick()
                    }

                    "LookUp" -> {
                        view.findViewById<CardView>(R.id.lookupLayout).performClick()
                    }

                    "Certificate" -> {
                        view.findViewById<CardView>(R.id.certificateLayout).performClick()
                    }

                    "Document" -> {
                        view.findViewById<CardView>(R.id.documentLayout).performClick()
                    }

                    "Audit" -> {
                        view.findViewById<CardView>(R.id.auditLayout).performClick()
                    }
                    else -> {
                        view.findViewById<CardView>(R.id.certificateLayout).performClick()
                    }
                }
            }?: run {
                view.findViewById<CardView>(R.id.certificateLayout).performClick()
            }


        }

        // Applied after the tab selection above; it sets only card visibility and does not change
        // which child fragment is showing.
        DBUserHandler().getUser()?.let {

            if (it.doNotShowDocumentsSection) {
                view.findViewById<CardView>(R.id.documentLayout).visibility = View.GONE
            }

            if (it.doNotShowAuditsSection) {
                view.findViewById<CardView>(R.id.auditLayout).visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Flags are read first, then the one acted on is reset with commit(), which writes
        // synchronously, so each time a flag is set it triggers only one redirect.
        val defaultPrefs =  PreferenceManager.getDefaultSharedPreferences(requireContext())
        val navigateToDocument =  defaultPrefs.getBoolean("NAVIGATE_TO_DOCUMENT", false)
        val navigateToLookup = defaultPrefs.getBoolean("NAVIGATE_TO_LOOKUP", false)


        PreferenceManager.getDefaultSharedPreferences(requireContext()).also {
            // Documents wins when both flags are set; the lookup flag then stays true and is
            // handled on a later onResume.
            if (navigateToDocument) {
                val editor = it.edit()
                editor.putBoolean("NAVIGATE_TO_DOCUMENT", false)
                editor.commit()
                // If the fragment has no view, the safe calls skip the click while the flag has
                // already been reset.
                view?.findViewById<CardView>(R.id.documentLayout)?.performClick()
            } else if (navigateToLookup) {
                val editor = it.edit()
                editor.putBoolean("NAVIGATE_TO_LOOKUP", false)
                editor.commit()
                view?.findViewById<CardView>(R.id.lookupLayout)?.performClick()
            }
        }


    }

    /**
     * Each handler creates a new child fragment on every tap, so tapping the active card again
     * rebuilds that tab.
     */
    private fun initListener() {
        view?.let {
            it.findViewById<CardView>(R.id.certificateLayout).setOnClickListener {
                val fragment = Certificates()
                replaceFragment(fragment)
                toggleBackground(viewList, view!!.findViewById<CardView>(R.id.certificateLayout))
                toggleFont(titleTVList, view!!.findViewById<CustomTextView>(R.id.certificateTV))
            }

            it.findViewById<CardView>(R.id.documentLayout).setOnClickListener {
                val fragment = Documents()

                replaceFragment(fragment)
                toggleBackground(viewList, view!!.findViewById<CardView>(R.id.documentLayout))
                toggleFont(titleTVList, view!!.findViewById<CustomTextView>(R.id.docTitleTV))
            }

            it.findViewById<CardView>(R.id.auditLayout).setOnClickListener {
                val fragment = Audits()
                replaceFragment(fragment)
                toggleBackground(viewList, view!!.findViewById<CardView>(R.id.auditLayout))
                toggleFont(titleTVList, view!!.findViewById<CustomTextView>(R.id.auditTV))

            }
            it.findViewById<CardView>(R.id.lookupLayout).setOnClickListener {
                val fragment = Lookup()
                replaceFragment(fragment)
                toggleBackground(viewList, view!!.findViewById<CardView>(R.id.lookupLayout))
                toggleFont(titleTVList, view!!.findViewById<CustomTextView>(R.id.lookupTV))

            }
        }
    }

    /**
     * Uses childFragmentManager because the tabs are nested inside this fragment; commit() is
     * asynchronous, so the new child appears once the pending transaction runs.
     */
    private fun replaceFragment (fragment: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }

    /**
     * Compares the card objects themselves; the active card turns white and every other one light
     * grey.
     */
    private fun toggleBackground (viewList: List<CardView>, activeView: CardView) {
        for (view in viewList) {
            if (view == activeView) {
               view.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
            } else {
                view.setCardBackgroundColor(Color.parseColor("#E6E6E6"))
            }
        }
    }

    /**
     * Same pattern for the titles: the active title gets the bold Inter face and the others the
     * medium one.
     */
    private fun toggleFont (textViewList: List<CustomTextView>, activeTextView: CustomTextView) {
        for (textView in textViewList) {
            if (textView == activeTextView) {
                configureBoldFont(textView)
            } else {
                configureLightFont(textView)
            }
        }
    }

    private fun configureBoldFont(textView: TextView) {
        // The typeface is loaded from assets on every call, which means once per title on each
        // tap.
        val typeFace: Typeface =
            Typeface.createFromAsset(resources.assets, "Inter-Bold.otf")
        textView.typeface = typeFace
    }

    private fun configureLightFont(textView: TextView) {
        val typeFace: Typeface =
            Typeface.createFromAsset(resources.assets, "Inter-Medium.otf")
        textView.typeface = typeFace
    }

}
