@file:JvmName("ResponseKt")

package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.IntegerUtils
import java.util.Date
import okhttp3.Response

/**
 * Private header recording the cache file's mtime, written by responseFromHTTPResponseFile.
 */
private const val lastModifiedXPugpigHeader = "X-Pugpig-Cache-LastModified"

val Response.lastModified: Date get() {
    // With no stored timestamp, the date falls back to the epoch.
    return headers.getDate(lastModifiedXPugpigHeader) ?: Date(0)
}

fun Response.setLastModified(date: Date): Response {
    return newBuilder()
            .headers(
                    headers.newBuilder().set(lastModifiedXPugpigHeader, date).build()
            ).build()
}

/**
 * Determines whether the response was stale at a given point in time
 *
 * @param time the point in time to evaluate whether the response is still fresh
 * @return true if the response would be considered stale, false if it is currently fresh
 */
fun Response.wasStaleAt(time: Date): Boolean {
    // A negative max-age (absent) counts as 0.
    val maxAge = cacheControl.maxAgeSeconds.let { if (it > 0) it else 0 }
    var responseAge = 0
    var nowDate: Date? = null

    // If Age is positive, it is used as the starting age. If lastModified is after time, the
    // difference is subtracted.
    headers["Age"]?.apply {
        val ageSeconds = IntegerUtils.parse(this, 0)
        if (ageSeconds > 0) {
            responseAge = ageSeconds
            timeIntervalSince(lastModified, time).apply {
                if (this < 0) responseAge -= toInt()
            }
        }
    }

    headers.getDate("Date")?.apply {
        nowDate = this
        // Age implied by Date: for example, Date 10:00 evaluated at 10:05 gives 300 s. The larger
        // of this and Age wins.
        val ageFromDateSeconds = -timeIntervalSince(this, time)
        if (ageFromDateSeconds > 0) {
            responseAge = Math.max(responseAge, ageFromDateSeconds.toInt())
        }
    }

    // With max-age 0 and both Date and Expires present, the lifetime is Expires minus Date. An age
    // of 0 always counts as stale.
    return (nowDate?.let {
        if (maxAge == 0) {
            val expires = headers.getDate("Expires")
            if (expires != null) {
                timeIntervalSince(expires, it).toInt()
            } else maxAge
        } else maxAge
    } ?: maxAge).let { responseAge == 0 || responseAge > it }
}
