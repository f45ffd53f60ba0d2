/*
 * Forwards the stored category lists for a source and kind to a collector.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun LumoViewModel.emitCategories(
    collector: FlowCollector<List<String>>,
    pair: Pair<Source?, String>,
): Unit {
    val (source, kind) = pair
    // With no source, or a kind other than live, movie or series, one empty list is emitted
    // instead.
    collector.emitAll(
        if (source != null && kind in listOf("live", "movie", "series"))
            repo.dao.categories(source.id, kind)
        else flowOf(emptyList()),
    )
}
