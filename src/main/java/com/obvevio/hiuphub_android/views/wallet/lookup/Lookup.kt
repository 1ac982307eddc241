/*
 * Shows the signed-in user's wallet card (name, photo, ID text, a QR code built from the user ID
 * and an enrolment progress bar) and lets admins and site managers look up members. onViewCreated
 * runs its steps in a fixed order: it takes the NavController first, then tints the icons, fills
 * in the user data, attaches the click listener and sets the visibility of the lookup section. A
 * name search, a mobile search or a QR scan result each navigate to a member screen with a Bundle.
 * Each of these also sends a local broadcast with action "1005" and hideToolbar set to true.
 * Progress is read from the local enrolment store, which is first filled from the API only when it
 * is empty.
 */
package com.obvevio.hiuphub_android.views.wallet.lookup

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiEnrolmentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.qrScanner.QrScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.android.synthetic.main.fragment_lookup.*
import kotlinx.android.synthetic.main.fragment_lookup.view.*

@Suppress("DEPRECATION")
class Lookup : Fragment() {
    var TAG = "Lookup"


    lateinit var navController: NavController
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lookup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click handlers and onActivityResult navigate through this lateinit field, so it must
        // be assigned before initListeners runs.
        navController = Navigation.findNavController(view)
        initUI()
        setUserData()
        initListeners()
        // show member lookup only for admins and site managers
        showHideMemberLookUp()

    }

    /**
     * Member look up section is shown only for admins and site managers, not for normal members.
     */

    private fun showHideMemberLookUp() {
        val user = DBUserHandler().getUser()

        // With no stored user, the section keeps whatever visibility the layout gives it.
        if (user != null) {
            if (!user.isAdmin && !user.isSiteManager) {
                requireView().findViewById<LinearLayout>(R.id.memberLookUpRoot).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.memberLookUpRoot).visibility = View.VISIBLE
            }
        }
    }


    // A single listener is shared by the scan layout and both search icons, and it picks the
    // action from the clicked view's id.
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.searchByNameIV -> {

                    // Whitespace-only input such as "   " passes this check, but trimming gives
                    // "", and split returns [""] of size 1, so the user gets the full-name toast
                    // below.
                    if (searchByNameET.text.isNullOrEmpty()) {
                        Toast.showToast(requireContext(), "Please enter name for search.")
                    } else {
                        // At least two space-separated parts are required: "Jane Doe" gives 2
                        // parts and navigates, while "Jane" gives 1 and shows a toast.
                        if (searchByNameET.text.toString().trim().split(" ").size > 1) {
                            val bundle = Bundle()
                            bundle.putString("fullName", searchByNameET.text.toString().trim())
                            navController.navigate(
                                R.id.action_nav_wallet_to_memberSearch,
                                bundle
                            )

                            // The same action and extra are sent after every navigation away from
                            // this screen, for any receiver registered for "1005".
                            val intent = Intent("1005")
                            intent.putExtra("hideToolbar", true)
                            LocalBroadcastManager.getInstance(requireContext())
                                .sendBroadcast(intent)
                        } else {
                            Toast.showToast(requireContext(), "Please enter full name.")
                        }
                    }

                }
                R.id.searchByMobileIV -> {

                    // Only emptiness is checked, and the text is passed on untrimmed.
                    val mobileNumber: String = searchByMobileET.text.toString()
                    if (mobileNumber.isNotEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("mobile", mobileNumber)
                        navController.navigate(R.id.action_nav_wallet_to_memberSearch, bundle)

                        val intent = Intent("1005")
                        intent.putExtra("hideToolbar", true)
                        LocalBroadcastManager.getInstance(requireContext())
                            .sendBroadcast(intent)
                    } else {
                        Toast.showToast(requireContext(), "Please enter mobile number.")
                    }

                }

                R.id.scanQrLayout -> {
                    val intent = Intent(requireContext(), QrScanner::class.java)
                    // Request code 2 is the value onActivityResult matches.
                    startActivityForResult(intent, 2)
                }
            }
        }


    }

    private fun initListeners() {
        scanQrLayout.setOnClickListener(clickListener)
        searchByNameIV.setOnClickListener(clickListener)
        searchByMobileIV.setOnClickListener(clickListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any non-null data under code 2 navigates. If the extra is
        // missing, memberId falls back to 0.
        if (requestCode == 2) {
            if (data != null) {
                val memberId = data.getIntExtra("memberId", 0)
                Log.e("LookUp", "memberId as: $memberId")

                val bundle = Bundle()
                bundle.putInt("memberId", memberId)
                navController.navigate(R.id.action_nav_wallet_to_memberDetail, bundle)
                val intent = Intent("1005")
                intent.putExtra("hideToolbar", true)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        }
    }

    private fun setUserData() {
        val user = DBUserHandler().getUser()
        if (user != null) {
            // The first and last names are shown on separate lines.
            nameTV.text = "${user.firstName}\n${user.lastName}"
            Glide.with(requireContext()).load(user.imageUrl)
                .placeholder(R.drawable.ic_profile).fallback(R.drawable.ic_profile).into(profileIV)
            idTV.text = "${getString(R.string.id)} ${user.userId}"
            // The QR code encodes only the decimal user ID, for example "42".
            generateQrCode(user.userId.toString())
        }

        // The API is called only when no enrolments are stored. setProgress then reads its value
        // from DBEnrolmentHandler, not from the response, and failure or token expiry leaves the
        // bar unchanged.
        if (DBEnrolmentHandler().allEnrolment.isEmpty()) {
            ApiEnrolmentHandler().getEnrolment(requireContext(), 1, object : ApiListener<Any> {
                override fun success(response: Any) {
                    setProgress()
                }

                override fun failure(response: Any) {

                }

                override fun tokenExpired(response: Any) {

                }
            })
        } else {
            setProgress()
        }
    }

    @Throws(WriterException::class)
    fun generateQrCode(memberId: String) {
        val writer = QRCodeWriter()
        try {
            // A 512 by 512 size is requested, and the loop copies each matrix cell into one pixel,
            // black for set and white for unset. RGB_565 is enough because there is no
            // transparency.
            val bitMatrix = writer.encode(memberId, BarcodeFormat.QR_CODE, 512, 512)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            // This runs synchronously from setUserData during onViewCreated, so the view exists
            // when requireView is called.
            requireView().qrCodeIV.setImageBitmap(bmp)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    private fun setProgress() {
        // The enrolments can arrive after the user left the wallet, when there is no view.
        if (view?.progressBar != null) {
            progressBar.max = 100
            // The bar's max is 100, so the value maps straight to a percentage. Only exactly 100
            // gets the lightGreen tint, and anything else, for example 60, gets colorAccent.
            progressBar.progress = DBEnrolmentHandler().progress
            if (DBEnrolmentHandler().progress == 100) {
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

    private fun initUI() {
        // The stored colour string goes through Color.parseColor, which throws
        // IllegalArgumentException if it cannot parse it. The parsed colour tints the forward icon
        // and both search icons.
        val colorCode = Color.parseColor(ColorManager.getColor())
        forwardIV.setColorFilter(colorCode)
        searchByNameIV.setColorFilter(colorCode)
        searchByMobileIV.setColorFilter(colorCode)
    }
}
