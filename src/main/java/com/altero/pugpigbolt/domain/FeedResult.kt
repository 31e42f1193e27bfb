/*
 * Represents a feed lookup as either a list of feed references or a failure message, with filters
 * that chain through map. Every filter leaves a failure unchanged. fold applies the configured
 * timeline-set selection before handing feeds to its success callback. Authorisation filtering
 * turns an empty result into a failure.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App

sealed class FeedResult {
    // Reason codes of FeedFailure, as Java constants
    companion object {
        const val LOADING = FeedFailure.Error.LOADING
        const val NO_TIMELINES = FeedFailure.Error.NO_TIMELINES
        const val NO_AUTHORISED_TIMELINES = FeedFailure.Error.NO_AUTHORISED_TIMELINES
    }

    // Transformations
    @JvmSuppressWildcards
    fun <T> fold(
        onSuccess: (List<FeedReference>) -> T,
        onFailure: (String) -> T
    ): T {
        // The selection is read from App config on every call. For example, feeds A (set x), B (no
        // sets) and C (set y) with selection {x} give [A, B].
        return when (this) {
            is FeedSuccess -> {
                // timeline sets selected across all configured groups
                val selected = HashSet<String>()
                for ((_, timelineSet) in App.getConfig().timelineSets) {
                    selected.addAll(timelineSet.selected)
                }
                if (selected.isNotEmpty()) {
                    // feeds without timeline sets are always kept
                    onSuccess(feeds.filter { feed ->
                        feed.timelineSets.isEmpty() || feed.timelineSets.any { it in selected }
                    })
                } else {
                    // When no set is selected anywhere, every feed passes through unfiltered.
                    onSuccess(feeds)
                }
            }
            is FeedFailure -> onFailure(error)
        }
    }

    /**
     * transform runs only for a success, so a chain of filters never builds on a failure.
     */
    fun map(transform: (List<FeedReference>) -> List<FeedReference>): FeedResult {
        return when (this) {
            is FeedSuccess -> FeedSuccess(transform(feeds))
            is FeedFailure -> this
        }
    }

    // FeedResult filtering
    fun filteredByAuthorisedFeeds(): FeedResult {
        if (this is FeedFailure) return this
        val filteredTimelines = map { feeds -> feeds.filter { it.isVisibleForAuthorisationState() } }
        // Emptiness is tested through fold, so the timeline-set selection counts here. If the
        // authorised feeds match no selected set, the result is a failure. The success that is
        // returned still holds feeds not filtered by sets.
        return if (filteredTimelines.fold({ it.isNotEmpty() }, { false })) {
            filteredTimelines
        } else {
            FeedFailure("com.altero.pugpigbolt.domain.FeedResult.NO_AUTHORISED_TIMELINES")
        }
    }

    fun filteredById(id: String) = map { feeds -> feeds.filter { it.identifier == id } }

    private fun filteredByGroup(group: String) = map { feeds -> feeds.filter {
        group in it.timelineGroups
    } }

    fun filteredByAuthorisedFeedsForGroup(group: String) =
        filteredByAuthorisedFeeds().filteredByGroup(group)

    /**
     * When no saved ordering exists, the feeds are filtered by group and then by authorisation,
     * and they keep their stored order.
     */
    fun filteredByAuthorisedOrderedFeedsForGroup(group: String): FeedResult {
        // the ordering of the local prefs filter
        val orderedIds = FeedReference.orderedFeedIdsFromSettings(group) // ordered list of feed ids
            ?: return this.filteredByGroup(group).filteredByAuthorisedFeeds()

        // Maps each id to its saved position, so ["b", "a"] gives b→0 and a→1.
        val orderById = orderedIds.mapIndexed { index, id ->
            id to index
        }.toMap()

        // Feeds missing from the saved ordering are dropped and the rest are sorted by position.
        // If all are dropped, the result is an empty success, not a failure.
        return this.filteredByGroup(group)
                   .filteredByAuthorisedFeeds()
                   .map { feeds -> feeds.filter { it.identifier in orderById }.sortedBy { orderById[it.identifier] } }
    }
}
