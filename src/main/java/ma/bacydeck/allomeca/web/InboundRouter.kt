/*
 * Turns a bridge message type into exactly one call on BridgeDispatcher.Handlers, pulling only the
 * payload fields that the call needs. Unknown types are silently ignored.
 */
package ma.bacydeck.allomeca.web

import org.json.JSONObject

object InboundRouter {

    @Suppress("CyclomaticComplexMethod")
    fun route(type: String, payload: JSONObject?, handlers: BridgeDispatcher.Handlers) {
        when (type) {
            "START_BACKGROUND_LOCATION" ->
                StartLocationPayload.fromJson(payload)?.let { handlers.onStartBackgroundLocation(it) }
            "STOP_BACKGROUND_LOCATION" ->
                handlers.onStopBackgroundLocation(extractMissionId(payload))
            "APP_FOREGROUND" -> handlers.onAppForeground()
            "APP_BACKGROUND" -> handlers.onAppBackground()
            "APP_READY" -> handlers.onAppReady()
            "RECORD_AUDIO_START" -> handlers.onRecordAudioStart()
            "RECORD_AUDIO_STOP" -> handlers.onRecordAudioStop()
            "START_GOOGLE_SIGN_IN" -> handlers.onStartGoogleSignIn()
            "EXIT_APP" -> handlers.onExitApp()
            "REQUEST_FCM_TOKEN" -> handlers.onRequestFcmToken()
            "OPEN_EXTERNAL_URL" -> {
                // The safe cast turns a missing or non-string url into null, so a numeric url is
                // skipped. The URL is not checked here.
                val url = payload?.opt("url") as? String
                if (!url.isNullOrBlank()) handlers.onOpenExternalUrl(url)
            }
            else -> Unit
        }
    }

    /**
     * Returns the trimmed id, or null when it is absent, not a string, or only whitespace: "  m1 "
     * becomes "m1".
     */
    private fun extractMissionId(payload: JSONObject?): String? {
        val raw = payload?.opt("missionId") as? String ?: return null
        val trimmed = raw.trim()
        return trimmed.ifEmpty { null }
    }
}
