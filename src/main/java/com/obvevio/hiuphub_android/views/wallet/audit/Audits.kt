/*
 * Hosts two tabs, forms and submitted, each backed by a child fragment swapped into a single
 * container. On view creation the forms tab is styled as selected and an AuditForm is shown. Tab
 * clicks then replace the child with a new AuditForm or AuditSubmitted and swap background colour
 * and bold or medium font between the two tab labels. Children go through childFragmentManager, so
 * they live within this fragment's lifecycle.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.utils.TextUtils

class Audits : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_clipboard_audits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // At start the forms tab is marked selected by background only; fonts stay as the layout
        // sets them until a tab is first clicked.
        view.findViewById<CustomTextView>(R.id.formsTV)
            .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        // A new AuditForm instance is created on every call, and replace removes the previous
        // child, so tab content is rebuilt on each switch.
        replaceFragment(AuditForm())
        // Must run after onCreateView has returned, because initListener reads view!!, which is
        // null before then.
        initListener()
    }

    // Switches between the forms and submitted tabs, highlighting the selected one
    private fun initListener() {
        view!!.findViewById<CustomTextView>(R.id.formsTV).setOnClickListener {
            replaceFragment(AuditForm())
            view!!.findViewById<CustomTextView>(R.id.formsTV)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            view!!.findViewById<CustomTextView>(R.id.submittedTV)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
            // The selected tab gets the bold font and the other tab gets the medium font; the
            // submitted handler mirrors this.
            TextUtils.setCustomFont(
                requireContext(),
                view!!.findViewById<TextView>(R.id.formsTV),
                requireContext().resources.getString(R.string.app_font_bold)
            )
            TextUtils.setCustomFont(
                requireContext(),
                view!!.findViewById<TextView>(R.id.submittedTV),
                requireContext().resources.getString(R.string.app_font_medium)
            )
        }
        view!!.findViewById<CustomTextView>(R.id.submittedTV).setOnClickListener {
            replaceFragment(AuditSubmitted())
            view!!.findViewById<CustomTextView>(R.id.formsTV)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
            view!!.findViewById<CustomTextView>(R.id.submittedTV)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            TextUtils.setCustomFont(
                requireContext(),
                view!!.findViewById<TextView>(R.id.submittedTV),
                requireContext().resources.getString(R.string.app_font_bold)
            )
            TextUtils.setCustomFont(
                requireContext(),
                view!!.findViewById<TextView>(R.id.formsTV),
                requireContext().resources.getString(R.string.app_font_medium)
            )
        }
    }

    /**
     * Whatever sits in fragmentContainer is swapped out, and commit only schedules the change. It
     * must be called before the fragment's state is saved, or commit throws IllegalStateException.
     */
    private fun replaceFragment(fragment: Fragment) {
        val transaction: FragmentTransaction? = childFragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragmentContainer, fragment)
        transaction?.commit()
    }

}
