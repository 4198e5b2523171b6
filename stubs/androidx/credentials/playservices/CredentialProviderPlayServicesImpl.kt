// STAND-IN: a plain replacement for the Google Play services credential provider
// (androidx.credentials:credentials-play-services-auth), whose Google sign-in can't be had here.
// It answers a Google ID token request for one stand-in account, with an unsigned token made
// from the request; it signs nobody in with Google.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /**
     * Always true here, unlike the library, which checks that Google Play services is usable.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google ID option in the request")) }
            return
        }
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", ACCOUNT_ID)
            .put("email", ACCOUNT_EMAIL)
        option.nonce?.let { claims.put("nonce", it) }
        // Unlike the library, which gets a Google-signed token from Play services, this stub
        // builds an alg none token from the request's client ID and nonce, and it ignores
        // cancellation.
        val idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims)
            .joinToString(".", postfix = ".") { encode(it.toString()) }
        val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT_EMAIL).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    /**
     * Throws here, while the library can create passwords and passkeys.
     */
    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ): Unit = throw UnsupportedOperationException("not part of the stand-in")

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ): Unit = throw UnsupportedOperationException("not part of the stand-in")

    private fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        const val ACCOUNT_ID = "100000000000000000000"
        const val ACCOUNT_EMAIL = "stand-in.account@example.com"
    }
}
