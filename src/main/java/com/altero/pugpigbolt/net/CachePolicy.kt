/*
 * Answers, for each caching mode and a cached copy's staleness, whether the copy may be served and
 * whether it should be revalidated.
 */
package com.altero.pugpigbolt.net

enum class CachePolicy {
    IGNORE_CACHE,
    HTTP_STANDARD,
    HTTP_STANDARD_STALE_FALLBACK,
    STALE_WHILE_REVALIDATE;

    fun canServe(stale: Boolean) = when (this) {
        IGNORE_CACHE -> false
        HTTP_STANDARD -> !stale
        HTTP_STANDARD_STALE_FALLBACK -> !stale
        STALE_WHILE_REVALIDATE -> true
    }

    /**
     * Only HTTP_STANDARD_STALE_FALLBACK serves the cached copy after an error.
     */
    val canServeIfError get() = when(this) {
        HTTP_STANDARD_STALE_FALLBACK -> true
        else -> false
    }

    fun shouldRevalidate(stale: Boolean) = when(this) {
        IGNORE_CACHE -> false
        HTTP_STANDARD -> stale
        HTTP_STANDARD_STALE_FALLBACK -> stale
        STALE_WHILE_REVALIDATE -> stale
    }
}
