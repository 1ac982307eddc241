/*
 * Robolectric tests of the Profile & Settings screen inside Dashboard. They cover what it shows
 * for the signed-in member, the way in from the feed header, a new photo from the gallery or the
 * camera reviewed in ProfilePictureReview, a camera result kept across activity recreation, and
 * logout. The photo tests register input streams on the shadow ContentResolver for the URIs the
 * app picks or creates, and they feed results back through receiveResult. They then check the
 * upload against StubServer's member_photos list and the stored user. The logout test drives the
 * main looper by hand because the app delays clearing the database.
 */
package com.obvevio.hiuphub_android.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.views.auth.login.Login
import com.obvevio.hiuphub_android.views.dashboard.Dashboard
import com.obvevio.hiuphub_android.views.settings.ProfilePictureReview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stub.StubServer

import java.io.ByteArrayInputStream
import java.time.Duration

class SettingsTest : SettingsBase() {

    /**
     * This finds the view anywhere in the activity, toolbar included, not only in the settings
     * fragment.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun settingsShowTheSignedInMember() {
        val dashboard = openSettings()
        assertEquals(dashboard.getString(R.string.profileAndSettings), text(dashboard, R.id.toolbarTitleTV))
        // The lookups below are scoped to the fragment container, so the member fields are read
        // from the settings screen itself.
        val settings = dashboard.findViewById<View>(R.id.fragment)
        assertEquals("Jane\nWalker", settings.findViewById<TextView>(R.id.nameTV).text.toString())
        assertEquals(EMAIL, settings.findViewById<TextView>(R.id.emailTV).text.toString())
        assertEquals("7700900101", settings.findViewById<TextView>(R.id.mobileTV).text.toString())
        // The thumbnail layout is shown and the upload layout stays gone.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.profileThumbLayout).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.profileUploadLayout).visibility)
        // The photo loads asynchronously; a BitmapDrawable in the view means the download arrived
        // and was decoded.
        waitUntil("the photo from the stand-in") { settings.findViewById<ImageView>(R.id.profileIV).drawable is BitmapDrawable }
    }

    @Test
    fun feedHeaderOpensTheProfile() {
        val dashboard: Dashboard = signIn()
        reopenFromFeed(dashboard)
        assertEquals(dashboard.getString(R.string.profileAndSettings), text(dashboard, R.id.toolbarTitleTV))
        assertEquals("Jane\nWalker", text(dashboard, R.id.nameTV))
    }

    @Test
    fun newPhotoFromGalleryOrCameraIsUploaded() {
        val dashboard = openSettings()
        val resolver = dashboard.contentResolver
        // Each call returns a new stream, so every read of a URI starts again at the first byte.
        val photo = { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }

        // Gallery, then Cancel on the review: nothing is sent.
        dashboard.findViewById<View>(R.id.editPhotoLayout).performClick()
        // The photo menu is a dialog, and its gallery button starts a chooser for a result.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.selectFromGalleryBtn).performClick()
        val picked = Uri.parse("content://media/external/images/media/77")
        // The stream is registered before the result is delivered, so the app can open the picked
        // URI.
        shadowOf(resolver).registerInputStreamSupplier(picked, photo)
        val gallery = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.action)
        // The picked URI is handed back as the data of the chooser's result.
        shadowOf(dashboard).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        val fromGallery: ProfilePictureReview = next(dashboard)
        // The source extra tells the review screen where the photo came from.
        assertEquals("gallery", fromGallery.intent.getStringExtra("source"))
        fromGallery.findViewById<View>(R.id.cancelBtn).performClick()
        assertTrue(fromGallery.isFinishing)
        // The count is taken after Cancel, so the camera upload below must add exactly one photo.
        val photos = StubServer.list("member_photos").size()

        // Camera, then Done: the photo is sent, kept and served back.
        dashboard.findViewById<View>(R.id.editPhotoLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.takePhotoBtn).performClick()
        val camera = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes to the URI the app passed in EXTRA_OUTPUT, so the stream is registered
        // there and the result carries no data.
        shadowOf(resolver).registerInputStreamSupplier(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, photo)
        shadowOf(dashboard).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val fromCamera: ProfilePictureReview = next(dashboard)
        assertEquals("camera", fromCamera.intent.getStringExtra("source"))
        fromCamera.findViewById<View>(R.id.doneBtn).performClick()
        waitUntil("the upload") { fromCamera.isFinishing }
        assertEquals("Profile updated successfully.", lastToast())
        assertEquals(photos + 1, StubServer.list("member_photos").size())
        val url = member()["image_url"].asString
        // The served file name joins the member id and the new photo count; with three earlier
        // photos it ends in 501-4.jpg.
        assertTrue(url.endsWith("/files/members/501-${photos + 1}.jpg"))
        // The stored user gets the same URL as the server's member record.
        assertEquals(url, DBUserHandler().getUser()!!.imageUrl)
        // The test downloads the file at that URL, re-encodes it in base64 and compares it with
        // the last upload, so the server serves back the exact bytes it was sent.
        assertEquals(StubServer.list("member_photos").last().asJsonObject["base64"].asString,
            java.util.Base64.getEncoder().encodeToString(java.net.URL(url).readBytes()))

        reopenFromFeed(dashboard)
        // The settings screen built anew loads the new photo.
        waitUntil("the new photo") { dashboard.findViewById<ImageView>(R.id.profileIV).drawable is BitmapDrawable }
    }

    @Test
    fun cameraPhotoIsReviewedAfterTheScreenIsRecreated() {
        signIn<Dashboard>()
        // A dashboard of its own controller, so the system can rebuild it while the camera is open.
        val controller = Robolectric.buildActivity(Dashboard::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_profileAndSettings
        waitUntil("settings") { destination(controller.get()) == R.id.nav_profileAndSettings }
        controller.get().findViewById<View>(R.id.editPhotoLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.takePhotoBtn).performClick()
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The stream is registered on the first instance's resolver, before the recreation.
        shadowOf(controller.get().contentResolver).registerInputStreamSupplier(output) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }

        // The recreation happens while the camera is still open, so the EXTRA_OUTPUT URI has to
        // survive into the new instance.
        controller.recreate()
        waitUntil("settings again") { destination(controller.get()) == R.id.nav_profileAndSettings }
        // The result goes to the rebuilt activity, not the one that started the camera.
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val review: ProfilePictureReview = next(controller.get())
        assertEquals("camera", review.intent.getStringExtra("source"))
        // The review receives the same URI that was handed to the camera.
        assertEquals(output, review.intent.getParcelableExtra<Uri>("uri"))
    }

    @Test
    fun logOutFromSettingsEmptiesTheDatabase() {
        val dashboard = openSettings()
        dashboard.findViewById<View>(R.id.logoutLayout).performClick()
        // Idling runs the posted click, so the confirmation dialog exists before its button is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The code waits a second before it empties the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Once the delay has passed, both the user table and the organisation table are empty.
        assertNull(DBUserHandler().getUser())
        assertNull(DBOrganisationHandler().getOrganisation())
        val login = shadowOf(dashboard).nextStartedActivity
        assertEquals(Login::class.java.name, login.component!!.className)
        // Login is started on top of a cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        // The dashboard finishes itself.
        assertTrue(dashboard.isFinishing)
    }
}
