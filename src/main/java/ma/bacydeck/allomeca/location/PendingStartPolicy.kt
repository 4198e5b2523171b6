package ma.bacydeck.allomeca.location

/** What becomes of a mission start that [LocationStartPolicy] did not let through at once. */
object PendingStartPolicy {

    enum class Action { START, KEEP, DROP }

    fun actionFor(decision: LocationStartPolicy.Decision): Action = when (decision) {
        LocationStartPolicy.Decision.START -> Action.START
        // Replayed on resume or on the permission grant.
        LocationStartPolicy.Decision.REJECT_NOT_FOREGROUND,
        LocationStartPolicy.Decision.REJECT_NO_PERMISSION -> Action.KEEP
        // An untrusted endpoint never becomes trusted later.
        LocationStartPolicy.Decision.REJECT_UNTRUSTED_ENDPOINT -> Action.DROP
    }
}
