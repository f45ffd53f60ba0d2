/*
 * Forwards a shelf of media with a limit of 12 to a collector: favorites or history query across
 * every kind, otherwise one kind is queried with both flags false; no source gives one empty list.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun LumoViewModel.emitShelf(
    collector: FlowCollector<List<Media>>,
    source: Source?,
    kind: String,
    favorites: Boolean,
    history: Boolean,
): Unit =
    collector.emitAll(
        source?.let { if (history || favorites) repo.dao.everyKind(it.id, "", history, favorites, 12) else repo.dao.media(it.id, kind, "", "", favorites, history, 12) } ?: flowOf(emptyList()),
    )
