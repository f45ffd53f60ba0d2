/*
 * Forwards media for a source and filter to a collector: the home, favorites and history pages
 * query across every kind, and other pages query one kind.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun LumoViewModel.emitItems(
    collector: FlowCollector<List<Media>>,
    pair: Pair<Source?, Filter>,
): Unit {
    val (source, filter) = pair
    // No source yields one empty list; the per-kind branch always passes false for both flags, and
    // an empty kind for pages that are not a kind.
    collector.emitAll(
        source?.let {
            // Home, favorites and history list every kind (history over every source).
            if (filter.page in listOf("home", "favorites", "history")) {
                // Home sets neither flag; favorites and history each set only their own.
                repo.dao.everyKind(it.id, filter.search, filter.page == "history", filter.page == "favorites", filter.limit)
            } else repo.dao.media(
                it.id,
                if (filter.page in listOf("live", "movie", "series")) filter.page else "",
                filter.category,
                filter.search,
                filter.page == "favorites",
                filter.page == "history",
                filter.limit,
            )
        } ?: flowOf(emptyList()),
    )
}
