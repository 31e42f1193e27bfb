package com.altero.pugpigbolt.net

import java.util.Date

/**
 * How long a download waits for the network before it falls back to a stale cached copy, when its
 * cache policy allows one. [distantFuture] never falls back.
 */
data class Timeout(val seconds: Long) {
    companion object {
        /**
         * JvmField lets Java read Timeout.distantFuture as a static field.
         */
        @JvmField
        val distantFuture = Timeout(Long.MAX_VALUE)
    }
}

/**
 * Seconds from [since] to [date]: negative when [date] is the earlier one, e.g. 10:00 since 10:05
 * gives -300.
 */
fun timeIntervalSince(date: Date, since: Date): Double = (date.time - since.time) / 1000.0
