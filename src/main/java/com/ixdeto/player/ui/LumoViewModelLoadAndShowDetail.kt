package com.ixdeto.player.ui

import com.ixdeto.player.data.Media
import kotlinx.coroutines.flow.update

internal suspend fun LumoViewModel.loadAndShowDetail(media: Media, request: Int) {
    try {
        val loaded = loadDetail(media, repo)
        // Only apply the result if no newer detail request has started meanwhile.
        if (request == detailRequest) {
            detail.update {
                it?.copy(description = loaded.description, episodes = loaded.episodes, epg = loaded.epg, notice = loaded.notice)
            }
        }
    } finally {
        // Only the latest request clears busy, so an older one finishing never hides a newer load
        // in progress.
        if (request == detailRequest) detailBusy.value = false
    }
}
