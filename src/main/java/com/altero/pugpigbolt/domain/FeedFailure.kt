/*
 * Failing variant of FeedResult that carries an error string; the nested constants are fully
 * qualified keys for known error kinds.
 */
package com.altero.pugpigbolt.domain

data class FeedFailure(val error: String) : FeedResult() {
    override fun toString(): String {
        return "Failure($error)"
    }
    internal object Error {
        const val LOADING = "com.altero.pugpigbolt.domain.FeedResult.LOADING"
        const val NO_TIMELINES = "com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES"
        const val NO_AUTHORISED_TIMELINES =
            "com.altero.pugpigbolt.domain.FeedResult.NO_AUTHORISED_TIMELINES"
    }

}
