package com.obvevio.hiuphub_android.auth

import android.view.View
import android.webkit.WebView
import android.widget.EditText

import com.obvevio.hiuphub_android.AppTest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.ApiOrganisationHandler
import com.obvevio.hiuphub_android.support.apiHandlers.ApiUserHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.views.auth.resetPassword.ResetPassword
import com.obvevio.hiuphub_android.views.dashboard.Dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.URL

class SignInTest : AppTest() {

    /**
     * Turns a callback API call into a pair of success flag and reply. Success maps to true; both
     * failure and tokenExpired map to false, so a caller cannot tell those two apart. The
     * callbacks run on the main looper, so waitUntil idles it until one fires, and the test fails
     * if none does within the default 10 s.
     */
    private fun call(run: (ApiListener<Any>) -> Unit): Pair<Boolean, Any> {
        var result: Pair<Boolean, Any>? = null
        run(object : ApiListener<Any> {
            override fun success(response: Any) { result = true to response }
            override fun failure(response: Any) { result = false to response }
            override fun tokenExpired(response: Any) { result = false to response }
        })
        waitUntil("the stand-in's reply") { result != null }
        return result!!
    }

    @Test
    fun handlersStoreTheUserAndTheOrganisation() {
        val context = RuntimeEnvironment.getApplication()
        // A wrong password takes the failure branch carrying the server's message text, and the
        // next assertion checks that nothing was stored.
        assertEquals(false to "These credentials do not match our records.",
            call { ApiUserHandler().login(context, EMAIL, "wrong", it) })
        assertNull(DBUserHandler().getUser())

        assertTrue(call { ApiUserHandler().login(context, EMAIL, PASSWORD, it) }.first)
        val user = DBUserHandler().getUser()!!
        assertEquals("Jane Walker", user.firstName + " " + user.lastName)
        // The stored token follows HTTP Basic: "Basic " plus Base64 of identifier:password. The
        // test rebuilds it the same way instead of hardcoding the encoded text.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("$EMAIL:$PASSWORD".toByteArray()), user.token)

        // Fetching the organisation after login stores it and sets the branding colour that
        // ColorManager then returns; DashboardTest expects that same colour on the toolbar.
        assertTrue(call { ApiOrganisationHandler().getOrganisationDetail(context, it) }.first)
        assertEquals(7, DBOrganisationHandler().getOrganisation()!!.organisationId)
        assertEquals("#1565C0", ColorManager.getColor())
    }

    @Test
    fun signInOpensDashboardAndFinishesLogin() {
        val login = launch()
        val button = login.findViewById<View>(R.id.signInBtnParent)
        // The button stays disabled until both fields hold text, so it is checked after each field
        // is filled.
        assertFalse(button.isEnabled)
        login.findViewById<EditText>(R.id.emailET).setText(EMAIL)
        assertFalse(button.isEnabled)
        login.findViewById<EditText>(R.id.passwordET).setText(PASSWORD)
        assertTrue(button.isEnabled)
        button.performClick()
        val dashboard: Dashboard = next(login)
        // The login screen finishes itself once the dashboard starts, so back from the dashboard
        // cannot return to it. The intentFrom extra tells the dashboard which screen opened it.
        assertTrue(login.isFinishing)
        assertEquals("login", dashboard.intent.getStringExtra("intentFrom"))
        assertEquals(EMAIL, DBUserHandler().getUser()!!.email)
        assertEquals(7, DBOrganisationHandler().getOrganisation()!!.organisationId)
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        val login = launch()
        val button = login.findViewById<View>(R.id.signInBtnParent)
        // With both fields empty, the identifier check comes first and its toast shows. The
        // password message appears only once the identifier is filled.
        button.performClick()
        assertEquals(login.getString(R.string.emailOrPhoneCannotBeEmpty), lastToast())
        login.findViewById<EditText>(R.id.emailET).setText(EMAIL)
        button.performClick()
        assertEquals(login.getString(R.string.passwordCannotBeEmpty), lastToast())

        login.findViewById<EditText>(R.id.passwordET).setText("not-my-password")
        button.performClick()
        // The server's refusal shows in a Snackbar rather than a toast, so the test searches every
        // text in the window's view tree until the message appears.
        waitUntil("the snackbar") {
            texts(login.window.decorView).contains("These credentials do not match our records.")
        }
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(DBUserHandler().getUser())
    }

    @Test
    fun troubleSigningInOpensTheResetPage() {
        val login = launch()
        login.findViewById<View>(R.id.troubleSigningInTV).performClick()
        val reset: ResetPassword = next(login)
        val url = shadowOf(reset.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals(ApiConstants.Api.hiupBaseUrl + "/password/reset", url)
        assertTrue(URL(url).readText().contains("<form"))
    }
}
