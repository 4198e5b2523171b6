package ma.bacydeck.allomeca.location

import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe session generation: begin() assigns a new monotonic id and
 * invalidate() clears it, so holders of an older id can tell it is no longer current.
 */
class LocationSessionGuard {
    private val counter = AtomicLong(0)

    @Volatile
    private var current: Long? = null

    @Synchronized
    fun begin(): Long {
        val next = counter.incrementAndGet()
        current = next
        return next
    }

    @Synchronized
    fun invalidate() {
        current = null
    }

    fun isCurrent(generation: Long): Boolean {
        val current = this.current
        return current != null && current == generation
    }
}
