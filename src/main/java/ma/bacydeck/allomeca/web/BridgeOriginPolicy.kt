/*
 * Filters bridge messages. Only main-frame messages whose origin rule equals the configured base
 * URL's rule are accepted. Lists the message types treated as sensitive.
 */
package ma.bacydeck.allomeca.web

object BridgeOriginPolicy {
    fun isAccepted(sourceOrigin: String?, isMainFrame: Boolean, baseUrl: String): Boolean {
        if (!isMainFrame || sourceOrigin == null) return false
        // A base URL that yields no rule rejects every message.
        val configuredSource = NativeCapabilities.allowedOriginRule(baseUrl) ?: return false
        return NativeCapabilities.allowedOriginRule(sourceOrigin) == configuredSource
    }

    fun isSensitive(type: String): Boolean = type in setOf(
        "RECORD_AUDIO_START",
        "RECORD_AUDIO_STOP",
        "START_BACKGROUND_LOCATION",
        "STOP_BACKGROUND_LOCATION",
        "OPEN_EXTERNAL_URL",
    )
}
