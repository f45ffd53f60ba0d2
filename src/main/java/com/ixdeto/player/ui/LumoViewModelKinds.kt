/*
 * Forwards the stored kinds available for a source to a collector, or one empty list when the
 * source is null.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun LumoViewModel.emitKinds(collector: FlowCollector<List<String>>, source: Source?): Unit =
    collector.emitAll(source?.let { repo.dao.kinds(it.id) } ?: flowOf(emptyList()))
