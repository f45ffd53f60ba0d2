package com.ixdeto.player.ui

import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun LumoViewModel.specialMedia(
    collector: FlowCollector<List<Media>>,
    pair: Pair<Source?, Filter>,
): Unit {
    val (source, filter) = pair
    collector.emitAll(
        source?.let {
            // Other pages pass an empty kind to cover all kinds, and favorites or history turns on
            // its matching flag.
            repo.dao.media(
                it.id,
                if (filter.page in listOf("live", "movie", "series")) filter.page else "",
                filter.category,
                // Escape LIKE wildcards so the search text is matched literally.
                filter.search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"),
                filter.page == "favorites",
                filter.page == "history",
                filter.limit,
            )
        } ?: flowOf(emptyList()),
    )
}
