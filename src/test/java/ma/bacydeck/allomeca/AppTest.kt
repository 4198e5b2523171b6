package ma.bacydeck.allomeca

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import ma.bacydeck.allomeca.web.InboundRouter
import ma.bacydeck.allomeca.web.parseInbound
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app runs in the page; Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Base of the app's tests: MainActivity as Android starts it, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Starts MainActivity; the user then dismisses the notification prompt, if it was shown. */
    fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller ->
            if (shadowOf(controller.get()).lastRequestedPermission != null) controller.get().answerPermissions(false)
        }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activities the app started since the last call, oldest first. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    val MainActivity.page: WebView
        get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    val MainActivity.scripts: List<String> get() = Shadow.extract<RecordingWebView>(page).scripts

    /** What the WebView does when [url] loads; Robolectric's loads nothing and calls no client. */
    fun MainActivity.loadPage(url: String) {
        page.loadUrl(url)
        shadowOf(page).webViewClient.run { onPageStarted(page, url, null); onPageFinished(page, url) }
        idle()
    }

    /** Hands [envelope] to the app as the web message channel does for a main-frame message from the app origin. */
    fun MainActivity.deliver(envelope: String) {
        parseInbound(envelope)?.let { (type, payload) -> InboundRouter.route(type, payload, this) }
        idle()
    }

    /** The payloads of each window.onNativeMessage([type], …) the app ran in the page. */
    fun MainActivity.emitted(type: String): List<JSONObject?> =
        scripts.mapNotNull { Regex("""onNativeMessage\("$type", (.*)\); }""").find(it)?.groupValues?.get(1) }
            .map { if (it == "null") null else JSONObject(it) }

    /** The FCM token "t1" cached, as after onNewToken: no test may fetch one. */
    fun cacheFcmToken() = app.getSharedPreferences("allomeca_push", 0).edit().putString("fcm_token", "t1").commit()

    /** APP_READY from the page, with the FCM token already cached. */
    fun MainActivity.ready() {
        cacheFcmToken()
        deliver("""{"type":"APP_READY"}""")
    }

    /** Answers the app's last runtime permission request as the system dialog does. */
    fun MainActivity.answerPermissions(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        if (granted) grant(*request.requestedPermissions)
        val results = request.requestedPermissions.map { checkSelfPermission(it) }.toIntArray()
        val dialog = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS).setPackage(packageManager.permissionControllerPackageName)
        shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle()
    }
}
