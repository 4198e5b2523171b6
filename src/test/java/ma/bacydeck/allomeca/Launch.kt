package ma.bacydeck.allomeca

import android.content.Intent
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import ma.bacydeck.allomeca.push.AlloMecaFirebaseService
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowServiceManager

/**
 * Starts the app as Android would, with Robolectric as its host, and plays a page against it:
 * `mvn -q test -Dtest=Launch [-Dpage=FILE] [-Dgrant=ACCESS_FINE_LOCATION,...] [-Dnavigate=/missions/42]`.
 * Each line of FILE is one envelope the page hands to window.nativeBridge.sendMessage. Prints every
 * script the app runs in the page, every activity and service it starts and each permission it asks,
 * which the user answers by granting only what -Dgrant names.
 */
class Launch : AppTest() {
    private var lastAsked: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        // The host's part: Android creates manifest providers at process start, and this device
        // has no framework credential service.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ma.bacydeck.allomeca.firebaseinitprovider")
        ShadowServiceManager.setServiceAvailability("credential", false)
        System.getProperty("grant")?.split(',')?.filter { it.isNotBlank() }
            ?.forEach { grant("android.permission.${it.trim()}") }
        // The push host hands the app its token on first start.
        Robolectric.buildService(AlloMecaFirebaseService::class.java).create().get().onNewToken("launch-fcm-token")

        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("navigate")?.let { intent.putExtra(MainActivity.EXTRA_NAVIGATE_URL, it) }
        // Built here, not by start(): report() gives the user's answer to the notification prompt.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        activity.loadPage("https://app.example")
        var shown = report(activity, 0)
        System.getProperty("page")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach { line ->
            println("page> $line")
            activity.deliver(line)
            shown = report(activity, shown)
        }
        // Background work (sign-in, HTTP) resumes on the main looper.
        repeat(20) {
            Thread.sleep(100)
            idle()
            shown = report(activity, shown)
        }
    }

    private fun report(activity: MainActivity, shown: Int): Int {
        val printed = activity.scripts.size
        activity.scripts.drop(shown).forEach { println("script: $it") }
        startedActivities().forEach { println("activity: ${it.toUri(0)}") }
        generateSequence { shadowOf(app).nextStartedService }.toList().asReversed().forEach { println("service: ${it.toUri(0)}") }
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it !== lastAsked }
            ?: return printed
        // The user's answer: what -Dgrant named is granted, the rest is denied.
        lastAsked = asked
        println("asks: ${asked.requestedPermissions.joinToString()}")
        activity.answerPermissions(false)
        return report(activity, printed)
    }
}
