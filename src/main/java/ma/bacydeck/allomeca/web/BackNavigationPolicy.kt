/*
 * Chooses how back is handled: the web app gets it only when it is ready and on a trusted page,
 * otherwise native WebView history, otherwise system default.
 */
package ma.bacydeck.allomeca.web

object BackNavigationPolicy {

    fun decide(webAppReady: Boolean, currentUrl: String?, baseUrl: String, canGoBack: Boolean): Action = when {
        webAppReady && OutboundGuard.isTrustedPage(currentUrl, baseUrl) -> Action.EMIT_TO_WEB
        canGoBack -> Action.GO_BACK_NATIVE
        else -> Action.FALLBACK_SYSTEM
    }

    enum class Action { EMIT_TO_WEB, GO_BACK_NATIVE, FALLBACK_SYSTEM }
}
