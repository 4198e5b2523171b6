package ma.bacydeck.allomeca.web

import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Dispatche les messages inbound (web → natif) vers les handlers,
 * et émet les messages outbound (natif → web) via
 * `evaluateJavascript`.
 */
class BridgeDispatcher(
    private val webView: WebView,
    private val handlers: Handlers,
    private val baseUrl: String
) {
    /**
     * Handlers pour les messages inbound web → natif.
     */
    interface Handlers {
        fun onExitApp()
        fun onStartGoogleSignIn()
        fun onRequestFcmToken()
        fun onStartBackgroundLocation(payload: StartLocationPayload)
        fun onStopBackgroundLocation(missionId: String?)
        fun onRecordAudioStart()
        fun onRecordAudioStop()
        fun onOpenExternalUrl(url: String?)
        fun onAppReady()
        fun onAppForeground()
        fun onAppBackground()
    }

    fun handleInbound(type: String, payload: JSONObject?) {
        InboundRouter.route(type, payload, handlers)
    }

    /**
     * Émet un message natif → web via `window.onNativeMessage(type, payload)`.
     * @param payload JSONObject déjà construit, sera sérialisé via `toString()`.
     */
    fun emitToWeb(type: String, payload: JSONObject? = null) {
        // quote() yields an escaped JS string literal, so the type cannot break out of the script.
        val typeJson = JSONObject.quote(type)
        val payloadJson = payload?.toString() ?: "null"
        // The call does nothing until the page defines window.onNativeMessage.
        val js = "if (window.onNativeMessage) { window.onNativeMessage($typeJson, $payloadJson); }"
        runOnTrustedWeb(js, type)
    }

    fun installCapabilities(baseUrl: String) {
        // Nothing is installed if baseUrl yields no origin rule, or if the WebView lacks
        // document-start script support.
        val rule = NativeCapabilities.allowedOriginRule(baseUrl) ?: return
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT
            )
        ) {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                NativeCapabilities.documentStartScript(),
                setOf(rule)
            )
        }
    }

    /**
     * Injecte `window.deviceType = 'android'` au chargement de page.
     */
    fun injectDeviceType() {
        // This runs on every page, with no origin check.
        runOnWeb("window.deviceType = 'android';")
    }

    fun injectFcmToken(token: String) {
        // The token must not be exposed to a page outside the configured
        // trusted origin.
        val js = "window.__fcmToken = ${JSONObject.quote(token)};"
        runOnTrustedWeb(js, "FCM_TOKEN")
    }

    private fun runOnTrustedWeb(js: String, label: String) {
        // The page is checked when the posted block runs, not when it is queued, so a navigation
        // in between is caught.
        webView.post {
            val currentPage = webView.url
            if (!OutboundGuard.isTrustedPage(currentPage, baseUrl)) {
                // An empty page or about:blank is logged as not ready at debug level. Any other
                // untrusted page is logged as a warning.
                if (currentPage.isNullOrBlank() || currentPage == "about:blank") {
                    Log.d(TAG, "Outbound message $label dropped: destination page not ready")
                } else {
                    Log.w(TAG, "Outbound message $label dropped: destination page is not trusted")
                }
                return@post
            }
            // If guardedScript returns null, the message is dropped.
            val guarded = OutboundGuard.guardedScript(js, baseUrl) ?: return@post
            webView.evaluateJavascript(guarded, null)
        }
    }

    private fun runOnWeb(js: String) {
        webView.post { webView.evaluateJavascript(js, null) }
    }

    companion object {
        private const val TAG = "BridgeDispatcher"
    }
}
