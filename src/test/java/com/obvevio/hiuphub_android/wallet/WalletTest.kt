/*
 * Robolectric tests of the wallet sections in Dashboard (certificates, documents, audits and
 * lookup) and of the screens they open, run against StubServer's lists. Most tests sign in through
 * wallet(), which keeps the Dashboard in the dashboard field and reaches a section through
 * drawer(). Then shown, listed and rows find views and read the rows by measuring and laying out
 * each RecyclerView at a fixed size. Tests change the server's lists between pulls to refresh to
 * check paging, empty states and retired types. Detail screens are checked for an image, a PDF or
 * no preview, and uploads are followed from the camera or gallery to the stored member document.
 */
package com.obvevio.hiuphub_android.wallet

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBCertificatesHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.views.PdfViewer
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.documents.DocumentUploadActivity
import com.obvevio.hiuphub_android.views.wallet.audit.AuditFormWebView
import com.obvevio.hiuphub_android.views.wallet.audit.AuditSubmittedView
import com.obvevio.hiuphub_android.views.wallet.audit.FormSubmission
import com.obvevio.hiuphub_android.views.wallet.certificate.CertificateDetailView
import com.obvevio.hiuphub_android.views.wallet.certificate.CertificateWebViewActivity
import com.obvevio.hiuphub_android.views.wallet.documents.CaptureDocument
import com.obvevio.hiuphub_android.views.wallet.documents.DocumentDetailView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

import stub.StubServer

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.TimeZone
import javax.imageio.ImageIO

class WalletTest : AppTest() {

    /**
     * wallet() or a direct signIn sets this, and every helper that finds views reads it; tests
     * that never set it must not call those helpers, or lateinit throws.
     */
    private lateinit var dashboard: Dashboard

    @Test
    fun drawerRowsOpenTheirSectionAndMemberFlagsHideCards() {
        // The flags are set before signIn, so the member is loaded with them.
        StubServer.memberById(501).addProperty("do_not_show_documents_section", true)
        StubServer.memberById(501).addProperty("do_not_show_audits_section", true)
        dashboard = signIn()
        // the bottom bar opens Certificates; the member's flags hide the Documents and Audits cards
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_wallet
        // The certificate list appearing shows that the bottom bar opened Certificates.
        shown<View>(R.id.activeCertificateRecyclerView)
        assertEquals(View.GONE, shown<View>(R.id.documentLayout).visibility)
        assertEquals(View.GONE, shown<View>(R.id.auditLayout).visibility)
        // Lookup has no member flag here and keeps its card.
        assertEquals(View.VISIBLE, shown<View>(R.id.lookupLayout).visibility)

        // Each drawer row is paired with a view that only its section shows, so finding that view
        // proves the row opened the section.
        val sections = listOf(R.id.documentRootLayout to R.id.uploadDocumentLayout, R.id.auditRootLayout to R.id.auditFormRecyclerView,
            R.id.lookUpRootLayout to R.id.qrCodeIV, R.id.certificateRootLayout to R.id.activeCertificateRecyclerView)
        for ((row, content) in sections) {
            // From the second pair on, drawer() first goes home, because the dashboard is no
            // longer on the news destination.
            drawer(row)
            shown<View>(content)
        }

        // the cards swap the section in place
        shown<View>(R.id.lookupLayout).performClick()
        shown<View>(R.id.qrCodeIV)
        // The certificate list is gone, so the card replaced the section instead of adding to it.
        assertNull(dashboard.findViewById(R.id.activeCertificateRecyclerView))
        shown<View>(R.id.documentLayout).performClick()
        shown<View>(R.id.uploadDocumentLayout)
    }

    @Test
    fun activeAndExpiredCertificatesTitledByCourse() {
        // expiry is worked out from today: keep First Aid's in the future
        StubServer.find(StubServer.list("enrolments"), "id", 8003).addProperty("expire_at", "2099-08-01 09:00:00")
        wallet(R.id.certificateRootLayout)
        listed(R.id.activeCertificateRecyclerView, listOf("First Aid at Work"))
        // The expired list is reached through its own tab on the same section.
        shown<View>(R.id.expiredCertificateTV).performClick()
        listed(R.id.expiredCertificateRecyclerView, listOf("Working at Height"))
        val swipe = shown<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(swipe)
        waitUntil("the refresh") { !swipe.isRefreshing }
        // One refresh stores both the active and the expired certificate in the same table; the
        // ids are sorted, so their order is not part of the check.
        assertEquals(listOf(8003, 8004), DBCertificatesHandler().getAllCertificates().map { it.certificatesId }.sorted())
        // Each keeps its creation date.
        assertTrue(DBCertificatesHandler().getAllCertificates().all { it.createdAt?.date != null })

        // A certificate the stand-in cannot build (its course unset): it answers 500 and the pull ends.
        waitUntil("the replies") { repliesLanded() }
        // The key stays present with a JSON null value, unlike a removed property.
        StubServer.find(StubServer.list("enrolments"), "id", 8003).add("course_id", JsonNull.INSTANCE)
        pullToRefresh(swipe)
        waitUntil("the toast") { lastToast() == dashboard.getString(R.string.failed) }
        // The spinner is off after the failed reply, so the error path also ends the refresh.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun certificateOpensAsImageOrPdfAndFailedDownloadShowsNoPreview() {
        StubServer.find(StubServer.list("enrolments"), "id", 8003).addProperty("expire_at", "2099-08-01 09:00:00")
        wallet(R.id.certificateRootLayout)
        // The active certificate is served as an image.
        val image: CertificateDetailView = tap(listed(R.id.activeCertificateRecyclerView, listOf("First Aid at Work")))
        waitUntil("the image") { image.findViewById<View>(R.id.imageView).visibility == View.VISIBLE }
        // A width of 600 on the decoded bitmap shows that the image was downloaded and decoded at
        // its own size.
        assertEquals(600, (image.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        image.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(image.isFinishing)

        shown<View>(R.id.expiredCertificateTV).performClick()
        val pdf: CertificateDetailView = tap(listed(R.id.expiredCertificateRecyclerView, listOf("Working at Height")))
        // The expired certificate is served as a PDF.
        assertPdfLoaded(pdf)

        // the stand-in no longer has it: the download fails
        StubServer.list("enrolments").remove(StubServer.find(StubServer.list("enrolments"), "id", 8004))
        // The detail screen still opens with the removed certificate, but the download fails.
        val failed: CertificateDetailView = tap(shown(R.id.expiredCertificateRecyclerView))
        // A failed download shows the no-preview text and hides the image.
        waitUntil("no preview") { failed.findViewById<View>(R.id.noPreviewAvailableTV).visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.findViewById<View>(R.id.imageView).visibility)
    }

    @Test
    fun certificateWebViewLoadsAndDownloadsTheCertificateItIsGiven() {
        signIn<Dashboard>()
        // Only the id is set, and the screen builds its signed URL from that alone.
        val certificate = DBCertificates().apply { certificatesId = 8004 }
        val screen: CertificateWebViewActivity = start(Intent(RuntimeEnvironment.getApplication(), CertificateWebViewActivity::class.java)
            .putExtra("dbCertificate", certificate))
        // The path ends in ?, so the signature parameter follows it directly.
        val path = "/api/mobile/v2/member/certificate/8004/image?"
        val web = shadowOf(screen.findViewById<WebView>(R.id.webView))
        // The loaded URL is the base, the path and a signature that HmacManager.getHmac computes
        // over that same path.
        assertEquals(ApiConstants.Api.URL_BASE + path + "signature=" + HmacManager.getHmac(path, ""), web.lastLoadedUrl)
        // The stored user's token travels in the Authorization header, not in the URL.
        assertEquals(DBUserHandler().getUser()!!.token, web.lastAdditionalHttpHeaders["Authorization"])
        // The download is known to be done when a log line appears under the screen's tag that
        // starts with "content is pdf".
        waitUntil("the download") { ShadowLog.getLogsForTag(screen.tag).any { it.msg.startsWith("content is pdf") } }
        // single throws unless exactly one PDF is in the cache, and that file must start with
        // %PDF.
        assertTrue(screen.cacheDir.listFiles()!!.single { it.name.endsWith(".pdf") }.readText().startsWith("%PDF"))
        screen.findViewById<View>(R.id.backIV).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun certificateListsLoadTheNextPageAtTheirEndAndRefreshFromTheFirst() {
        // 152 certificates: page 1 holds 149 active and 1 expired, page 2 one of each
        val enrolments = StubServer.list("enrolments")
        val active = StubServer.find(enrolments, "id", 8003).apply { addProperty("expire_at", "2099-08-01 09:00:00") }
        val expired = StubServer.find(enrolments, "id", 8004)
        // Ids 9000 to 9148 copy the active certificate and 9149 copies the expired one, so the 150
        // copies and the two originals make 152. deepCopy keeps each copy separate from its
        // source.
        for (id in 9000..9149) enrolments.add((if (id < 9149) active else expired).deepCopy().apply { addProperty("id", id) })
        wallet(R.id.certificateRootLayout)
        val list = shown<RecyclerView>(R.id.activeCertificateRecyclerView)
        // The larger reply is given a 30 s timeout.
        waitUntil("page 1", 30000) { list.adapter!!.itemCount == 149 }

        // offline at the end of the list the page fails; back online, the next scroll to the end brings it
        offline {
            // Row 148 is the last of page 1, so reaching it while offline asks for page 2, and the
            // request fails with the no-connection toast.
            scrollTo(list, 148)
            assertEquals(dashboard.getString(R.string.noInternetConnectionMsg), lastToast())
        }
        // Scrolling away and back reaches the end of the list again, which brings page 2 once the
        // connection is back.
        scrollTo(list, 0)
        scrollTo(list, 148)
        // 150 rows means page 2's active certificate was appended.
        waitUntil("page 2", 30000) { list.adapter!!.itemCount == 150 }
        // a pull to refresh shows page 1 afresh, not page 2 a second time
        assertEquals(149, refreshTheList(list))

        // the expired list shows its end at once: page 2 adds the second expired certificate
        shown<View>(R.id.expiredCertificateTV).performClick()
        val expiredList = shown<RecyclerView>(R.id.expiredCertificateRecyclerView)
        // The single expired row is already the list's end, so row 0 brings page 2.
        scrollTo(expiredList, 0)
        // Page 2's expired certificate makes two.
        waitUntil("page 2", 30000) { expiredList.adapter!!.itemCount == 2 }
        // After the pull the list first shows page 1's single expired row.
        assertEquals(1, refreshTheList(expiredList))
    }

    @Test
    fun pdfViewerShowsItsDownloadUntilTheFileArrives() {
        // The file is named under ApiConstants.Api.URL_BASE.
        val viewer: PdfViewer = start(Intent(RuntimeEnvironment.getApplication(), PdfViewer::class.java)
            .putExtra("url", ApiConstants.Api.URL_BASE + "/files/media/safety-handbook.pdf"))
        // shown while it downloads (the stand-in may answer before setup() returns)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        // The dialog is read straight after start, so the check on its message holds even if the
        // reply has already come.
        assertEquals(viewer.getString(R.string.downloading), shadowOf(dialog).message.toString())
        waitUntil("the download") { lastToast() == viewer.getString(R.string.fileDownloaded) }
        // The dialog is dismissed once the file has arrived.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun auditFormOpensItsLaunchUrlAndClosesAtTheCallback() {
        wallet(R.id.auditRootLayout)
        // Two forms are listed, and a tap on the first opens the form WebView.
        val screen: AuditFormWebView = tap(listed(R.id.auditFormRecyclerView, listOf("Site Safety Inspection", "Vehicle Pre-Use Check")))
        val webView = screen.findViewById<WebView>(R.id.webView)
        // The test waits for any loaded URL, since the launch address is only set once it is
        // known.
        waitUntil("the form") { shadowOf(webView).lastLoadedUrl != null }
        val launch = shadowOf(webView).lastLoadedUrl
        // A direct fetch of the launch URL shows that it serves the form, with one of its
        // questions in the page.
        assertTrue(URL(launch).readText().contains("Are fire exits signed and unlocked?"))

        // the member answers the form in the WebView: the page stores it and goes to the callback
        val post = URL(launch).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.instanceFollowRedirects = false
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The answers are form-encoded, one per question, as a browser would post them.
        post.outputStream.use { it.write("answer0=Yes&answer1=No".toByteArray()) }
        // callback_url is a query parameter of the launch URL, and the answered form redirects
        // there.
        val callback = Uri.parse(launch).getQueryParameter("callback_url")
        assertEquals(302, post.responseCode)
        assertEquals(callback, post.getHeaderField("Location"))
        // When the callback URL reaches the WebView's client, the client returns false and the
        // screen finishes.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback!!))
        assertTrue(screen.isFinishing)
        val stored = StubServer.list("audit_submissions").last().asJsonObject
        // The submission is stored against member 501 and audit 701.
        assertEquals(listOf(501, 701), listOf(stored["member_id"].asInt, stored["audit_id"].asInt))
        // The answers are kept in the order posted, as a JSON array.
        assertEquals("[\"Yes\",\"No\"]", stored["answers"].toString())
    }

    @Test
    fun submittedAuditsOpenAsImageOrPdf() {
        wallet(R.id.auditRootLayout)
        shown<View>(R.id.submittedTV).performClick()
        // Row 1 is the submitted audit that is served as an image.
        val image: AuditSubmittedView = tap(listed(R.id.auditSubmittedRecyclerView, listOf("Site Safety Inspection", "Vehicle Pre-Use Check")), 1)
        waitUntil("the image") { image.findViewById<View>(R.id.imageView).visibility == View.VISIBLE }
        assertEquals(600, (image.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        // Row 0 is served as a PDF.
        assertPdfLoaded(tap(shown(R.id.auditSubmittedRecyclerView)))
    }

    @Test
    fun formSubmissionCancelAndSubmitClose() {
        // Each button gets a new screen, because a click finishes the screen it is on.
        for (button in listOf(R.id.cancelTV, R.id.submitFormLayout)) {
            val screen: FormSubmission = start(Intent(RuntimeEnvironment.getApplication(), FormSubmission::class.java))
            screen.findViewById<View>(button).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun activeAndExpiredDocumentsTitledByTypeAndTheEmptyState() {
        wallet(R.id.documentRootLayout)
        // Rows are titled by document type, and one list shows either the active or the expired
        // documents.
        listed(R.id.documentRecyclerView, listOf("Driving Licence"))
        assertEquals(View.VISIBLE, shown<View>(R.id.headerLayout).visibility)
        shown<View>(R.id.expiredDocumentTV).performClick()
        // The expired tab swaps the contents of the same RecyclerView.
        listed(R.id.documentRecyclerView, listOf("Safe Pass Card"))

        shown<View>(R.id.activeDocumentTV).performClick()
        listed(R.id.documentRecyclerView, listOf("Driving Licence"))
        // Every document of member 501 is removed, so the refresh returns none.
        StubServer.list("member_documents").removeAll { it.asJsonObject["member_id"].asInt == 501 }
        pullToRefresh(shown<SwipeRefreshLayout>(R.id.swipeRefreshLayout))
        // The empty state replaces both the list and its header.
        waitUntil("the empty state") { shown<View>(R.id.noDataLayot).visibility == View.VISIBLE }
        assertEquals(View.GONE, shown<View>(R.id.documentRecyclerView).visibility)
        assertEquals(View.GONE, shown<View>(R.id.headerLayout).visibility)
    }

    @Test
    fun documentOpensAsImageOrPdf() {
        wallet(R.id.documentRootLayout)
        val image: DocumentDetailView = tap(listed(R.id.documentRecyclerView, listOf("Driving Licence")))
        // The progress bar going away marks the end of the load, and only then are the image views
        // checked.
        waitUntil("the image") { image.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.imageView).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.noPreviewAvailableTV).visibility)
        assertTrue(image.findViewById<ImageView>(R.id.imageView).drawable != null)
        image.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(image.isFinishing)

        shown<View>(R.id.expiredDocumentTV).performClick()
        // The expired document is served as a PDF.
        assertPdfLoaded(tap<DocumentDetailView>(listed(R.id.documentRecyclerView, listOf("Safe Pass Card"))))
    }

    @Test
    fun captureAndUploadARequiredDocument() {
        wallet(R.id.documentRootLayout)
        // The upload tap waits until the section has loaded.
        listed(R.id.documentRecyclerView, listOf("Driving Licence"))
        shown<View>(R.id.uploadDocumentLayout).performClick()
        val nav = Navigation.findNavController(dashboard, R.id.fragment)
        waitUntil("the upload screen") { nav.currentDestination?.id == R.id.previewAndUploadDocument }
        // The upload screen hides the dashboard toolbar.
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.toolbarParent).visibility)
        // These are the document types that are left to upload.
        val types = listed(R.id.documentToUploadRecyclerView, listOf("Passport", "Safe Pass Card"))
        val confirm = shown<View>(R.id.confirmUploadBtnView)
        confirm.performClick()
        // Confirming before any type is chosen gives cannotUploadDocument.
        assertEquals(dashboard.getString(R.string.cannotUploadDocument), lastToast())

        // the camera screen, with the host's camera answering
        types.getChildAt(0).performClick()
        confirm.performClick()
        // With a type chosen but no picture, confirming gives documentCannotBeEmpty.
        assertEquals(dashboard.getString(R.string.documentCannotBeEmpty), lastToast())
        val request = shadowOf(dashboard).nextStartedActivityForResult
        // Robolectric only records started activities and does not run them, so the capture screen
        // is built by hand from the intent that the dashboard started.
        val capture = Robolectric.buildActivity(CaptureDocument::class.java, request.intent).setup().get()
        capture.findViewById<View>(R.id.continueView).performClick()
        val camera = shadowOf(capture).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = jpeg()
        // The camera writes into the EXTRA_OUTPUT URI, so the JPEG is registered there.
        shadowOf(capture.contentResolver).registerInputStreamSupplier(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)) { ByteArrayInputStream(photo) }
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // The preview shows once a photo is back.
        assertEquals(View.VISIBLE, capture.findViewById<View>(R.id.documentPreviewView).visibility)
        capture.findViewById<View>(R.id.doneView).performClick()
        assertTrue(capture.isFinishing)
        // The capture screen's result code and intent are handed back to the dashboard by hand, as
        // the system would hand them.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        waitUntil("the preview") { shown<View>(R.id.previewAndUploadView).visibility == View.VISIBLE }
        confirm.performClick()
        // A picture without an expiry date gives expiryDateCannotBeEmpty.
        assertEquals(dashboard.getString(R.string.expiryDateCannotBeEmpty), lastToast())

        // The listener's months count from zero, so 4 is the fifth month and shows as 05; the day
        // is picked west of UTC and must not slip back.
        westOfUtc { pickDate(shown(R.id.calendarView), 2030, 4, 20) }
        // The expiry text is the picked day at midnight.
        assertEquals("2030-05-20 00:00:00", shown<TextView>(R.id.expiryDateTV).text.toString())
        assertEquals(View.VISIBLE, shown<View>(R.id.uploadDocumentBtnView).visibility)
        confirm.performClick()
        // The upload is given a 30 s timeout.
        waitUntil("the upload", 30000) { lastToast() == dashboard.getString(R.string.documentUploadedSuccessfully) }

        // back on Documents, which lists the new one
        waitUntil("the wallet") { nav.currentDestination?.id == R.id.nav_wallet }
        // The two rows are sorted, so their order is not part of the check.
        listed(R.id.documentRecyclerView, listOf("Driving Licence", "Passport"), sorted = true)
        val stored = newDocument()
        // document_id is the id of the type picked from the upload list.
        assertEquals(902, stored["document_id"].asInt)
        assertEquals("2030-05-20 00:00:00", stored["expires_at"].asString)
        assertEquals("image/jpeg", stored["content_type"].asString)
        // The stored base64 decodes to bytes whose second byte is 0xD8, as it is in any JPEG,
        // whose files start with FF D8.
        assertEquals(0xD8, Base64.getDecoder().decode(stored["file"].asString)[1].toInt() and 0xff)
    }

    @Test
    fun uploadActivityChecksThenUploadsAPictureFromTheGallery() {
        signIn<Dashboard>()
        // The screen is started directly, with the document id as a string extra and the name it
        // shows.
        val screen: DocumentUploadActivity = start(Intent(RuntimeEnvironment.getApplication(), DocumentUploadActivity::class.java)
            .putExtra("documentId", "902").putExtra("documentName", "Passport"))
        assertEquals("Passport", screen.findViewById<TextView>(R.id.documentNameTV).text.toString())
        val upload = screen.findViewById<View>(R.id.uploadDocumentBtn)
        upload.performClick()
        // Uploading with no picture is refused.
        assertEquals(screen.getString(R.string.documentCannotBeEmpty), lastToast())

        screen.findViewById<View>(R.id.selectDocumentBtn).performClick()
        // The picker dialog's gallery button starts a chooser for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.selectFromGalleryBtn).performClick()
        val gallery = shadowOf(screen).nextStartedActivityForResult
        val picture = Uri.parse("content://media/external/images/media/77")
        val photo = jpeg()
        shadowOf(screen.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(photo) }
        // The picked URI comes back as the result's data.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        upload.performClick()
        // A picture without a date is refused next.
        assertEquals(screen.getString(R.string.expiryDateCannotBeEmpty), lastToast())

        screen.findViewById<View>(R.id.selectExpiryDateBtn).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months also count from zero, so 0 is the first month.
        picker.updateDate(2031, 0, 15)
        westOfUtc {
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The button shows year-month-day unpadded, with the month counted from one, so month
            // 0 and day 15 read 1-15. The button is clicked while the zone is west of UTC.
            waitUntil("the date") { screen.findViewById<Button>(R.id.selectExpiryDateBtn).text.toString() == "Expiry date: 2031-1-15" }
        }
        upload.performClick()
        // The upload is given a 30 s timeout, and the screen finishing marks its end.
        waitUntil("the upload", 30000) { screen.isFinishing }
        // The stored expires_at that is checked next is the picked day's local midnight in UTC.
        // New York is five hours behind UTC in winter, so 00:00 there is 05:00.
        assertEquals(screen.getString(R.string.documentUploadedSuccessfully), lastToast())
        // the day's midnight in New York, in UTC
        assertEquals("2031-01-15 05:00:00", newDocument()["expires_at"].asString)
        assertEquals("image/jpeg", newDocument()["content_type"].asString)
    }

    @Test
    fun cancellingTheCameraLeavesNoEmptyPictureBehind() {
        // The screen is started without extras, and only the camera flow is under test.
        val capture: CaptureDocument = start(Intent(RuntimeEnvironment.getApplication(), CaptureDocument::class.java))
        capture.findViewById<View>(R.id.continueView).performClick()
        val camera = shadowOf(capture).nextStartedActivityForResult
        val photo = jpeg()
        // The first photo is registered at the camera's output URI and then delivered as a good
        // result.
        shadowOf(capture.contentResolver).registerInputStreamSupplier(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)) { ByteArrayInputStream(photo) }
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // retake, then back out of the camera: its empty picture goes, and the screen has no photo again
        capture.findViewById<View>(R.id.retakePictureView).performClick()
        val retake = shadowOf(capture).nextStartedActivityForResult
        // Backing out of the retake delivers RESULT_CANCELED with no data.
        shadowOf(capture).receiveResult(retake.intent, Activity.RESULT_CANCELED, null)
        // Exactly the retake's output URI is deleted, and no other URI.
        assertEquals(listOf(retake.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), shadowOf(capture.contentResolver).deletedUris)
        assertEquals(View.GONE, capture.findViewById<View>(R.id.documentPreviewView).visibility)
        // Continue is offered again, as before the first photo.
        assertEquals(View.VISIBLE, capture.findViewById<View>(R.id.continueView).visibility)
    }

    @Test
    fun rowsOfARetiredDocumentTypeShowNoOtherTitle() {
        wallet(R.id.documentRootLayout)
        // The section's first load has to finish before the server is changed.
        listed(R.id.documentRecyclerView, listOf("Driving Licence"))
        // the organisation retires a type: the refreshed row, drawn in the same place, has no title
        StubServer.list("documents").remove(StubServer.find(StubServer.list("documents"), "id", 901))
        pullToRefresh(shown(R.id.swipeRefreshLayout))
        // A row with an empty title remains; rows() drops empty texts, so a row with no text reads
        // as "".
        listed(R.id.documentRecyclerView, listOf(""))
        shown<View>(R.id.expiredDocumentTV).performClick()
        listed(R.id.documentRecyclerView, listOf("Safe Pass Card"))
        // Type 903 is the expired row's type.
        StubServer.list("documents").remove(StubServer.find(StubServer.list("documents"), "id", 903))
        pullToRefresh(shown(R.id.swipeRefreshLayout))
        listed(R.id.documentRecyclerView, listOf(""))
    }

    @Test
    fun refreshingAuditFormsFetchesTheFirstPageAgain() {
        wallet(R.id.auditRootLayout)
        listed(R.id.auditFormRecyclerView, listOf("Site Safety Inspection", "Vehicle Pre-Use Check"))
        // The pull below starts only after every reply has landed.
        waitUntil("the next page") { repliesLanded() }
        // The copy of audit 701 gets its own id and name, and deepCopy leaves the original
        // unchanged.
        StubServer.list("audits").add(StubServer.find(StubServer.list("audits"), "id", 701).deepCopy()
            .apply { addProperty("id", 799); addProperty("name", "Ladder Check") })
        pullToRefresh(shown(R.id.swipeRefreshLayout))
        // The three rows after the pull are sorted, so their order is not part of the check.
        listed(R.id.auditFormRecyclerView, listOf("Ladder Check", "Site Safety Inspection", "Vehicle Pre-Use Check"), sorted = true)
    }

    @Test
    fun auditListsFailingAfterTheUserLeftThemDoNotCrash() {
        // the member's password was changed elsewhere, so the refreshes fail once the user has gone on
        wallet(R.id.auditRootLayout)
        listed(R.id.auditFormRecyclerView, listOf("Site Safety Inspection", "Vehicle Pre-Use Check"))
        waitUntil("the replies") { repliesLanded() }
        // The password changes only after the first load, so only the later refreshes are refused.
        StubServer.memberById(501).addProperty("password", "Changed#2025")
        pullToRefresh(shown(R.id.swipeRefreshLayout))
        // The pull's reply is still pending when the forms list is left for the submitted one.
        dashboard.findViewById<View>(R.id.submittedTV).performClick()
        shown<View>(R.id.auditSubmittedRecyclerView)
        waitUntil("the replies") { repliesLanded() }
        pullToRefresh(shown(R.id.swipeRefreshLayout))
        // The same happens to the submitted list, which is left for Documents.
        dashboard.findViewById<View>(R.id.documentLayout).performClick()
        shown<View>(R.id.uploadDocumentLayout)
        // The test passes if every refused reply lands without a crash.
        waitUntil("the replies") { repliesLanded() }
    }

    @Test
    fun turningThePhoneWhileADocumentUploadsDoesNotCrash() {
        wallet(R.id.documentRootLayout)
        shown<View>(R.id.uploadDocumentLayout).performClick()
        // Picking a type starts the capture screen for a result, and the test answers it itself
        // below.
        listed(R.id.documentToUploadRecyclerView, listOf("Passport", "Safe Pass Card")).getChildAt(0).performClick()
        // the capture screen's answer: a photo
        val photo = Uri.parse("content://media/external/images/media/78")
        val bytes = jpeg()
        shadowOf(dashboard.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }
        // The capture screen does not run; its answer is given directly, with result code 9001 and
        // the photo URI in the documentUri extra.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).nextStartedActivityForResult.intent, 9001, Intent().putExtra("documentUri", photo))
        waitUntil("the preview") { shown<View>(R.id.previewAndUploadView).visibility == View.VISIBLE }
        // This date is picked in the default zone.
        pickDate(shown(R.id.calendarView), 2030, 4, 20)
        shown<View>(R.id.confirmUploadBtnView).performClick()
        // the phone is turned while the picture is on its way: the screen is made again before the reply
        waitUntil("the picture sent") { sending("/upload") || lastToast() == dashboard.getString(R.string.documentUploadedSuccessfully) }
        // The dashboard is recreated while the upload is in flight or has only just finished.
        recreate(dashboard)
        waitUntil("the replies") { repliesLanded() }
        // The upload still reaches the server as a JPEG.
        assertEquals("image/jpeg", newDocument()["content_type"].asString)
    }

    /** Runs block as on a phone set west of UTC (New York, where the epoch fell on an evening). */
    private fun westOfUtc(block: () -> Unit) {
        // The old default zone is kept, and the finally block puts it back even if block throws,
        // so other tests keep their zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            block()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Whether a request whose address holds part still waits for its reply. */
    private fun sending(part: String) = requestsInFlight().any { (it as Request<*>).url.contains(part) }

    /** Signs in and opens the wallet from a drawer row. */
    private fun wallet(row: Int) {
        // This stores the dashboard that every other helper reads.
        dashboard = signIn()
        drawer(row)
    }

    /** The user's way to a drawer row: the home button (back to the news, then it opens the drawer), then the row. */
    private fun drawer(row: Int) {
        // The first tap is needed only when the dashboard is away from the news destination.
        if (Navigation.findNavController(dashboard, R.id.fragment).currentDestination?.id != R.id.nav_oliveNews) {
            dashboard.findViewById<View>(R.id.homeIV).performClick()
        }
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        // its slide-in animation runs on drawn frames, which are not drawn here: it ends at once
        dashboard.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        // The drawer was opened without animation, so the row can be clicked at once.
        dashboard.findViewById<View>(row).performClick()
    }

    /**
     * Each check of an upload also asserts that it belongs to member 501.
     */
    private fun newDocument(): JsonObject = StubServer.list("member_documents").last().asJsonObject
        .also { assertEquals(501, it["member_id"].asInt) }

    /** The photo the camera or the gallery hands over. */
    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        // A blank 320×200 RGB image is encoded by ImageIO, so the app gets real JPEG bytes to
        // decode.
        ImageIO.write(BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }

    /** A tap on a day: CalendarView hands the date to its listener. */
    private fun pickDate(calendar: CalendarView, year: Int, month: Int, day: Int) {
        // Reflection reaches CalendarView's private delegate; getDeclaredField throws
        // NoSuchFieldException if the field is not there.
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        // The listener that the app set is read from the delegate and called as a day tap would
        // call it.
        val listener = delegate.javaClass.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }.get(delegate)
        (listener as CalendarView.OnDateChangeListener).onSelectedDayChange(calendar, year, month, day)
    }

    /** The view once the screen shows it. */
    private fun <T : View> shown(id: Int): T {
        // The resource entry name labels the wait, so a timeout names the view it was waiting for.
        waitUntil("view ${dashboard.resources.getResourceEntryName(id)}") { dashboard.findViewById<View>(id) != null }
        // T is not checked here, so a wrong type fails with a cast error where the caller uses the
        // view.
        return dashboard.findViewById(id)
    }

    /** The list once its rows read as expected. */
    private fun listed(id: Int, expected: List<String>, sorted: Boolean = false): RecyclerView {
        val list = shown<RecyclerView>(id)
        // The rows are read again on each poll, and with sorted set their order is ignored.
        waitUntil("the rows $expected") { rows(list).let { if (sorted) it.sorted() else it } == expected }
        return list
    }

    private fun rows(list: RecyclerView): List<String> {
        // No frames are drawn here, so a fixed 1080×5000 measure and layout binds the rows; the
        // tall height lets many rows exist as children at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        // Each child row becomes its non-empty texts joined with |, and a row with no text gives
        // "".
        return (0 until list.childCount).map { texts(list.getChildAt(it)).filter { it.isNotEmpty() }.joinToString("|") }
    }

    /**
     * The user pulls the list down once the next page that its end asked for has come (that reply
     * would end the spinner too), and the refresh's reply lands. Gives the rows that the list showed
     * first after the pull, since the next page that its end then asks for may have come as well.
     */
    private fun refreshTheList(list: RecyclerView): Int {
        // Any pending page reply is waited for first, so the spinner that stops below is the
        // refresh's own.
        waitUntil("the next page", 30000) { repliesLanded() }
        var firstShown: Int? = null
        val observer = object : RecyclerView.AdapterDataObserver() {
            // Only the first onChanged after the pull is recorded. For example, page 1 afresh
            // gives 149 and page 2 may then bring 150, but firstShown keeps 149.
            override fun onChanged() { if (firstShown == null) firstShown = list.adapter!!.itemCount }
        }
        list.adapter!!.registerAdapterDataObserver(observer)
        val swipe = shown<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pullToRefresh(swipe)
        waitUntil("the refresh", 30000) { !swipe.isRefreshing }
        // The observer is unregistered before returning, so it does not outlive this call.
        list.adapter!!.unregisterAdapterDataObserver(observer)
        // !! fails if the adapter reported no full change during the refresh.
        return firstShown!!
    }

    /** The user scrolls the list until the row shows. */
    private fun scrollTo(list: RecyclerView, row: Int) {
        // scrollToPosition only records the target, and the layout in rows() moves the list and
        // binds the rows around it.
        list.scrollToPosition(row)
        rows(list)
    }

    /** Taps a row and opens the screen it asks for. */
    private fun <T : Activity> tap(list: RecyclerView, row: Int = 0): T {
        // The layout runs first, so the child exists; row is a child index, not an adapter
        // position.
        rows(list)
        list.getChildAt(row).performClick()
        // This returns the activity that the tap started from the dashboard.
        return next(dashboard)
    }

    /** The PDF renderer does not run here: the screen gets as far as handing the downloaded file to it. */
    private fun assertPdfLoaded(screen: Activity) {
        // PDFView's "load pdf error" log marks the moment the downloaded file reached the
        // renderer.
        waitUntil("the PDF handed to the renderer") { ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" } }
        // The PDF view is shown and the image hidden, so the screen took the PDF path.
        assertEquals(View.VISIBLE, screen.findViewById<PDFView>(R.id.pdfView).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.imageView).visibility)
        // The one cached PDF starts with %PDF.
        assertTrue(File(screen.cacheDir.listFiles()!!.single { it.name.endsWith(".pdf") }.path).readText().startsWith("%PDF"))
    }
}
