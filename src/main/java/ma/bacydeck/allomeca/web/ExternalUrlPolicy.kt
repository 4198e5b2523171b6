/*
 * Sorts URLs into three decisions: load inside the WebView, hand off to another app, or drop. Both
 * public checks share the same steps: trim the input, reject a null or blank value, and read a
 * lowercased scheme through extractScheme. shouldOverrideInWebView keeps web schemes in the
 * WebView, drops a few local schemes and sends every other scheme out. validateOpenExternalRequest
 * accepts only a fixed set of schemes, plus http(s) URLs that have a host. Each LaunchExternal
 * carries the trimmed URI and a package name from resolveFallbackPackage, which may be null.
 */
package ma.bacydeck.allomeca.web

import java.net.URI

object ExternalUrlPolicy {

    sealed class OverrideDecision {
        data object LoadInWebView : OverrideDecision()

        /**
         * rawUri is always the trimmed input, and fallbackMarketPackage is null when no package is
         * known for that URL.
         */
        data class LaunchExternal(
            val rawUri: String,
            val fallbackMarketPackage: String? = null
        ) : OverrideDecision()

        data object Ignore : OverrideDecision()
    }

    /**
     * A scheme must be a letter followed by letters, digits, '+', '.' or '-', so "tel" passes and
     * "1x" or "a b" fail.
     */
    private val SCHEME_REGEX = Regex("^[A-Za-z][A-Za-z0-9+.-]*$")

    fun shouldOverrideInWebView(url: String?): OverrideDecision {
        if (url == null) return OverrideDecision.Ignore

        val trimmed = url.trim()
        if (trimmed.isEmpty()) return OverrideDecision.Ignore

        // Text with no valid scheme, such as "/path" or "?q", is ignored rather than launched.
        val scheme = extractScheme(trimmed) ?: return OverrideDecision.Ignore

        // Any scheme not listed here, for example "intent" or "tel", falls to the else branch and
        // leaves the WebView.
        return when (scheme) {
            "http", "https", "about", "blob" -> OverrideDecision.LoadInWebView
            "javascript", "file", "content" -> OverrideDecision.Ignore
            else -> OverrideDecision.LaunchExternal(
                rawUri = trimmed,
                fallbackMarketPackage = resolveFallbackPackage(trimmed)
            )
        }
    }

    fun validateOpenExternalRequest(url: String?): OverrideDecision {
        if (url == null) return OverrideDecision.Ignore

        val trimmed = url.trim()
        if (trimmed.isEmpty()) return OverrideDecision.Ignore

        val scheme = extractScheme(trimmed) ?: return OverrideDecision.Ignore

        return when (scheme) {
            "tel", "geo", "mailto", "waze" -> OverrideDecision.LaunchExternal(
                rawUri = trimmed,
                fallbackMarketPackage = resolveFallbackPackage(trimmed)
            )
            "tomtomgo" -> OverrideDecision.LaunchExternal(
                rawUri = trimmed,
                fallbackMarketPackage = resolveFallbackPackage(trimmed)
            )
            "http", "https" -> {
                val host = runCatching { URI(trimmed).host }.getOrNull()
                if (host.isNullOrBlank()) OverrideDecision.Ignore
                else OverrideDecision.LaunchExternal(
                    rawUri = trimmed,
                    fallbackMarketPackage = resolveFallbackPackage(trimmed)
                )
            }
            else -> OverrideDecision.Ignore
        }
    }

    fun resolveFallbackPackage(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null

        val scheme = extractScheme(trimmed) ?: return null

        if (scheme == "intent") {
            val marker = "#Intent;"
            val idx = trimmed.indexOf(marker)
            if (idx != -1) {
                val extras = trimmed.substring(idx + marker.length)
                extras.split(';').forEach { pair ->
                    if (pair.startsWith("package=")) {
                        val pkg = pair.substring("package=".length).trim()
                        if (pkg.isNotEmpty()) return pkg
                    }
                }
            }
            return null
        }

        return when (scheme) {
            "tomtomgo" -> "com.tomtom.gplay.navapp"
            "waze" -> "com.waze"
            "http", "https" -> {
                val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return null
                val host = parsed.host?.lowercase() ?: return null
                val path = parsed.path
                when {
                    // The suffix check accepts subdomains such as "m.waze.com" but rejects
                    // "notwaze.com", because the dot is part of the suffix.
                    host == "waze.com" || host.endsWith(".waze.com") -> "com.waze"
                    host == "maps.google.com" || host == "maps.app.goo.gl" -> "com.google.android.apps.maps"
                    (host == "google.com" || host == "www.google.com") &&
                        path != null && path.startsWith("/maps") -> "com.google.android.apps.maps"
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun extractScheme(url: String): String? {
        val idx = url.indexOf(':')
        // A negative index means there is no colon, and zero means a leading colon; both cases
        // yield no scheme.
        if (idx <= 0) return null
        val candidate = url.substring(0, idx)
        if (!SCHEME_REGEX.matches(candidate)) return null
        // Lowercasing makes "HTTPS:" and "Tel:" match the lowercase branches in the callers.
        return candidate.lowercase()
    }
}
