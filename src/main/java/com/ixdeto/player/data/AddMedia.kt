/*
 * Turns one catalog JSON entry into a Media record and adds it to a batch shared across calls.
 * Once the batch reaches BATCH_SIZE it is saved and cleared; smaller leftovers stay in the list.
 */
package com.ixdeto.player.data

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun Repository.addMedia(item: JSONObject, kind: String, secret: JSONObject, liveExtension: String, batch: ArrayList<Media>, source: Source, categories: Map<String, String>, encrypt: (String) -> String, generation: Long, count: AtomicInteger, scope: CoroutineScope) {
    val remoteId = item.optString(if (kind == "series") "series_id" else "stream_id")
    if (remoteId.isBlank()) return
    // Series get an empty address. Movies fall back to mp4 when the extension is missing or blank.
    val mediaUrl = if (kind == "series") "" else stream(secret, if (kind == "live") "live" else "movie", remoteId, if (kind == "live") liveExtension else item.optString("container_extension", "mp4").ifBlank { "mp4" })
    // The id joins source id, kind and remote id, e.g. "s1:live:42".
    batch += Media("${source.id}:$kind:$remoteId", source.id, remoteId, kind, item.optString("name", "Sem título"), categories[item.optString("category_id")] ?: "Geral", encrypt(item.optString(if (kind == "live") "stream_icon" else "cover").ifBlank { item.optString("stream_icon") }), encrypt(mediaUrl), item.optString("plot"), generation = generation)
    if (batch.size >= BATCH_SIZE) { saveBatch(this, count, scope, batch); batch.clear() }
}
