/*
 * Runs a Google sign-in through the Android Credential Manager and hands the resulting Google ID
 * token, or an error message, to caller-supplied callbacks. signIn builds a Google ID option bound
 * to the server client id and wraps it in a credential request. It then launches a coroutine in
 * the caller's scope that fetches the credential on the IO dispatcher. Only a custom credential of
 * the Google ID token type yields a token, and every other outcome except cancellation ends in
 * onError.
 */
package ma.bacydeck.allomeca.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages Google Sign-In using Credential Manager.
 * Returns the Google ID token through the success callback.
 */
class GoogleSignInManager(
    private val context: Context,
    private val webClientId: String  // OAuth 2.0 Web Client ID (server-side)
) {
    /**
     * Created once per manager from the same context that is later passed to getCredential.
     */
    private val credentialManager = CredentialManager.create(context)

    fun signIn(
        scope: CoroutineScope,
        onSuccess: (idToken: String) -> Unit,
        onError: (message: String) -> Unit
    ) {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)   // Show all Google accounts
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        scope.launch {
            try {
                // The callbacks below run back on the scope's own dispatcher once withContext
                // returns, not on the IO thread.
                val result = withContext(Dispatchers.IO) {
                    credentialManager.getCredential(context, request)
                }
                val credential = result.credential
                // The type check guards createFrom, which expects the data bundle of a Google ID
                // token credential.
                if (
                    credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    onSuccess(googleCredential.idToken)
                } else {
                    onError("Type d'identifiant Google inattendu")
                }
            } catch (e: GetCredentialException) {
                // A dismissed picker or a provider failure arrives as GetCredentialException, and
                // a null message falls back to the cancellation text.
                onError(e.message ?: "Connexion Google annulee")
            } catch (e: CancellationException) {
                // The caller's scope is gone (e.g. the screen closed): nobody is left to tell.
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "Erreur de connexion Google")
            }
        }
    }
}
