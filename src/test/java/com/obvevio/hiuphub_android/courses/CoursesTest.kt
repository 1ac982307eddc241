/*
 * Tests the Learning section: the enrolment list with its tabs, progress, pull-to-refresh and
 * paging, the course detail screen's three states, the WebView course player, and certificates.
 * Most tests go through learning(), which signs in, opens Learning from the drawer and waits for
 * the first load to stop refreshing. learning() also stores the dashboard in a field that tab(Int)
 * and open() read later, so it must run before them. Rows are read by forcing a layout of the
 * RecyclerView at a chosen height and joining each row's non-empty texts with "|", which lets
 * open() find a course by "|name|". Tests edit the StubServer lists, before or during a test, to
 * steer what the app receives.
 */
package com.obvevio.hiuphub_android.courses

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.barteksc.pdfviewer.PDFView
import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.views.courses.CourseCertificateView
import com.obvevio.hiuphub_android.views.courses.CourseDetailActivity
import com.obvevio.hiuphub_android.views.courses.CourseWebViewActivity
import com.obvevio.hiuphub_android.views.courses.Courses
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import stub.StubServer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

class CoursesTest : AppTest() {

    /**
     * Set by learning() or directly by a test. tab(Int), open() and the offline toast check read
     * it, and they throw an uninitialised-property error if it was never set.
     */
    private lateinit var dashboard: Dashboard

    @Test
    fun myCoursesByStateWithProgressRefreshAndNextPage() {
        // Adds 150 copies of the first enrolment with ids 8101 to 8250, so the user has more
        // enrolments than one page holds and a second page must be requested.
        val enrolments = StubServer.list("enrolments")
        for (i in 0 until 150) {
            val extra = enrolments[0].asJsonObject.deepCopy()
            extra.addProperty("id", 8101 + i)
            extra.addProperty("created_at", "2024-12-01 09:00:00")
            enrolments.add(extra)
        }
        val view = learning().requireView()
        val list = view.findViewById<RecyclerView>(R.id.enrolmentRecyclerView)
        assertEquals("Jane\nWalker", view.findViewById<TextView>(R.id.userNameTV).text.toString())
        // the first page holds 150 of Jane's 154 enrolments, two of them completed
        assertEquals(148, list.adapter!!.itemCount)
        // At a height of 1000 only the top rows are laid out; row 0 is the tab's header.
        assertEquals("New Enrolments", rows(list, 1000)[0])
        assertEquals(1, view.findViewById<ProgressBar>(R.id.progressBar).progress)

        StubServer.find(enrolments, "id", 8002).addProperty("is_completed", true)
        StubServer.find(enrolments, "id", 8002).addProperty("completed_at", "2024-12-20 10:00:00")
        // pullToRefresh sets the spinner and calls the listener directly. The wait ends when the
        // screen clears isRefreshing after the reply, allowing up to 30 s.
        pullToRefresh(view.findViewById(R.id.swipeRefreshLayout))
        waitUntil("the refresh", 30000) { !view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertEquals(2, view.findViewById<ProgressBar>(R.id.progressBar).progress)

        // Offline, the next page cannot come when the list's end shows; back online, it comes the
        // next time the end shows.
        offline {
            // Switching to Completed and laying out all its rows shows the end of the list, which
            // would ask for the next page; offline, the app shows the no-connection toast instead.
            view.findViewById<View>(R.id.completedEnrolmentTV).performClick()
            rows(list)
            assertEquals(dashboard.getString(R.string.noInternetConnectionMsg), lastToast())
        }
        // Back on New, the 1000-high layout keeps the list's end out of view, so no page is
        // requested here.
        view.findViewById<View>(R.id.newEnrolmentTV).performClick()
        rows(list, 1000)

        // the whole Completed list shows, its last row with it: the next page comes
        view.findViewById<View>(R.id.completedEnrolmentTV).performClick()
        // The Completed tab holds its header and three rows ordered by completion date, latest
        // first. All of them fit the default 20000 height, so its last row shows.
        assertEquals(listOf("Completed Enrolments", "Northgate Training Group|Manual Handling|Dec 20, 2024",
            "Northgate Training Group|First Aid at Work|Sep 12, 2024", "Northgate Training Group|Working at Height|Jun 20, 2024"), rows(list))
        view.findViewById<View>(R.id.newEnrolmentTV).performClick()
        // Waits until the New tab's adapter reaches 152 rows, which happens only once the second
        // page has been appended.
        waitUntil("the next page", 30000) { list.adapter!!.itemCount == 152 }

        // A pull shows page 1 afresh: page 2 is not appended again.
        pullToRefresh(view.findViewById(R.id.swipeRefreshLayout))
        waitUntil("the refresh", 30000) { !view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        // Checks the local database rather than the adapter: any id stored twice makes the
        // distinct list shorter than ids, and the assertion fails.
        val ids = DBEnrolmentHandler().getAllEnrolment().map { it.enrolmentId }
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun openCourseShowsStartResumeOrCompleted() {
        // This enrolment is not started: the detail shows Start and hides the progress bar.
        val start = open(learning(), "Fire Safety Awareness")
        assertEquals("Fire Safety Awareness", start.findViewById<TextView>(R.id.titleTV).text.toString())
        val description = start.findViewById<TextView>(R.id.descriptionTV)
        assertTrue(description.text.startsWith("Learn how fires start"))
        assertEquals("45 mins", start.findViewById<TextView>(R.id.durationTV).text.toString())
        assertEquals("Start", start.findViewById<TextView>(R.id.statusTV).text.toString())
        assertEquals(View.GONE, start.findViewById<View>(R.id.progressBar).visibility)
        // Read more toggles the description between 3 lines and no limit (Int.MAX_VALUE), and its
        // label between "Read more" and "Close".
        start.findViewById<View>(R.id.exploreLayout).performClick()
        assertEquals("Close", start.findViewById<TextView>(R.id.exploreTV).text.toString())
        assertEquals(Int.MAX_VALUE, description.maxLines)
        start.findViewById<View>(R.id.exploreLayout).performClick()
        assertEquals("Read more", start.findViewById<TextView>(R.id.exploreTV).text.toString())
        assertEquals(3, description.maxLines)

        // tab(Int) reuses the Courses fragment already on the dashboard instead of signing in
        // again, so each open() starts another detail screen from the same dashboard.
        val resume = open(tab(R.id.startedEnrolmentTV), "Manual Handling")
        assertEquals("Resume", resume.findViewById<TextView>(R.id.statusTV).text.toString())
        assertEquals(40, resume.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals(View.VISIBLE, resume.findViewById<View>(R.id.progressBar).visibility)

        val done = open(tab(R.id.completedEnrolmentTV), "First Aid at Work")
        // A completed course swaps the detail layout for the congratulation layout. The pass date
        // is formatted as weekday, day, short month and year on a second line.
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.congratulationLayout).visibility)
        assertEquals(View.GONE, done.findViewById<View>(R.id.detailLayout).visibility)
        assertEquals("This course was successfully passed on\nThursday, 12 Sep, 2024",
            done.findViewById<TextView>(R.id.passedOnTV).text.toString())
        assertEquals("2 hours", done.findViewById<TextView>(R.id.completedDurationTV).text.toString())
        assertTrue(done.findViewById<TextView>(R.id.completedDescriptionTV).text.startsWith("Recognise emergencies"))
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.congratulationCourseReviewBtn).visibility)
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.congratulationCourseCertificateBtn).visibility)

        // This completed course hides the review button while still showing the certificate
        // button.
        val noReview = open(tab(R.id.completedEnrolmentTV), "Working at Height")
        assertEquals(View.GONE, noReview.findViewById<View>(R.id.congratulationCourseReviewBtn).visibility)
        assertEquals(View.VISIBLE, noReview.findViewById<View>(R.id.congratulationCourseCertificateBtn).visibility)
    }

    @Test
    fun playCourseToTheEndMarksItCompleted() {
        val detail = open(learning(), "Fire Safety Awareness")
        // Tapping the status starts the player for a result with request code 1001. Robolectric
        // only records that request, so the test starts the intent itself.
        detail.findViewById<View>(R.id.courseStatusLayout).performClick()
        val request = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        val player: CourseWebViewActivity = start(request.intent)
        val webView = player.findViewById<WebView>(R.id.webView)
        // The launch URL arrives in a reply, so the test waits until the WebView has loaded
        // something; file access in that WebView is expected to be off.
        waitUntil("the launch") { shadowOf(webView).lastLoadedUrl != null }
        assertFalse(webView.settings.allowFileAccess)
        val launchUrl = shadowOf(webView).lastLoadedUrl
        assertTrue(launchUrl.startsWith(ApiConstants.Api.URL_BASE + "/course-player/8001?token="))

        // What the WebView does: it loads the page, the user taps "Finish course", the player
        // redirects to the launch's redirecturl.
        val page = get(launchUrl)
        // The shadow WebView only records URLs, so the test fetches the page over its own HTTP
        // connection to see the course content.
        assertTrue(page.inputStream.bufferedReader().readText().contains("Fire safety basics"))
        // The finish URL reuses the launch token: the text after "token=" up to the next "&", or
        // to the end if there is none.
        val finishUrl = ApiConstants.Api.URL_BASE + "/course-player/8001/finish?token=" + launchUrl.substringAfter("token=").substringBefore("&")
        val client = shadowOf(webView).webViewClient
        // The player's WebViewClient returns true for the finish URL, taking the load over itself,
        // and the WebView then records that URL as loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, finishUrl))
        assertEquals(finishUrl, shadowOf(webView).lastLoadedUrl)
        // With redirects not followed, the 302's Location header gives the redirect URL, which is
        // handed to the client as a WebView would hand it.
        val redirect = get(finishUrl)
        assertEquals(302, redirect.responseCode)
        client.shouldOverrideUrlLoading(webView, redirect.getHeaderField("Location"))

        waitUntil("the close") { player.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        assertEquals(8001, shadowOf(player).resultIntent.getIntExtra("enrolment_id", -1))
        val enrolment = StubServer.find(StubServer.list("enrolments"), "id", 8001)
        assertTrue(enrolment.get("is_started").asBoolean && enrolment.get("is_completed").asBoolean)
        // Delivers the player's result to the detail screen as the system would on return.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(player).resultIntent)
    }

    @Test
    fun failedLaunchClosesThePlayerWithItsToast() {
        val detail = open(learning(), "Fire Safety Awareness")
        StubServer.list("enrolments").remove(StubServer.find(StubServer.list("enrolments"), "id", 8001))
        detail.findViewById<View>(R.id.courseStatusLayout).performClick()
        val player: CourseWebViewActivity = start(shadowOf(detail).nextStartedActivityForResult.intent)
        waitUntil("the launch reply") { player.isFinishing }
        assertEquals("something went wrong", lastToast())
    }

    @Test
    fun leavingLearningBeforeTheEnrolmentsComeKeepsTheApp() {
        dashboard = signIn()
        // Goes to Learning directly and backs out at once. executePendingTransactions applies each
        // fragment change immediately, so the enrolment reply lands after the Learning view is
        // gone.
        val host = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!
        val nav = Navigation.findNavController(dashboard, R.id.fragment)
        nav.navigate(R.id.nav_learning)
        host.childFragmentManager.executePendingTransactions()
        // back before the enrolments come
        dashboard.onBackPressed()
        host.childFragmentManager.executePendingTransactions()
        // repliesLanded() is true once the request queue holds no current requests; the app must
        // survive that late reply and stay on the news.
        waitUntil("the enrolments") { repliesLanded() }
        assertEquals(R.id.nav_oliveNews, nav.currentDestination?.id)
    }

    @Test
    fun certificateShowsAsImageOrPdf() {
        // This certificate is an image: it shows in imageView at 600 wide with the PDF view
        // hidden, and close finishes the screen.
        val image = certificate(tab(learning(), R.id.completedEnrolmentTV), "First Aid at Work")
        waitUntil("the image") { image.findViewById<View>(R.id.imageView).visibility == View.VISIBLE }
        val bitmap = (image.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        assertEquals(600, bitmap.width)
        assertEquals(View.GONE, image.findViewById<View>(R.id.pdfView).visibility)
        image.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(image.isFinishing)

        // The PDF renderer does not run here: the screen gets as far as handing the file to it.
        val pdf = certificate(tab(R.id.completedEnrolmentTV), "Working at Height")
        waitUntil("the PDF") { pdf.findViewById<PDFView>(R.id.pdfView).visibility == View.VISIBLE }
        assertEquals(View.GONE, pdf.findViewById<View>(R.id.imageView).visibility)
        // single() fails unless exactly one .pdf file is in the cache dir; its content must begin
        // with the PDF header.
        val file = pdf.cacheDir.listFiles()!!.single { it.name.endsWith(".pdf") }
        assertTrue(File(file.path).readText().startsWith("%PDF"))
    }

    /** Signs in, opens Learning from the drawer and waits for the enrolments. */
    private fun learning(): Courses {
        dashboard = signIn()
        // As in DashboardTest, the home icon is tapped before the drawer is opened.
        dashboard.findViewById<View>(R.id.homeIV).performClick()
        // the opening animation needs drawing, which does not happen here: it ends at once
        dashboard.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        dashboard.findViewById<View>(R.id.learningRootLayout).performClick()
        val host = dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!
        // The wait needs the primary fragment to be Courses with its view built and its spinner
        // off. A null at any step makes the comparison with false fail, so an unbuilt screen keeps
        // waiting.
        waitUntil("my courses", 30000) {
            val courses = host.childFragmentManager.primaryNavigationFragment as? Courses
            courses?.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing == false
        }
        return host.childFragmentManager.primaryNavigationFragment as Courses
    }

    /**
     * Clicks the tab and returns the same fragment, so a call can be passed straight to open() or
     * certificate().
     */
    private fun tab(courses: Courses, tab: Int): Courses {
        courses.requireView().findViewById<View>(tab).performClick()
        return courses
    }

    /** Back on the Learning screen, another tab. */
    private fun tab(tab: Int): Courses =
        tab(dashboard.supportFragmentManager.findFragmentById(R.id.fragment)!!.childFragmentManager.primaryNavigationFragment as Courses, tab)

    /** Taps the row of the course and opens the course detail it asks for. */
    private fun open(courses: Courses, name: String): CourseDetailActivity {
        val list = courses.requireView().findViewById<RecyclerView>(R.id.enrolmentRecyclerView)
        // The child index matches the rows index because both come from the same layout pass. If
        // no row matches, indexOfFirst gives -1, getChildAt returns null and the click throws.
        list.getChildAt(rows(list).indexOfFirst { it.contains("|$name|") }).performClick()
        val detail: CourseDetailActivity = next(dashboard)
        // Advances the main looper's clock by 200 ms so delayed work posted by the detail screen
        // runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return detail
    }

    private fun certificate(courses: Courses, name: String): CourseCertificateView {
        val detail = open(courses, name)
        detail.findViewById<View>(R.id.congratulationCourseCertificateBtn).performClick()
        return next(detail)
    }

    /**
     * Measures and lays out the list at exactly 1080 wide and the given height, so RecyclerView
     * binds only the rows that fit that height.
     */
    private fun layout(list: RecyclerView, height: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    /** The texts of the rows on a screen of that height. */
    private fun rows(list: RecyclerView, height: Int = 20000): List<String> {
        // The default 20000 is taller than any list here, so every row is laid out unless a
        // smaller height is passed.
        layout(list, height)
        // Each row becomes its non-empty texts in view-tree order joined by "|"; a header row
        // gives just its title.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).filter { it.isNotEmpty() }.joinToString("|") }
    }

    /**
     * Redirects are not followed, so the test can read the 302 and its Location header itself. The
     * connection opens when a code, header or stream is first read.
     */
    private fun get(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection
    }
}
