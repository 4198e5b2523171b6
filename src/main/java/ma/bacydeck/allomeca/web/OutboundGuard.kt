/*
 * Compares normalized origins before trusting a page, and wraps outgoing script so that it runs
 * only on the base origin.
 */
package ma.bacydeck.allomeca.web

import org.json.JSONObject

object OutboundGuard {

    fun isTrustedPage(currentUrl: String?, baseUrl: String): Boolean {
        // A null or unparseable URL on either side means the page is not trusted.
        val current = currentUrl?.let { NativeCapabilities.allowedOriginRule(it) } ?: return false
        val base = NativeCapabilities.allowedOriginRule(baseUrl) ?: return false
        return current == base
    }

    fun guardedScript(js: String, baseUrl: String): String? {
        val base = NativeCapabilities.allowedOriginRule(baseUrl) ?: return null
        // quote produces a JSON string literal, which is also valid JavaScript, so the origin is
        // embedded as data rather than as code.
        val quotedBase = JSONObject.quote(base)
        return "(function(){if(window.location.origin!==$quotedBase){return;}$js})();"
    }
}
