/*
 * Runs a screen that lists documents still to be added and lets the user capture one, choose its
 * expiry date and upload it. The list is fetched page by page through ApiDocumentHandler, then
 * read back in full from the DBDocumentToAdd table into both documentList and the adapter. Tapping
 * a row stores it as documentToUpload and starts CaptureDocument with request code 9001; the
 * returned image becomes documentBitmap, and the view switches from the list to the preview. The
 * calendar fills expiryDate, and the confirm button needs all three set before a two-step upload:
 * getMemberDocument yields an id, then the compressed bitmap is sent as base64 under it. On
 * success the cancel path runs, saving a preference flag and popping the back stack.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.customViews.progressDialog.ProgressDialog
import com.obvevio.hiuphub_android.support.apiHandlers.ApiDocumentHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.database.handler.DBDocumentToAddHandler
import com.obvevio.hiuphub_android.support.database.tables.DBDocumentToAdd
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageManager
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.interfaces.ClickCallback
import com.obvevio.hiuphub_android.support.utils.PaginationScrollListener
import com.obvevio.hiuphub_android.views.wallet.documents.adapter.DocumentListAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PreviewAndUploadDocument : Fragment() {
    private lateinit var navController: NavController
    private var currentPage = 1
    private var isLoading: Boolean = false
    private var documentList = ArrayList<DBDocumentToAdd>()
    /**
     * The adapter is built once from the initial empty list; later lists reach it through
     * updateDocumentList rather than through this reference.
     */
    private val documentToUploadAdapter = DocumentListAdapter(documentList)
    /**
     * Set in onActivityResult from the captured image and replaced by its compressed copy before
     * upload.
     */
    private var documentBitmap: Bitmap? = null
    /**
     * The row chosen by the last tap; confirm refuses to start while it is null.
     */
    private var documentToUpload: DBDocumentToAdd? = null
    /**
     * Formatted calendar choice sent with getMemberDocument; null means no date chosen yet or the
     * choice was cleared by reloadIV.
     */
    private var expiryDate: String? = null
    val TAG = "Preview&UploadDoc"
    private lateinit var progressDialog: Dialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_preview_and_upload_document, container, false)
    }

    /**
     * Order matters: the adapter and layout manager are attached before getDocumentsToAdd, so a
     * quick reply can already fill the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)

        requireView().findViewById<RelativeLayout>(R.id.topLayout)
            .setBackgroundColor(Color.parseColor(ColorManager.getColor()))
        configureRecyclerView()
        getDocumentsToAdd()
        initListener()

        // Created after the listeners are attached; it is lateinit, so showProgressDialog and
        // hideProgressDialog must not run before this line.
        progressDialog = ProgressDialog.loadingProgressDialog(
            requireContext(), resources.getString(R.string.uploadingDocument)
        )

    }

    private fun initListener() {
        // Also triggered by performClick after a successful upload, so both paths save the flag
        // before leaving.
        requireView().findViewById<CustomTextView>(R.id.cancelTV).setOnClickListener {
            saveNavigateToDocument()
            navController.popBackStack()
        }
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnDateChangeListener { view, year, month, dayOfMonth ->
                Log.d(TAG, "year: $year  month: $month  dayOfMonth : $dayOfMonth")

                val calendar: Calendar = Calendar.getInstance()
                // Clears the current time of day first, and the date is set at local midnight, so
                // the epoch's own local hour (e.g. evening west of UTC) is not kept either.
                // Month arrives zero-based from CalendarView, as Calendar expects, so it is passed
                // through unchanged.
                calendar.timeInMillis = 0

                //Setting Calendar date
                calendar.set(year, month, dayOfMonth, 0, 0, 0)

                //Formatting Calendar date
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                // Locale.ENGLISH keeps the digits and separators fixed whatever the device
                // language, e.g. "yyyy-MM-dd 00:00:00".
                expiryDate = simpleDateFormat.format(calendar.time)
                Log.d(TAG, "selected date: $expiryDate")
                requireView().findViewById<CustomTextView>(R.id.expiryDateTV).text = expiryDate
                requireView().findViewById<CardView>(R.id.dateSelectionView).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.uploadDocumentBtnView).visibility =
                    View.VISIBLE
            }

        // Clearing expiryDate makes confirm show expiryDateCannotBeEmpty until a new date is
        // picked; the calendar is shown again and the upload button hidden.
        requireView().findViewById<ImageView>(R.id.reloadIV).setOnClickListener {
            expiryDate = null
            requireView().findViewById<CardView>(R.id.dateSelectionView).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.uploadDocumentBtnView).visibility =
                View.GONE
        }


        requireView().findViewById<RelativeLayout>(R.id.confirmUploadBtnView).setOnClickListener {
            // Checks run in order and only the first failure is shown, e.g. with a document and
            // image but no date the user sees expiryDateCannotBeEmpty.
            when {
                documentToUpload == null -> Toast.showToast(
                    requireContext(),
                    getString(R.string.cannotUploadDocument)
                )
                documentBitmap == null -> Toast.showToast(
                    requireContext(),
                    getString(R.string.documentCannotBeEmpty)
                )
                expiryDate == null -> Toast.showToast(
                    requireContext(),
                    getString(R.string.expiryDateCannotBeEmpty)
                )
                else -> {
                    // Reached only when none of the three fields is null, which the earlier
                    // branches establish.
                    getMemberDocumentAndUpload(documentToUpload!!)
                }
            }
        }
    }


    private fun configureRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.documentToUploadRecyclerView).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.documentToUploadRecyclerView).adapter =
            documentToUploadAdapter

        requireView().findViewById<RecyclerView>(R.id.documentToUploadRecyclerView)
            .addOnScrollListener(object : PaginationScrollListener(layoutManager) {

                // These overrides return fixed values; the paging guard actually used is the
                // fragment's own isLoading field, checked in loadMoreItems.
                override fun isLastPage(): Boolean {
                    return false
                }

                override fun getTotalPageCount(): Int {
                    return 0
                }

                override fun isLoading(): Boolean {
                    return false
                }

                override fun loadMoreItems() {
                    // Loads only when the last row is visible, e.g. with 10 rows position 9 must
                    // be on screen, and no fetch is pending.
                    if (layoutManager.findLastVisibleItemPosition() == documentList.size - 1 && !isLoading) {
                        // isLoading is cleared in the success callback of getDocumentsToAdd.
                        isLoading = true //set loading to true
                        currentPage++ //increment page index to load the next one
                        getDocumentsToAdd()
                    }
                }

                override fun configureIndicatorColor(firstVisibleItemPosition: Int) {

                }

            })

        documentToUploadAdapter.setOnItemClick(object : ClickCallback {
            override fun onClick(position: Int, data: Any) {
                // documentList must match what the adapter shows, since the tapped position
                // indexes into this field.
                documentToUpload = documentList[position]
                val intent = Intent(requireContext(), CaptureDocument::class.java)
                // 9001 is the request code onActivityResult matches to recognise the capture
                // result.
                startActivityForResult(intent, 9001)
            }

        })
    }


    /**
     * Each call builds its own dialog, and every one of the three callbacks dismisses it.
     */
    private fun getDocumentsToAdd() {
        val dialog = ProgressDialog.loadingProgressDialog(
            requireContext(),
            resources.getString(R.string.loadingDocumentsToUpload)
        )
        dialog.show()
        ApiDocumentHandler().getDocumentsToAdd(requireContext(),
            currentPage,
            object : ApiListener<String> {
                override fun success(response: String) {
                    dialog.dismiss()
                    // The response string is not read; the list is rebuilt from the local database
                    // table.
                    updateDocumentRecyclerView()
                    isLoading = false
                }

                override fun failure(response: String) {
                    dialog.dismiss()
                }

                override fun tokenExpired(response: String) {
                    dialog.dismiss()
                }

            })
    }


    private fun updateDocumentRecyclerView() {
        // The field is replaced, not appended to, and the same list goes to the adapter so tap
        // positions stay aligned with the rows shown.
        documentList = getDocumentsToAddFromDatabase() as ArrayList<DBDocumentToAdd>
        documentToUploadAdapter.updateDocumentList(documentList)

    }


    private fun getDocumentsToAddFromDatabase(): List<DBDocumentToAdd> {
        return DBDocumentToAddHandler().getAllDocument()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9001) {
            if (data != null) {
                try {
                    // A missing or non-Uri "documentUri" extra throws here and lands in the catch,
                    // so the list stays visible and nothing is previewed.
                    val uri = data.extras?.get("documentUri") as Uri // get uri
                    documentBitmap =
                        MediaStore.Images.Media.getBitmap(
                            requireContext().contentResolver,
                            uri
                        ) // get bitmap
                    Glide.with(this).load(documentBitmap)
                        .into(requireView().findViewById(R.id.documentPreviewIV))
                    // Swaps the list for the preview and expiry-date view, so a second row cannot
                    // be tapped until the screen is left.
                    requireView().findViewById<LinearLayout>(R.id.documentsToUploadView).visibility =
                        View.GONE // hide document view
                    requireView().findViewById<LinearLayout>(R.id.previewAndUploadView).visibility =
                        View.VISIBLE //show preview : EXPIRY DATE SELECTION VIEW
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Two calls in sequence: this one registers the document and expiry date and returns the id,
     * and only its success leads on to uploadDocument. The progress dialog opened here stays up
     * across both calls.
     */
    private fun getMemberDocumentAndUpload(documentToUpload: DBDocumentToAdd) {
        showProgressDialog()
        ApiDocumentHandler().getMemberDocument(
            requireContext(),
            documentToUpload.documentId.toString(),
            expiryDate!!,
            object : ApiListener<Any> {
                override fun success(response: Any) {
                    // The screen can be gone by now (e.g. the phone was turned): nothing to upload to.
                    if (!isAdded) return
                    // The success payload is cast to String and used as the id for the upload
                    // call.
                    val docId = response as String
                    if (documentBitmap != null) {
                        try {
                            // If compress returns null or throws, the original bitmap is uploaded
                            // unchanged.
                            val imgManager = ImageManager()
                            val compressedBitmap: Bitmap? =
                                imgManager.compress(
                                    requireContext(),
                                    documentBitmap!!
                                )
                            if (compressedBitmap != null) {
                                Log.e(
                                    TAG,
                                    "image size before compress: ${documentBitmap!!.allocationByteCount}"
                                )
                                // The field keeps the smaller bitmap, so a later upload of the
                                // same capture sends the compressed copy.
                                documentBitmap = compressedBitmap
                                Log.e(
                                    TAG,
                                    "image size after compress: ${documentBitmap!!.allocationByteCount}"
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        uploadDocument(documentBitmap!!, docId)
                    }
                }

                override fun failure(response: Any) {
                    if (!isAdded) return
                    hideProgressDialog()
                }

                override fun tokenExpired(response: Any) {
                    if (!isAdded) return
                    hideProgressDialog()
                }

            }
        )
    }


    private fun uploadDocument(documentToUpload: Bitmap, docId: String) {
        val imageManager = ImageManager()
        // The bitmap is encoded to base64 by ImageManager and sent with the id from
        // getMemberDocument.
        val base64 = imageManager.encodeToBase64(documentToUpload)
        ApiDocumentHandler().uploadDocument(requireContext(), base64, docId, object : ApiListener<Any> {
            override fun success(response: Any) {
                // The reply can land after the screen is gone, which requireContext and requireView
                // would not survive.
                if (!isAdded) return
                hideProgressDialog()
                Toast.showToast(requireContext(), getString(R.string.documentUploadedSuccessfully))
                // Reuses the cancel handler, so success also sets NAVIGATE_TO_DOCUMENT and pops
                // back.
                requireView().findViewById<CustomTextView>(R.id.cancelTV).performClick()
            }

            override fun failure(response: Any) {
                if (!isAdded) return
                // Failure keeps the preview and expiry date in place, so confirm can be pressed
                // again.
                hideProgressDialog()
                Toast.showToast(requireContext(), getString(R.string.documentUploadedFailed))
            }

            override fun tokenExpired(response: Any) {
                if (!isAdded) return
                hideProgressDialog()
                Toast.showToast(requireContext(), getString(R.string.documentUploadedFailed))
            }

        })

    }


    /**
     * Writes NAVIGATE_TO_DOCUMENT as true in the default shared preferences; commit writes
     * synchronously, so the value is saved before popBackStack runs.
     */
    private fun saveNavigateToDocument() {
        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor =sp!!.edit()
        editor.putBoolean("NAVIGATE_TO_DOCUMENT", true)
        editor.commit()
    }


    /**
     * All upload steps share one dialog instance, and the isShowing checks make repeated show or
     * hide calls harmless.
     */
    private fun showProgressDialog() {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    private fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
