/*
 * Hosts a two-tab certificate screen in which one header selects active certificates and the other
 * expired ones, each swapping a child fragment into fragmentContainer. Selecting a tab bolds its
 * header and whitens its background while the other is dimmed. It also broadcasts locally what
 * percentage of the member's certificatesTotal that tab's list makes up. The active tab is
 * selected when the view is created, and all work goes through requireView and requireContext, so
 * it may only run while the view exists.
 */
package com.obvevio.hiuphub_android.views.member.certificate

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.database.handler.DBMemberCertificateHandler
import com.obvevio.hiuphub_android.support.database.handler.DBMemberHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.obvevio.hiuphub_android.support.utils.TextUtils
import kotlin.math.roundToInt

class MemberCertificate : Fragment() {

    var bundle = Bundle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_clipboard_certificates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The active header is whitened here because setUpActiveCertificateFragment only changes
        // fonts, not backgrounds. The expired header is left as inflated.
        requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        setUpActiveCertificateFragment()

        initListener()

    }

    /**
     * Uses the child fragment manager so the tab content lives inside this fragment. Each call
     * replaces whatever is in fragmentContainer, so only one tab fragment is shown at a time.
     */
    private fun replaceFragment(fragment: Fragment) {

        val transaction = childFragmentManager?.beginTransaction()

        transaction?.replace(R.id.fragmentContainer,fragment)
        transaction?.commit()

    }

    /**
     * Computes and broadcasts the progress first, then swaps in the list fragment and sets the
     * fonts so the active header reads as selected.
     */
    private fun setUpActiveCertificateFragment() {

        calculateActiveCertificateProgress()
        replaceFragment(MemberCertificateActive())

        TextUtils.setCustomFont(requireContext(),requireView().findViewById<CustomTextView>(R.id.activeCertificateTV),
            requireContext().resources.getString(R.string.app_font_bold))
        TextUtils.setCustomFont(requireContext(),requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV),
            requireContext().resources.getString(R.string.app_font_medium))

    }

    private fun setUpExpiredCertificateFragment() {

        calculateExpiredCertificateProgress()
        replaceFragment(MemberCertificateExpired())

        TextUtils.setCustomFont(requireContext(),
            requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV),
            requireContext().resources.getString(R.string.app_font_bold))

        TextUtils.setCustomFont(requireContext(),
            requireView().findViewById<CustomTextView>(R.id.activeCertificateTV),
            requireContext().resources.getString(R.string.app_font_medium))

    }

    /**
     * Each tap re-runs the full setup even when that tab is already selected, so the child
     * fragment is recreated and progress is broadcast again. Background colours are set here
     * because the setup methods only handle fonts.
     */
    private fun initListener() {

        requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setOnClickListener {

            setUpActiveCertificateFragment()
            requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.white))
            requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.backgroundColor))

        }

        requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setOnClickListener {

            setUpExpiredCertificateFragment()
            requireView().findViewById<CustomTextView>(R.id.activeCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.backgroundColor))
            requireView().findViewById<CustomTextView>(R.id.expiredCertificateTV).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.white))

        }
    }

    /**
     * Sends nothing when no member record is stored. Otherwise the percentage is the active count
     * over certificatesTotal times 100: for example, 3 of 8 gives 37.5, which is rounded to 38 and
     * sent as an Int extra named progress on action 1006.
     */
    private fun calculateActiveCertificateProgress() {

        val dbMember = DBMemberHandler().member

        if (dbMember != null) {

            val result = (getActiveMemberCertificate().size.toDouble() / dbMember.certificatesTotal.toDouble()) * 100

            val intent = Intent("1006")

            // With no certificates and a total of zero, the division is 0/0, which is NaN. NaN
            // fails this test, so 0 is sent instead of rounding NaN, which roundToInt rejects with
            // an exception.
            if (result > 0) {

                intent.putExtra( "progress",result.roundToInt())
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            } else {

                intent.putExtra( "progress", 0)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        }
    }

    /**
     * Mirrors the active calculation using the expired list, so each tab reports its own share of
     * the same total.
     */
    private fun calculateExpiredCertificateProgress() {

        val dbMember = DBMemberHandler().member

        if (dbMember != null) {

            val result = (getExpiredMemberCertificate().size.toDouble() / dbMember.certificatesTotal.toDouble()) * 100

            val intent = Intent("1006")

            if (result > 0) {

                intent.putExtra( "progress",result.roundToInt())
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            } else {

                intent.putExtra( "progress", 0)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        }
    }

    /**
     * Each call builds a new handler and reads the active list from the local database. The child
     * fragment performs its own separate read.
     */
    private fun getActiveMemberCertificate(): List<DBMemberCertificate> {

        return DBMemberCertificateHandler().activeMemberCertificate

    }

    private fun getExpiredMemberCertificate(): List<DBMemberCertificate> {

        return DBMemberCertificateHandler().expiredMemberCertificate

    }

}
