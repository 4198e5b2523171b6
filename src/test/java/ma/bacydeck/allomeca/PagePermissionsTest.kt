/*
 * Calls the WebChromeClient that MainActivity sets on its page directly and records every answer,
 * in order, in answers. Geolocation answers land as origin-to-allowed pairs, media requests as the
 * origin with the granted resources or null when denied, and file choices as the URI list or null.
 * The file-chooser tests then follow the started chooser intent and hand it a result through
 * Robolectric, which is how a choice reaches the page's callback.
 */
package ma.bacydeck.allomeca

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the page asks of the WebView: geolocation, camera and microphone, files. */
class PagePermissionsTest : AppTest() {
    private val answers = mutableListOf<Any?>()
    private val geolocation = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }

    private fun MainActivity.chrome() = shadowOf(page).webChromeClient

    @Test
    fun geolocationIsGrantedToTheAppOriginOnly() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start().get()
        activity.chrome().onGeolocationPermissionsShowPrompt("https://app.example", geolocation)
        activity.chrome().onGeolocationPermissionsShowPrompt("https://evil.example", geolocation)
        assertEquals(listOf("https://app.example" to true, "https://evil.example" to false), answers)
    }

    @Test
    fun geolocationAsksForTheRuntimePermission() {
        val activity = start().get()
        // Without the location permission granted, no answer is given until the runtime permission
        // dialog is answered.
        activity.chrome().onGeolocationPermissionsShowPrompt("https://app.example", geolocation)
        assertEquals(emptyList<Any?>(), answers)
        activity.answerPermissions(true)
        assertEquals(listOf("https://app.example" to true), answers)
    }

    /**
     * A minimal request for video capture only, logging grant or deny into answers.
     */
    private fun pageRequest(origin: String) = object : PermissionRequest() {
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answers += origin to resources.toList() }
        override fun deny() { answers += origin to null }
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToTheAppOriginOnly() {
        val activity = start().get()
        activity.chrome().onPermissionRequest(pageRequest("https://app.example"))
        // The same host on port 8443 is a different origin and is denied, so its entry is null.
        activity.chrome().onPermissionRequest(pageRequest("https://app.example:8443"))
        assertEquals(
            listOf("https://app.example" to listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "https://app.example:8443" to null),
            answers
        )
    }

    private val files = ValueCallback<Array<Uri>> { answers += it?.toList() }

    @Test
    fun chooserAnswersThePickedFile() {
        grant(Manifest.permission.CAMERA)
        val activity = start().get()
        activity.chrome().onShowFileChooser(activity.page, files, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser offers one camera intent whose output URI uses the app's FileProvider
        // authority, while the picked URI in the result is what the page receives.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals("ma.bacydeck.allomeca.fileprovider", camera.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!.authority)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
    }

    @Test
    fun eachChooserIsAnsweredOnce() {
        grant(Manifest.permission.CAMERA)
        val activity = start().get()
        activity.chrome().onShowFileChooser(activity.page, files, null)
        // Opening a second chooser while one is pending yields one null answer at once, and
        // cancelling the started chooser yields the other, so two requests give exactly two
        // answers.
        activity.chrome().onShowFileChooser(activity.page, files, null)
        assertEquals(listOf(null), answers)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)
    }
}
