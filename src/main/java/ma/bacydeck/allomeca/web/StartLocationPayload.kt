package ma.bacydeck.allomeca.web

import org.json.JSONObject

/**
 * Paramètres de suivi de localisation d'une mission.
 *
 * Tous les garde-fous (défauts, bornes) vivent ici.
 */
data class StartLocationPayload(
    /** ID mission. */
    val missionId: String,
    /** URL absolue http(s). */
    val endpoint: String,
    val csrfToken: String?,
    val minIntervalMs: Long,
    val minDistanceM: Float,
    val heartbeatMs: Long,
) {
    companion object {
        const val DEFAULT_MIN_INTERVAL_MS = 10_000L       // 10 s
        const val DEFAULT_MIN_DISTANCE_M = 25f             // 25 m de déplacement
        const val DEFAULT_HEARTBEAT_MS = 30_000L           // 30 s

        private const val MIN_INTERVAL_FLOOR_MS = 1_000L   // jamais moins d'1 s
        const val MAX_MIN_INTERVAL_MS = 60_000L
        const val MAX_MIN_DISTANCE_M = 1_000f
        private const val MIN_DISTANCE_FLOOR_M = 0f
        private const val MIN_HEARTBEAT_FLOOR_MS = 1_000L
        const val MAX_HEARTBEAT_MS = 300_000L      // borne supérieure du heartbeat

        /**
         * Valide le payload brut. Retourne `null` si `missionId` ou un `endpoint`
         * exploitable (URL http(s) absolue) manque. Clampe les curseurs de cadence.
         */
        fun fromJson(json: JSONObject?): StartLocationPayload? {
            if (json == null) return null
            // A numeric missionId is rejected, not converted; surrounding whitespace is trimmed
            // first.
            val missionId = (json.opt("missionId") as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            // Une URL http(s) absolue exploitable est requise.
            val endpoint = (json.opt("endpoint") as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            // Only the scheme prefix is checked, ignoring case; the rest of the URL is not parsed.
            if (
                !endpoint.startsWith("http://", ignoreCase = true) &&
                !endpoint.startsWith("https://", ignoreCase = true)
            ) {
                return null
            }
            // A blank or non-string token becomes null; it never rejects the payload.
            val csrfToken = (json.opt("csrfToken") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            // A value that is not a JSON number (e.g. the string "5000") falls back to the default
            // rather than being parsed. Fractions are truncated, then clamped: 500 becomes 1000,
            // 90000 becomes 60000.
            val minIntervalMs = (json.opt("minIntervalMs") as? Number)?.toLong()
                ?.coerceIn(MIN_INTERVAL_FLOOR_MS, MAX_MIN_INTERVAL_MS)
                ?: DEFAULT_MIN_INTERVAL_MS
            // A negative distance clamps to 0.
            val minDistanceM = (json.opt("minDistanceM") as? Number)?.toFloat()
                ?.coerceIn(MIN_DISTANCE_FLOOR_M, MAX_MIN_DISTANCE_M)
                ?: DEFAULT_MIN_DISTANCE_M
            val heartbeatMs = (json.opt("heartbeatMs") as? Number)?.toLong()
                ?.coerceIn(MIN_HEARTBEAT_FLOOR_MS, MAX_HEARTBEAT_MS)
                ?: DEFAULT_HEARTBEAT_MS
            return StartLocationPayload(missionId, endpoint, csrfToken, minIntervalMs, minDistanceM, heartbeatMs)
        }
    }
}
