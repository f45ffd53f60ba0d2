/*
 * Builds a Detail for a media item: live channels keep their own description and fetch the EPG,
 * while other kinds fetch a description and episodes.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Repository
import java.util.concurrent.CancellationException

suspend fun loadDetail(media: Media, repo: Repository): Detail = try {
    if (media.kind == "live") {
        Detail(media, media.description, epg = repo.epg(media))
    } else {
        val (description, episodes) = repo.details(media)
        Detail(media, description, episodes = episodes)
    }
} catch (exception: CancellationException) {
    // Rethrown so cancellation is not swallowed by the fallback below, which keeps the item's
    // description and adds a kind-specific notice.
    throw exception
} catch (_: Exception) {
    Detail(
        media,
        media.description,
        notice = when (media.kind) {
            "series" -> "Não foi possível carregar os episódios. Tente novamente."
            "live" -> "Programação indisponível no momento. Você pode assistir ao canal."
            else -> "Informações indisponíveis no momento. Você pode assistir ao filme."
        },
    )
}
