/*
 * Tests of the four profile editing screens reached from Profile & Settings: name, email, mobile
 * number and password. Each test taps a settings row to open its screen and submits empty or
 * invalid input to check the error views, toasts or server refusals. It then submits valid input
 * and checks the change in StubServer's member record and, through reopenFromFeed, on a settings
 * screen built anew. The password test ends on Login, where the old password is refused and the
 * new one signs in.
 */
package com.obvevio.hiuphub_android.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.views.auth.login.Login
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateEmail
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateMobileNumber
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdateName
import com.obvevio.hiuphub_android.views.settings.profile_setting.UpdatePassword

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stub.StubServer

class ProfileEditTest : SettingsBase() {

    /** Signs in, opens Profile & Settings and taps one of its rows. */
    private fun <T : Activity> openFromSettings(row: Int): Pair<Dashboard, T> {
        // The caller chooses T, and next(dashboard) is expected to return the activity that the
        // row tap started.
        val dashboard = openSettings()
        dashboard.findViewById<View>(row).performClick()
        return dashboard to next(dashboard)
    }

    private fun settingsText(dashboard: Dashboard, id: Int): String {
        // The settings screen already in place keeps the values it showed before the edit, so
        // reopening it is what reads the updated member.
        reopenFromFeed(dashboard)
        return dashboard.findViewById<TextView>(id).text.toString()
    }

    /**
     * This sets the text directly, with no key events; the screen reads the fields when submit is
     * clicked.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun submit(activity: Activity) = activity.findViewById<View>(R.id.submitLayout).performClick()

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun updateName() {
        // A member with no photo: the placeholder shown is not sent as one.
        member().addProperty("image_url", "")
        val (dashboard, screen) = openFromSettings<UpdateName>(R.id.editNameLayout)
        // The first-name field starts filled from the member's stored name.
        assertEquals("Jane", screen.findViewById<EditText>(R.id.firstNameET).text.toString())
        type(screen, R.id.firstNameET, "")
        type(screen, R.id.lastNameET, "")
        submit(screen)
        // One submit with both fields empty flags each field's own error view.
        assertTrue(shown(screen, R.id.firstNameErrorView) && shown(screen, R.id.lastNameErrorView))

        type(screen, R.id.firstNameET, "Janet")
        type(screen, R.id.lastNameET, "Walker-Smith")
        submit(screen)
        // The screen finishing is the sign that the server accepted the update.
        waitUntil("the update") { screen.isFinishing }
        assertEquals("Profile updated successfully.", lastToast())
        assertEquals("Janet", member()["first_name"].asString)
        assertEquals("Walker-Smith", member()["last_name"].asString)
        // image_url is still empty on the server after the update.
        assertEquals("", member()["image_url"].asString)
        // Settings shows the first and last names on two lines, joined by a newline.
        assertEquals("Janet\nWalker-Smith", settingsText(dashboard, R.id.nameTV))
    }

    @Test
    fun updateEmail() {
        val (dashboard, screen) = openFromSettings<UpdateEmail>(R.id.editEmailLayout)
        type(screen, R.id.emailET, "")
        submit(screen)
        assertTrue(shown(screen, R.id.emailErrorTV))

        type(screen, R.id.emailET, ADMIN_EMAIL)
        submit(screen)
        // An email that another account already uses is refused by the server, and the server's
        // message is shown as the toast.
        waitUntil("the refusal") { lastToast() == "The email has already been taken." }
        // The screen stays open after a refusal, so the member can try again.
        assertFalse(screen.isFinishing)

        type(screen, R.id.emailET, "jane.w@example.com")
        submit(screen)
        waitUntil("the update") { screen.isFinishing }
        assertEquals("jane.w@example.com", member()["email"].asString)
        assertEquals("jane.w@example.com", settingsText(dashboard, R.id.emailTV))
    }

    @Test
    fun updateMobileNumber() {
        val (dashboard, screen) = openFromSettings<UpdateMobileNumber>(R.id.editMobileLayout)
        submit(screen)
        // With both fields empty, the number is checked first and gives invalidMobileMsg.
        assertEquals(screen.getString(R.string.invalidMobileMsg), screen.findViewById<TextView>(R.id.mobileErrorTV).text.toString())
        type(screen, R.id.mobileNumberET, "7700900999")
        submit(screen)
        // A number with no country code gives enterCountrycode in the same error view.
        assertEquals(screen.getString(R.string.enterCountrycode), screen.findViewById<TextView>(R.id.mobileErrorTV).text.toString())

        type(screen, R.id.countryCodeET, "44")
        type(screen, R.id.mobileNumberET, "12")
        submit(screen)
        // A two-digit number is expected to end in a "failed" toast.
        waitUntil("the refusal") { lastToast() == "failed" }
        // The refused update leaves the number on the server as it was.
        assertEquals("7700900101", member()["mobile_number"].asString)

        type(screen, R.id.mobileNumberET, "7700900999")
        submit(screen)
        waitUntil("the update") { screen.isFinishing }
        assertEquals(screen.getString(R.string.mobileUpdatedSuccessfully), lastToast())
        // The country code, typed without a plus, is stored with one: 44 becomes +44.
        assertEquals("+44", member()["mobile_country_code"].asString)
        assertEquals("7700900999", member()["mobile_number"].asString)
        // Settings joins the code and the number into one string, with no separator between them.
        assertEquals("+447700900999", settingsText(dashboard, R.id.mobileTV))
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() {
        val (_, screen) = openFromSettings<UpdatePassword>(R.id.changePasswordLayout)
        val confirmError = screen.findViewById<TextView>(R.id.confirmPasswordErrorTV)
        submit(screen)
        // An empty new password is caught before any comparison with the confirm field.
        assertEquals(screen.getString(R.string.passwordCannotBeEmpty), screen.findViewById<TextView>(R.id.passwordErrorTV).text.toString())
        type(screen, R.id.newPasswordET, "Walker#2025")
        type(screen, R.id.confirmPasswordET, "Walker#2026")
        submit(screen)
        // Entries that differ show the mismatch message under the confirm field.
        assertEquals(screen.getString(R.string.sorry_password_doesn_t_match), confirmError.text.toString())

        type(screen, R.id.newPasswordET, "abc")
        type(screen, R.id.confirmPasswordET, "abc")
        submit(screen)
        // Three matching characters pass the local checks, but the server's length rule refuses
        // them and the toast shows its message.
        waitUntil("the refusal") { lastToast() == "The password must be at least 6 characters." }

        type(screen, R.id.newPasswordET, "Walker#2025")
        type(screen, R.id.confirmPasswordET, "Walker#2025")
        submit(screen)
        // A valid change opens a confirmation dialog, and its positive button leads to Login.
        waitUntil("the dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the click posted, so the start of Login is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Login::class.java.name, intent.component!!.className)
        // Both flags are set together, so Login starts on top of a cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // The server now holds the new password for the member.
        assertEquals("Walker#2025", member()["password"].asString)

        val login: Login = start(intent)
        type(login, R.id.emailET, EMAIL)
        type(login, R.id.passwordET, PASSWORD)
        login.findViewById<View>(R.id.signInBtnParent).performClick()
        // The old password is refused, and the refusal's text may appear anywhere in the login
        // window.
        waitUntil("the refusal") { texts(login.window.decorView).contains("These credentials do not match our records.") }
        // The helper then signs in with the new password and must reach Dashboard.
        signIn<Dashboard>(EMAIL, "Walker#2025")
    }
}
