/*
 * Hosts the certificate tabs, showing either the active or the expired list in a child container.
 * onViewCreated marks the active tab and loads CertificateActive. Each tab's click listener swaps
 * in a new fragment through replaceFragment and restyles both labels. The selected label gets a
 * white background and bold font, and the other gets the background color and medium font.
 */
package com.obvevio.hiuphub_android.views.wallet.certificate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.utils.TextUtils

class Certificates : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clipboard_certificates, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // At start only the active tab's background is set; both labels keep their layout fonts
        // until a tab is tapped.
        requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        replaceFragment(CertificateActive())

        initListener()
    }

    private fun replaceFragment(fragment: Fragment) {
        // The child manager ties the nested list fragments to this fragment, so they go away with
        // it.
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentContainer, fragment)
        // commit schedules the swap to run later on the main thread rather than at once.
        fragmentTransaction.commit()
    }

    private fun initListener() {
        requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // A fresh instance is created on every tap, even on the already selected tab, so
                // the shown list restarts with its initial state.
                replaceFragment(CertificateActive())
                requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))

                TextUtils.setCustomFont(requireContext(),requireView().findViewById<TextView>(R.id.activeCertificateTV),requireContext().resources.getString(R.string.app_font_bold))
                TextUtils.setCustomFont(requireContext(),requireView().findViewById<TextView>(R.id.expiredCertificateTV),requireContext().resources.getString(R.string.app_font_medium))
            }

        })

        requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // A new CertificateExpired starts at page 1 with its loading flag cleared and
                // reads the stored expired rows again.
                replaceFragment(CertificateExpired())
                requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.backgroundColor))
                requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))

                TextUtils.setCustomFont(requireContext(),requireView().findViewById<TextView>(R.id.expiredCertificateTV),requireContext().resources.getString(R.string.app_font_bold))
                TextUtils.setCustomFont(requireContext(),requireView().findViewById<TextView>(R.id.activeCertificateTV),requireContext().resources.getString(R.string.app_font_medium))
            }

        })
    }
}
