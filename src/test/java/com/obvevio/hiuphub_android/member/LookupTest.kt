/*
 * Tests the wallet's look-up screen end to end under Robolectric. Each test signs in through the
 * inherited AppTest helpers, opens the drawer and its look-up row, and then checks one of these:
 * the member card, the name and mobile searches, QR scanning, or the member detail with its
 * certificate and document tabs. The private helpers share the lateinit dashboard and nav fields.
 * openLookUp sets both first, and turn replaces both when the activity is recreated, so screen,
 * rows and the navigation checks read the current activity. Screen lookups are repeated inside
 * wait conditions because fragments are swapped as replies land. Data the app stores is read back
 * through the DB handlers.
 */
package com.obvevio.hiuphub_android.member

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBMemberCertificateHandler
import com.obvevio.hiuphub_android.support.database.handler.DBMemberHandler
import com.obvevio.hiuphub_android.support.database.handler.DBRecordMemberDocumentHandler
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.member.MemberDetail
import com.obvevio.hiuphub_android.views.member.MemberSearch
import com.obvevio.hiuphub_android.views.member.certificate.MemberCertificate
import com.obvevio.hiuphub_android.views.member.certificate.MemberCertificateDetailView
import com.obvevio.hiuphub_android.views.member.document.Documents
import com.obvevio.hiuphub_android.views.member.document.MemberDocumentDetailView
import com.obvevio.hiuphub_android.views.qrScanner.QrScanner
import com.obvevio.hiuphub_android.views.wallet.lookup.Lookup

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

class LookupTest : AppTest() {

    /**
     * Replaced by turn, so helpers read this field afresh instead of keeping the activity in a
     * local variable across a recreation.
     */
    lateinit var dashboard: Dashboard
    /**
     * Belongs to the current dashboard; a controller taken before recreate would still report the
     * destroyed activity's destinations.
     */
    lateinit var nav: NavController

    /** Signs in and opens the drawer's look-up row; returns the Lookup section of the wallet. */
    private fun openLookUp(email: String = ADMIN_EMAIL, password: String = ADMIN_PASSWORD): View {
        // Both shared fields are set before anything else, because screen() and the navigation
        // checks use them.
        dashboard = signIn(email, password)
        nav = Navigation.findNavController(dashboard, R.id.fragment)
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        // The drawer slides open as it is drawn; Robolectric does not draw, so its frames are run here.
        val drawer = dashboard.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The condition advances the main looper by one 16 ms step and lets the DrawerLayout move
        // its scroll on each check, so it only turns true once the drawer reports open at the
        // start edge; clicking the row before that would hit a closed drawer.
        waitUntil("the drawer") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
            drawer.isDrawerOpen(Gravity.START)
        }
        dashboard.findViewById<View>(R.id.lookUpRootLayout).performClick()
        // The look-up is a wallet section, so screen() only returns it once nav is on nav_wallet
        // and the section sits in fragmentContainer.
        waitUntil("the look-up") { screen() is Lookup }
        return screen().requireView()
    }

    /** The screen shown: the nav destination's fragment, or the wallet's section. */
    private fun screen(): Fragment {
        // Both !! fail at once unless the activity hosts a fragment in R.id.fragment and that
        // fragment has a primary navigation child, which is the current destination's fragment.
        val shown = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!
            .childFragmentManager.primaryNavigationFragment!!
        // The child in fragmentContainer is used only while the destination is nav_wallet; on any
        // other destination, or with an empty container, the destination's own fragment is
        // returned.
        return shown.childFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.takeIf { nav.currentDestination?.id == R.id.nav_wallet } ?: shown
    }

    /**
     * Text and click happen at once: validation toasts can be read right after, but search results
     * arrive later and must be waited for.
     */
    private fun search(lookup: View, field: Int, button: Int, text: String) {
        lookup.findViewById<EditText>(field).setText(text)
        lookup.findViewById<View>(button).performClick()
    }

    /** The list once it holds count rows. */
    private fun rows(list: Int, count: Int): RecyclerView {
        // The safe calls keep the condition false while the screen has no view, list or adapter
        // yet; screen() is read again on every check because the shown fragment can change, for
        // example after turn().
        waitUntil("$count rows") { screen().view?.findViewById<RecyclerView>(list)?.adapter?.itemCount == count }
        return screen().requireView().findViewById(list)
    }

    /** Row i of the list, scrolled into view as the user does. */
    private fun row(list: RecyclerView, i: Int): View {
        // RecyclerView only binds holders for laid-out positions, so the row is scrolled to first
        // and its holder appears after the next layout pass.
        list.scrollToPosition(i)
        waitUntil("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * An id missing from the view throws here instead of giving empty text.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The user turns the phone: the dashboard is made again, showing the same screen. */
    private fun turn() {
        // Views and lists fetched before this belong to the old activity, so tests look them up
        // again through screen() afterwards.
        dashboard = recreate(dashboard)
        nav = Navigation.findNavController(dashboard, R.id.fragment)
    }

    /**
     * The frame path is a JVM-wide system property; clearing it after every test, failed or not,
     * stops a later test from scanning a leftover file.
     */
    @After
    fun noFrame() {
        System.clearProperty("codescanner.frame")
    }

    @Test
    fun myMemberCardShowsNameIdQrAndProgress() {
        // An account that is neither admin nor site manager, as the last check of this test relies
        // on.
        val lookup = openLookUp(EMAIL, PASSWORD)
        assertEquals("Jane\nWalker", text(lookup, R.id.nameTV))
        assertEquals("ID: 501", text(lookup, R.id.idTV))
        val qr = (lookup.findViewById<ImageView>(R.id.qrCodeIV).drawable as BitmapDrawable).bitmap
        // The card's QR bitmap is decoded back, and it must hold just the member id.
        assertEquals("501", decode(qr))
        // No enrolments were stored: they are fetched, 2 of Jane's 4 are completed.
        val progress = lookup.findViewById<ProgressBar>(R.id.progressBar)
        waitUntil("the progress") { progress.progress == 50 }
        // The fetched enrolments are also stored, so the local table then holds all 4.
        assertEquals(4, DBEnrolmentHandler().getAllEnrolment().size)
        // A member who is neither admin nor site manager does not see the member look-up.
        assertEquals(View.GONE, lookup.findViewById<View>(R.id.memberLookUpRoot).visibility)
    }

    @Test
    fun searchByFullNameListsMatchesAndOpensOne() {
        // The default admin account is used, and with it the member look-up is shown.
        val lookup = openLookUp()
        assertEquals(View.VISIBLE, lookup.findViewById<View>(R.id.memberLookUpRoot).visibility)
        // An empty name and a single word are each refused with their own toast, read right after
        // the click.
        search(lookup, R.id.searchByNameET, R.id.searchByNameIV, "")
        assertEquals("Please enter name for search.", lastToast())
        search(lookup, R.id.searchByNameET, R.id.searchByNameIV, "Jane")
        assertEquals("Please enter full name.", lastToast())

        // Lowercase input still finds the member whose name is listed with capitals, so the match
        // ignores case for this data.
        search(lookup, R.id.searchByNameET, R.id.searchByNameIV, "jane walker")
        assertEquals(R.id.memberSearch, nav.currentDestination?.id)
        val list = rows(R.id.memberRecyclerView, 1)
        assertEquals("Jane Walker", text(row(list, 0), R.id.nameTV))
        row(list, 0).performClick()
        assertEquals(R.id.memberDetail, nav.currentDestination?.id)
        // The detail receives the member's id as its "memberId" argument; the QR scan test checks
        // the same argument.
        assertEquals(501, nav.currentBackStackEntry!!.arguments!!.getInt("memberId"))

        // Cancel on the detail goes back to the list, cancel on the list back to the look-up.
        waitUntil("the detail") { screen() is MemberDetail && screen().view != null }
        screen().requireView().findViewById<View>(R.id.cancelTV).performClick()
        waitUntil("the list") { screen() is MemberSearch && screen().view != null }
        // The list searches again when it comes back: the user lets that reply come first.
        waitUntil("the list's reply") { repliesLanded() }
        screen().requireView().findViewById<View>(R.id.cancelTV).performClick()
        waitUntil("the look-up again") { screen() is Lookup }
    }

    @Test
    fun searchByMobileListsTheMemberOrSaysNone() {
        val lookup = openLookUp()
        search(lookup, R.id.searchByMobileET, R.id.searchByMobileIV, "")
        assertEquals("Please enter mobile number.", lastToast())

        // The number is entered with its country prefix and gives one row.
        search(lookup, R.id.searchByMobileET, R.id.searchByMobileIV, "+447700900303")
        assertEquals(R.id.memberSearch, nav.currentDestination?.id)
        val list = rows(R.id.memberRecyclerView, 1)
        assertEquals("Alex Morgan", text(row(list, 0), R.id.nameTV))

        screen().requireView().findViewById<View>(R.id.cancelTV).performClick()
        waitUntil("the look-up again") { screen() is Lookup }
        // The look-up view is fetched again instead of reusing the first one, because going back
        // builds the look-up's view anew.
        search(screen().requireView(), R.id.searchByMobileET, R.id.searchByMobileIV, "7700900999")
        // Unlike the validation toasts, this toast only comes after the search reply, so it is
        // waited for.
        waitUntil("the no-member toast") { lastToast() == "No member found." }
    }

    /** Points the stand-in camera at a QR code of the text, then scans from the look-up. */
    private fun scan(lookup: View, text: String): QrScanner {
        // QRCodeWriter returns a 300 by 300 BitMatrix holding the text.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Set modules become black (0) and all others white (0xFFFFFF), giving a two-tone image
        // for the scanner to read.
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val frame = File.createTempFile("frame", ".png")
        ImageIO.write(image, "png", frame)
        // The frame's path is passed on through the codescanner.frame property, which noFrame
        // clears after the test.
        System.setProperty("codescanner.frame", frame.path)
        lookup.findViewById<View>(R.id.scanQrLayout).performClick()
        val scanner: QrScanner = next(dashboard, "the scanner")
        // The scanner finishes once it has set its result, so isFinishing marks the scan as done
        // for both accepted and refused codes.
        waitUntil("the scan") { scanner.isFinishing }
        return scanner
    }

    @Test
    fun scanningAMemberQrOpensTheirDetail() {
        val lookup = openLookUp()
        val scanner = scan(lookup, "503")
        // The dashboard started the scanner for a result; Robolectric does not hand that result
        // back by itself, so the request is taken here and answered below.
        val request = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(QrScanner::class.java.name, request.intent.component!!.className)
        assertEquals(2, shadowOf(scanner).resultCode)
        // Passes the scanner's result code and intent back to the dashboard, as if the scanner had
        // returned, which leads on to the member's detail.
        shadowOf(dashboard).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        waitUntil("the member detail") { nav.currentDestination?.id == R.id.memberDetail }
        assertEquals(503, nav.currentBackStackEntry!!.arguments!!.getInt("memberId"))
        // The name arrives with the member reply, so it is waited for instead of read at once.
        waitUntil("the member's name") { text(screen().requireView(), R.id.nameTV) == "Alex \nMorgan" }

        // A code that is not a member id
        screen().requireView().findViewById<View>(R.id.cancelTV).performClick()
        waitUntil("the look-up again") { screen() is Lookup }
        // A code that is not a member id makes the scanner show a toast and finish with
        // RESULT_CANCELED.
        val refused = scan(screen().requireView(), "https://example.com")
        assertEquals("Invalid or corrupt Qr code.", lastToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
    }

    /** As an admin, searches Jane Walker and opens her detail; returns it once its calls are done. */
    private fun janesDetail(): Fragment {
        // Uses the default admin account, because the member search is only shown to it.
        search(openLookUp(), R.id.searchByNameET, R.id.searchByNameIV, "Jane Walker")
        row(rows(R.id.memberRecyclerView, 1), 0).performClick()
        // Returns once the certificate tab is in the detail's container; tab() keeps this false
        // while any other screen is shown.
        waitUntil("Jane's certificates") { tab(screen()) is MemberCertificate }
        return screen()
    }

    /**
     * as? gives null for any screen that is not MemberDetail, so wait conditions built on it stay
     * false until the detail is shown.
     */
    private fun tab(detail: Fragment) = (detail as? MemberDetail)?.childFragmentManager?.findFragmentById(R.id.fragmentContainer)

    @Test
    fun memberDetailShowsTheMemberThenTheirTabs() {
        val detail = janesDetail()
        val view = detail.requireView()
        // The detail puts a space before the line break between the names, unlike the card on the
        // look-up.
        assertEquals("Jane \nWalker", text(view, R.id.nameTV))
        assertEquals("ID: 501", text(view, R.id.idTV))
        assertEquals("jane.walker@example.com", text(view, R.id.emailTV))
        assertEquals("+44 7700900101", text(view, R.id.phoneTV))
        // The photo loads after the texts, so only its presence is waited for.
        waitUntil("the photo") { view.findViewById<ImageView>(R.id.memberThumbIV).drawable != null }
        // The chain stored the member, then the certificates, then the documents.
        assertEquals(listOf(501), DBMemberHandler().getAllMember().map { it.memberId })
        assertEquals(listOf("First Aid at Work", "Working at Height"),
            DBMemberCertificateHandler().getAllMemberCertificate().map { it.courseName })
        assertEquals(listOf("Driving Licence", "Safe Pass Card"),
            DBRecordMemberDocumentHandler().getAllRecordMemberDocument().map { it.documentName })

        // Each header click swaps the child in fragmentContainer, and each wait confirms that the
        // header selects its own tab.
        view.findViewById<View>(R.id.documentHeaderLayout).performClick()
        waitUntil("the documents tab") { tab(detail) is Documents }
        view.findViewById<View>(R.id.certificateHeaderLayout).performClick()
        waitUntil("the certificates tab") { tab(detail) is MemberCertificate }
    }

    @Test
    fun turningThePhoneWhileMembersLoad() {
        // The phone turns as soon as the search, and then the member's details, are asked for.
        search(openLookUp(), R.id.searchByNameET, R.id.searchByNameIV, "Jane Walker")
        // The activity is recreated right after the search click, while the list reply is still
        // outstanding, so the list must be filled on the new activity.
        turn()
        row(rows(R.id.memberRecyclerView, 1), 0).performClick()
        // It is recreated again right after the row click, before the detail has loaded.
        turn()
        waitUntil("Jane's certificates") { tab(screen()) is MemberCertificate }
        // The name is read only after every reply has landed, which shows it survives both
        // recreations.
        waitUntil("the replies") { repliesLanded() }
        assertEquals("Jane \nWalker", text(screen().requireView(), R.id.nameTV))
    }

    @Test
    fun browseCertificatesAndOpenOne() {
        val view = janesDetail().requireView()
        // Jane has 2 certificates, 1 active and 1 past its expiry date.
        val progress = view.findViewById<ProgressBar>(R.id.progressBar)
        // 1 active certificate out of 2 gives 1 / 2 = 50.
        waitUntil("the progress") { progress.progress == 50 }
        val active = rows(R.id.activeCertificateRecyclerView, 1)
        assertEquals("First Aid at Work", text(row(active, 0), R.id.titleTV))
        row(active, 0).performClick()
        // An image certificate opens MemberCertificateDetailView; its bitmap arrives later and is
        // waited for.
        val image: MemberCertificateDetailView = next(dashboard)
        waitUntil("the certificate image") { image.findViewById<ImageView>(R.id.imageView).drawable != null }
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.imageView).visibility)

        // The expired list is only filled after this header is clicked.
        view.findViewById<View>(R.id.expiredCertificateTV).performClick()
        val expired = rows(R.id.expiredCertificateRecyclerView, 1)
        assertEquals("Working at Height", text(row(expired, 0), R.id.titleTV))
        row(expired, 0).performClick()
        // PDFView's renderer is native and does not run here: the test goes as far as its load().
        val pdf: MemberCertificateDetailView = next(dashboard)
        waitUntil("the certificate PDF") { pdf.findViewById<View>(R.id.pdfView).visibility == View.VISIBLE }
        // The download is cached as exactly one .pdf file, and its content begins with the PDF
        // header "%PDF".
        assertTrue(pdf.cacheDir.listFiles()!!.single { it.name.endsWith(".pdf") }.readText().startsWith("%PDF"))
    }

    @Test
    fun browseDocumentsAndOpenOne() {
        janesDetail().requireView().findViewById<View>(R.id.documentHeaderLayout).performClick()
        // Both documents are listed, in the same order as the stored table.
        val list = rows(R.id.documentRecyclerView, 2)
        assertEquals(listOf("Driving Licence", "Safe Pass Card"), (0..1).map { text(row(list, it), R.id.titleTV) })
        row(list, 0).performClick()
        val image: MemberDocumentDetailView = next(dashboard)
        // The image view is visible before its bitmap has arrived, which is why the drawable is
        // waited for next.
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.imageView).visibility)
        waitUntil("the document image") { image.findViewById<ImageView>(R.id.imageView).drawable != null }
        // The close button finishes the activity.
        image.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(image.isFinishing)

        row(list, 1).performClick()
        val pdf: MemberDocumentDetailView = next(dashboard)
        assertEquals(View.VISIBLE, pdf.findViewById<View>(R.id.pdfView).visibility)
        // The check passes once a .pdf file holding the %PDF header appears in the cache, which
        // happens after the view is already shown.
        waitUntil("the document PDF") {
            pdf.cacheDir.listFiles()!!.any { it.name.endsWith(".pdf") && it.readText().startsWith("%PDF") }
        }
    }

    private fun decode(bitmap: Bitmap): String {
        // getPixels with stride bitmap.width fills the array row by row with packed ARGB ints, the
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns luminance into black and white; QRCodeReader throws if it finds no
        // QR code, which fails the calling test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
