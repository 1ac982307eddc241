/*
 * Runs one member search, chosen by the fragment's arguments, and lists the results; tapping a row
 * opens the member detail screen with that member's id. When the view is created it broadcasts a
 * local intent with action "1005" and hideToolbar=true, colours the header from ColorManager,
 * stores the NavController and wires up the cancel text. A "fullName" argument is split into first
 * and last name for a search by name; otherwise a "mobile" argument starts a search by mobile.
 * Both searches show a progress dialog and dismiss it from every callback, and each successful
 * response gets a new adapter. Cancel stores NAVIGATE_TO_LOOKUP=true in the default shared
 * preferences and then pops the back stack.
 */
package com.obvevio.hiuphub_android.views.member

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiMemberHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.views.member.adapter.MemberAdapter
import com.obvevio.hiuphub_android.views.member.pojo.MemberData

class MemberSearch : Fragment() {

    /**
     * Set in onCreateView and read later by the row click handlers to find the NavController;
     * reading it before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    /**
     * Set in onViewCreated before initListener runs, so the cancel listener always finds it set;
     * each row tap sets it again from rootView.
     */
    lateinit var navController: NavController
    // -------------------------------------------------------------------------------------------------------------------------------------
    // lifeCycle

    // inflating layout, initializing views
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_member_search_list, container, false)
        return rootView
    }

    // setting up data
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideToolbar()
        // Color.parseColor throws IllegalArgumentException if the string from ColorManager is not
        // in a format it accepts.
        requireView().findViewById<ConstraintLayout>(R.id.headerView)
            .setBackgroundColor(Color.parseColor(ColorManager.getColor()))
        // setup
        navController = Navigation.findNavController(view)

        // getting data bundle from arguments
        val bundle = this.arguments
        // checking is arguments has value or not
        if (bundle != null) {
            // checking is bundle has name or mobile
            if (bundle.containsKey("fullName")) {
                // getting name from bundle
                val userName = bundle.getString("fullName")
                Log.e("MemberSearch", "userName: ${userName}")
                // Splits on single spaces only, so two spaces in a row give an empty part in the
                // list.
                val nameParts = userName?.split(" ")
                // checking is name has more than 2 part
                val firstName = if (nameParts != null) {
                    // With three or more parts, the first two become firstName and the last
                    // becomes lastName, so any middle parts are dropped: "Anna Maria de Lopez"
                    // gives "Anna Maria" and "Lopez", while "John Smith" gives "John" and "Smith".
                    if (nameParts.size > 2) nameParts[0] + " " + nameParts[1]
                    else nameParts[0]
                } else {
                    ""
                }
                // With one part both names are the same: "Cher" searches firstName "Cher",
                // lastName "Cher". This is null only when userName is null.
                val lastName = nameParts?.get(nameParts.size - 1)
                // calling api
                if (firstName != null && lastName != null) {
                    searchMemberByName(firstName, lastName)
                }
            } else if (bundle.containsKey("mobile")) {
                val mobile = bundle.getString("mobile")
                // A "mobile" key with no string value gives null here, and then no search runs.
                Log.e("MemberSearch", "mobile: ${mobile}")
                if (mobile != null) {
                    // calling api
                    searchMemberByMobile(mobile)
                }
            }
        }

        // Runs after navController is assigned, because the cancel click uses it.
        initListener()
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    // hiding toolbar
    private fun hideToolbar() {
        // initializing the intent with action name
        val intent = Intent("1005")
        // adding boolean extra to keep track
        intent.putExtra("hideToolbar", true)
        // broadcasting change
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    // initializing clickListeners
    private fun initListener() {
        // setting cancel textView click callback
        requireView().findViewById<CustomTextView>(R.id.cancelTV)
            .setOnClickListener(clickListener)
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    private val clickListener = View.OnClickListener { view ->
        when(view.id) {
            // The preference flag is written before popBackStack, so it is already stored when the
            // previous destination comes back.
            R.id.cancelTV -> {
                // saving flag for navigation to lookup fragment
                saveNavigateToLookup()
                // Navigating back
                navController.popBackStack()
            }
        }
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    // search member by name
    private fun searchMemberByName(firstName: String, lastName: String) {
        // initializing and showing progress dialog
        val loadingIndicator = ProgressDialog.loadingProgressDialog(
            requireContext(),
            getString(R.string.searchingMember)
        )
        // Shown before the request starts; the success, failure and tokenExpired callbacks each
        // dismiss it only if it is still showing.
        loadingIndicator.show()
        // calling api
        ApiMemberHandler().getMemberDetailByName(
            requireContext(),
            firstName,
            lastName,
            object : ApiListener<Any>{
                override fun success(response: Any) {
                    // A reply that lands after the screen was left (e.g. the phone was turned)
                    // has no list to fill, and its dialog went with the old screen.
                    if (!isAdded) return
                    // dismissing progress dialog
                    if (loadingIndicator.isShowing) {
                        loadingIndicator.dismiss()
                    }
                    // The success payload is taken as an ArrayList of MemberData; the row click
                    // handler below captures this same list, so an adapter position indexes
                    // straight into it.
                    val list = response as ArrayList<MemberData>
                    // checking is list is empty or not
                    if (list.isNotEmpty()) {
                        // setting up data to adapter
                        val adapter = MemberAdapter(list)
                        val layoutManager = LinearLayoutManager(requireContext())
                        // The layout manager and adapter are replaced on every successful
                        // response, not added to.
                        requireView().findViewById<RecyclerView>(R.id.memberRecyclerView).layoutManager = layoutManager
                        requireView().findViewById<RecyclerView>(R.id.memberRecyclerView).adapter = adapter

                        // list item click listener
                        adapter.setItemClick(object : ClickCallback {
                            override fun onClick(position: Int, data: Any) {
                                // Reads from the list captured by this response, not from the
                                // adapter; the data argument is ignored.
                                val memberData = list[position]

                                // initializing bundle
                                val bundle = Bundle()
                                bundle.putInt("memberId", memberData.memberId)

                                // navigating to member detail fragment
                                navController = Navigation.findNavController(rootView)
                                navController.navigate(
                                    R.id.action_memberSearch_to_memberDetail,
                                    bundle
                                )


                                // hiding toolbar
                                val intent = Intent("1005")
                                intent.putExtra("hideToolbar", true)
                                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
                            }
                        })
                    } else {
                        // An empty result leaves the RecyclerView as it was and only shows a
                        // toast.
                        Toast.showToast(requireContext(), getString(R.string.noMemberFound))
                    }
                }

                override fun failure(response: Any) {
                    // The failure payload is cast to String and shown as the toast text.
                    if (!isAdded) return
                    // dismissing progress dialog
                    if (loadingIndicator.isShowing) {
                        loadingIndicator.dismiss()
                    }
                    // showing failure message
                    Toast.showToast(requireContext(), response as String)
                }

                // This callback has no isAdded check; it only dismisses the dialog and shows no
                // message.
                override fun tokenExpired(response: Any) {
                    // dismissing progress dialog
                    if (loadingIndicator.isShowing) {
                        loadingIndicator.dismiss()
                    }
                }


            }
        )
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    // search member by mobile
    private fun searchMemberByMobile(mobile: String) {
        // initializing and showing progress dialog
        val loadingIndicator = ProgressDialog.loadingProgressDialog(requireContext(), getString(R.string.searchingMember))
        loadingIndicator.show()
        // calling api
        ApiMemberHandler().getMemberDetailByMobile(requireContext(), mobile, object : ApiListener<Any>{
            // Behaves the same as the name search's success callback: it returns early once the
            // fragment is detached, then fills a new adapter or shows a toast.
            override fun success(response: Any) {
                if (!isAdded) return
                // dismissing progress dialog
                if (loadingIndicator.isShowing) {
                    loadingIndicator.dismiss()
                }
                val list = response as ArrayList<MemberData>
                // checking is list is empty or not
                if (list.isNotEmpty()) {
                    // setting up data to adapter
                    val adapter = MemberAdapter(list)
                    val layoutManager = LinearLayoutManager(requireContext())
                    requireView().findViewById<RecyclerView>(R.id.memberRecyclerView).layoutManager = layoutManager
                    requireView().findViewById<RecyclerView>(R.id.memberRecyclerView).adapter = adapter

                    // list item click listener
                    adapter.setItemClick(object : ClickCallback {
                        override fun onClick(position: Int, data: Any) {
                            val memberData = list[position]

                            // initializing bundle
                            val bundle = Bundle()
                            bundle.putInt("memberId", memberData.memberId)

                            // navigating to member detail fragment
                            navController = Navigation.findNavController(rootView)
                            navController.navigate(
                                R.id.action_memberSearch_to_memberDetail,
                                bundle
                            )


                            // hiding toolbar
                            val intent = Intent("1005")
                            intent.putExtra("hideToolbar", true)
                            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
                        }
                    })
                } else {
                    // Unlike the name search, this toast text is a literal string, not a string
                    // resource.
                    Toast.showToast(requireContext(), "No member found.")
                }
            }

            override fun failure(response: Any) {
                // The failure payload is cast to String, as in the name search.
                if (!isAdded) return
                // dismissing progress dialog
                if (loadingIndicator.isShowing) {
                    loadingIndicator.dismiss()
                }
                // showing failure message
                Toast.showToast(requireContext(), response as String)
            }

            // Like the name search, it only dismisses the dialog.
            override fun tokenExpired(response: Any) {
                // dismissing progress dialog
                if (loadingIndicator.isShowing) {
                    loadingIndicator.dismiss()
                }
            }


        })
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
    // save navigate to lookup flag
    private fun saveNavigateToLookup() {
        // creating shared preference editor from default shared preference
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
        // saving navigate to lookup as true in shared preference
        preferences.putBoolean("NAVIGATE_TO_LOOKUP", true)
        // commit writes synchronously and returns a Boolean that is ignored here, so the flag is
        // stored before the back stack is popped.
        preferences.commit()
    }
    // -------------------------------------------------------------------------------------------------------------------------------------
}
