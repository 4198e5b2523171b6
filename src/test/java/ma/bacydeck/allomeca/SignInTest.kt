/*
 * Runs Google sign-in through the activity with the framework credential service switched off, so
 * the request reaches the credential provider class on the test classpath. signIn delivers
 * START_GOOGLE_SIGN_IN, then polls up to 100 times, sleeping 20 ms and idling each time, until the
 * wanted event appears.
 */
package ma.bacydeck.allomeca

import android.content.ComponentName
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import ma.bacydeck.allomeca.auth.GoogleSignInManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class SignInTest : AppTest() {
    @Before
    fun deviceWithoutFrameworkCredentialService() = ShadowServiceManager.setServiceAvailability("credential", false)

    /** Sign-in resumes on the main looper after Dispatchers.IO. */
    private fun signIn(type: String): JSONObject {
        val activity = start().get()
        activity.deliver("""{"type":"START_GOOGLE_SIGN_IN"}""")
        repeat(100) { if (activity.emitted(type).isEmpty()) { Thread.sleep(20); idle() } }
        return activity.emitted(type).single()!!
    }

    @Test
    fun signInHandsTheIdTokenToThePage() {
        val claims = signIn("GOOGLE_SIGN_IN_SUCCESS").getString("idToken").split('.')[1]
        // The token's middle part is base64url JSON whose aud claim must equal the app's web
        // client id.
        val audience = JSONObject(String(Base64.decode(claims, Base64.URL_SAFE))).getString("aud")
        assertEquals(app.getString(R.string.default_web_client_id), audience)
    }

    @Test
    fun noCredentialProviderIsReported() {
        // Removing the provider's metadata service leaves no provider, and the resulting error
        // message is passed through to the page.
        shadowOf(app.packageManager).removeService(
            ComponentName(app, "androidx.credentials.playservices.CredentialProviderMetadataHolder")
        )
        val message = signIn("GOOGLE_SIGN_IN_ERROR").getString("message")
        assertEquals(true, message.startsWith("getCredentialAsync no provider dependencies found"))
    }

    @Test
    fun aScopeCancelledMidRequestReportsNothing() {
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        val outcomes = mutableListOf<String>()
        GoogleSignInManager(app, "web-client").signIn(scope, { outcomes += it }, { outcomes += it })
        // Cancelling right after the call must suppress both callbacks, even after about a second
        // of idling.
        scope.cancel()
        repeat(50) { Thread.sleep(20); idle() }
        assertEquals(emptyList<String>(), outcomes)
    }
}
