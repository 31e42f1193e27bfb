/*
 * The success variant holds the feed list; toString reports only its count.
 */
package com.altero.pugpigbolt.domain

data class FeedSuccess(val feeds: List<FeedReference>) : FeedResult() {
    override fun toString(): String {
        return "Success(${feeds.size} feeds)"
    }
}
