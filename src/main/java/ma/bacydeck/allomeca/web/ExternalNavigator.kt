/*
 * Opens URLs outside the WebView based on ExternalUrlPolicy decisions. openExternal serves
 * explicit requests from the web app. handleWebViewNavigation serves link clicks inside the
 * WebView. Both feed into launch, which builds an intent and starts it. When no app handles it,
 * launch opens the Play Store page of the decision's fallback package, if one is named.
 */
package ma.bacydeck.allomeca.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

class ExternalNavigator(private val context: Context) {

    companion object {
        private const val TAG = "ExternalNavigator"
    }

    fun openExternal(url: String): Boolean {
        // Any decision other than LaunchExternal is refused with false.
        return when (val decision = ExternalUrlPolicy.validateOpenExternalRequest(url)) {
            is ExternalUrlPolicy.OverrideDecision.LaunchExternal -> launch(decision)
            else -> false
        }
    }

    fun handleWebViewNavigation(url: String?): Boolean {
        return when (val decision = ExternalUrlPolicy.shouldOverrideInWebView(url)) {
            is ExternalUrlPolicy.OverrideDecision.LoadInWebView -> false
            is ExternalUrlPolicy.OverrideDecision.Ignore -> true
            is ExternalUrlPolicy.OverrideDecision.LaunchExternal -> {
                launch(decision)
                // True regardless of launch's outcome, so the WebView never loads this URL itself.
                true
            }
        }
    }

    private fun launch(decision: ExternalUrlPolicy.OverrideDecision.LaunchExternal): Boolean {
        val raw = decision.rawUri
        val intent = try {
            if (raw.startsWith("intent:", ignoreCase = true)) {
                Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).apply {
                    // Clearing component and selector leaves resolution to the intent's action and
                    // data, and BROWSABLE limits it to activities that accept links from a
                    // browser.
                    component = null
                    selector = null
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // NEW_TASK is required when starting an activity from a non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(raw)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not the URI.
            Log.w(TAG, "Failed to parse URI: ${e.javaClass.simpleName}")
            return false
        }
        try {
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
            // Fall through to the store fallback package if one was declared.
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start external activity: ${e.javaClass.simpleName}")
            return false
        }
        // With no fallback package declared, an unhandled intent returns false.
        val pkg = decision.fallbackMarketPackage ?: return false
        return try {
            val marketIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$pkg")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(marketIntent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (e: Exception) {
            Log.w(TAG, "Failed to launch store fallback: ${e.javaClass.simpleName}")
            false
        }
    }
}
