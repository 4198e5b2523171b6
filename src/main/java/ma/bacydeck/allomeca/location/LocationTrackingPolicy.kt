package ma.bacydeck.allomeca.location

import java.net.URI
import java.util.Locale
import ma.bacydeck.allomeca.web.StartLocationPayload
import org.json.JSONObject

object LocationTrackingPolicy {

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms.
     */
    const val MAX_SESSION_DURATION_MS: Long = 4 * 60 * 60 * 1000L

    enum class HttpAction { OK, STOP_SERVICE, RETRY_NEXT_TICK }

    /**
     * Returns [HttpAction.STOP_SERVICE] for 401/403/404, [HttpAction.OK] for 2xx,
     * and [HttpAction.RETRY_NEXT_TICK] for everything else (5xx, 429, unknown).
     */
    fun classifyHttpStatus(status: Int): HttpAction = when {
        status in 200..299 -> HttpAction.OK
        // 429 and 5xx fall through to a retry, and only these three codes end the service.
        status == 401 || status == 403 || status == 404 -> HttpAction.STOP_SERVICE
        else -> HttpAction.RETRY_NEXT_TICK
    }

    /**
     * Extracts the canonical origin (scheme://host[:port]) from [url].
     * Returns null if the URL is malformed, blank, or not http/https.
     * Default port for http is 80, for https is 443; default ports are omitted.
     */
    fun extractOrigin(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (url.any { it.isWhitespace() || it == '\\' }) return null
        return try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "http" && scheme != "https") return null
            // URI leaves host null when the authority isn't a server name, so such URLs yield
            // null.
            val host = uri.host?.lowercase(Locale.ROOT)?.ifEmpty { null } ?: return null
            val defaultPort = if (scheme == "http") 80 else 443
            val port = uri.port
            val portPart = if (port == -1 || port == defaultPort) "" else ":$port"
            "$scheme://$host$portPart"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns true only if [endpoint] targets the exact [trustedBaseUrl] origin with /api/location.
     * No path traversal, no userinfo, no cross-origin, no subdomain, no scheme change.
     */
    fun isEndpointTrusted(endpoint: String?, trustedBaseUrl: String?): Boolean {
        if (endpoint.isNullOrBlank() || trustedBaseUrl.isNullOrBlank()) return false
        if (endpoint.any { it.isWhitespace() || it == '\\' }) return false
        if (trustedBaseUrl.any { it.isWhitespace() || it == '\\' }) return false
        return try {
            val ep = URI(endpoint)
            val base = URI(trustedBaseUrl)
            // No userinfo
            if (ep.rawUserInfo != null || base.rawUserInfo != null) return false
            // No query or fragment on endpoint
            if (ep.rawQuery != null || ep.rawFragment != null) return false
            // Path must be exactly /api/location — reject traversal
            if (ep.path != "/api/location" || ep.rawPath != "/api/location") return false
            // Base must have no path, query, or fragment (origin only)
            if (base.rawQuery != null || base.rawFragment != null) return false
            if (base.path != null && base.path.isNotEmpty() && base.path != "/") return false
            // Scheme match
            val epScheme = ep.scheme?.lowercase(Locale.ROOT) ?: return false
            val baseScheme = base.scheme?.lowercase(Locale.ROOT) ?: return false
            if (epScheme != "http" && epScheme != "https") return false
            if (epScheme != baseScheme) return false
            // Host match — exact, no subdomain
            val epHost = ep.host?.lowercase(Locale.ROOT) ?: return false
            val baseHost = base.host?.lowercase(Locale.ROOT) ?: return false
            if (epHost.isEmpty() || baseHost.isEmpty()) return false
            if (epHost != baseHost) return false
            // Port match
            val epDefaultPort = if (epScheme == "http") 80 else 443
            val baseDefaultPort = if (baseScheme == "http") 80 else 443
            val resolvedEpPort = if (ep.port != -1) ep.port else epDefaultPort
            val resolvedBasePort = if (base.port != -1) base.port else baseDefaultPort
            resolvedEpPort == resolvedBasePort
        } catch (_: Exception) {
            // Any parse failure counts as untrusted.
            false
        }
    }

    /**
     * Parses [cookieHeader] and returns the value for [cookieName], or null if absent/blank.
     * Cookie header format: "name1=value1; name2=value2; ..."
     */
    fun parseCookieValue(cookieHeader: String?, cookieName: String): String? {
        if (cookieHeader.isNullOrBlank()) return null
        return cookieHeader
            .split(';')
            .asSequence()
            .map { it.trim() }
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                // A part with no '=' or with an empty name is skipped. The first matching name
                // wins, and an empty value gives null rather than a later duplicate.
                if (eq <= 0) null
                else part.substring(0, eq).trim() to part.substring(eq + 1).trim()
            }
            .firstOrNull { (k, _) -> k == cookieName }
            ?.second
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Resolves the CSRF token, preferring the `csrf_token` cookie over a payload [payloadCsrfToken].
     * Returns null when both are absent or blank.
     */
    fun resolveCsrfToken(cookieHeader: String?, payloadCsrfToken: String?): String? {
        val cookieToken = parseCookieValue(cookieHeader, "csrf_token")
        // A blank cookie value falls back to the payload token. A non-blank cookie always wins,
        // even if the payload differs.
        if (!cookieToken.isNullOrBlank()) return cookieToken
        return payloadCsrfToken?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Builds the JSON body for a `/api/location` POST.
     * Returns null if [missionId] is blank or any value is not finite.
     */
    fun buildLocationJsonBody(
        missionId: String?,
        lat: Double,
        lng: Double,
        accuracy: Float?,
    ): String? {
        val id = missionId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // NaN fails isFinite. The bounds are inclusive, so exactly 90 or -180 passes.
        if (!lat.isFinite() || lat < -90 || lat > 90) return null
        if (!lng.isFinite() || lng < -180 || lng > 180) return null
        // org.json rejects NaN and infinite numbers, which is why the values are checked first.
        val json = JSONObject().apply {
            put("missionId", id)
            put("lat", lat)
            put("lng", lng)
            // The key is always written. A missing or non-finite accuracy is sent as JSON null.
            if (accuracy != null && accuracy.isFinite()) {
                put("accuracy", accuracy.toDouble())
            } else {
                put("accuracy", JSONObject.NULL)
            }
        }
        return json.toString()
    }

    /**
     * Returns true when the incoming request is identical to what is already running.
     */
    fun isSameTracking(current: StartLocationPayload?, requested: StartLocationPayload): Boolean {
        if (current == null) return false
        return current.missionId == requested.missionId &&
            current.endpoint == requested.endpoint &&
            current.minIntervalMs == requested.minIntervalMs &&
            current.minDistanceM == requested.minDistanceM &&
            current.heartbeatMs == requested.heartbeatMs
    }

    /**
     * A request with a non-null missionId and a different active missionId must NOT stop
     * the running session. A null requestMissionId or activeMissionId always stops.
     */
    fun shouldStopOnRequest(activeMissionId: String?, requestMissionId: String?): Boolean {
        // A null on either side stops, so only two different non-null ids keep the session
        // running.
        if (requestMissionId == null) return true
        if (activeMissionId == null) return true
        return activeMissionId == requestMissionId
    }

    /**
     * Returns true when the session has been running for at least [MAX_SESSION_DURATION_MS].
     */
    fun isSessionExpired(startedAtMs: Long, nowMs: Long): Boolean {
        // Expiry happens at 14,400,000 ms (4 h). A clock that goes back before startedAtMs gives a
        // negative span, which never expires.
        return (nowMs - startedAtMs) >= MAX_SESSION_DURATION_MS
    }

    /**
     * GPS HTTP POST is only authorised when the app is backgrounded AND a mission is active.
     */
    fun shouldSendLocation(isInForeground: Boolean, hasActiveMission: Boolean): Boolean {
        return !isInForeground && hasActiveMission
    }
}
