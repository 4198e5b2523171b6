package ma.bacydeck.allomeca.location

import ma.bacydeck.allomeca.web.StartLocationPayload

/** At most one mission start, parked until permission or foreground allow it. */
class PendingStart {
    private var parked: StartLocationPayload? = null

    fun remember(payload: StartLocationPayload) {
        parked = payload
    }

    /** Returns the parked start and removes it. */
    fun take(): StartLocationPayload? = parked.also { parked = null }

    /** A null [missionId] clears any parked start; an id clears only that mission's. */
    fun clear(missionId: String?) {
        val current = parked ?: return
        if (LocationTrackingPolicy.shouldStopOnRequest(current.missionId, missionId)) parked = null
    }

    /** A direct start of [payload] makes whatever was parked stale. */
    @Suppress("UNUSED_PARAMETER")
    fun supersededBy(payload: StartLocationPayload) {
        parked = null
    }
}
