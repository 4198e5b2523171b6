/*
 * Decides whether a location start request may proceed, checking endpoint trust, then foreground
 * state, then permission, and returning START only when all three pass.
 */
package ma.bacydeck.allomeca.location

import ma.bacydeck.allomeca.web.StartLocationPayload

object LocationStartPolicy {
    enum class Decision {
        START,
        REJECT_UNTRUSTED_ENDPOINT,
        REJECT_NOT_FOREGROUND,
        REJECT_NO_PERMISSION,
    }

    fun decide(
        payload: StartLocationPayload,
        trustedBaseUrl: String,
        isAppInForeground: Boolean,
        hasLocationPermission: Boolean,
    ): Decision {
        // Because this check comes first, an untrusted endpoint is reported even when the app is
        // also backgrounded or lacks permission.
        if (!LocationTrackingPolicy.isEndpointTrusted(payload.endpoint, trustedBaseUrl)) {
            return Decision.REJECT_UNTRUSTED_ENDPOINT
        }
        if (!isAppInForeground) return Decision.REJECT_NOT_FOREGROUND
        if (!hasLocationPermission) return Decision.REJECT_NO_PERMISSION
        return Decision.START
    }
}
