/*
 * Imports a source's catalog into the database in batches. Xtream sources are checked against the
 * account's user_info first, then read per kind from the JSON API. Other sources are parsed as
 * M3U, from a content URI or a downloaded file. Both paths stamp rows with `generation` and share
 * one AtomicInteger counter through saveBatch. Once at least one item is stored, old rows are
 * pruned and the source is saved with the new generation.
 */
package com.ixdeto.player.data

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * In the M3U path, 450 entries are stored as batches of 200, 200 and a final 50.
 */
internal const val BATCH_SIZE = 200

internal class RefreshImport(
    private val repository: Repository,
    private val source: Source,
    private val secret: JSONObject,
    private val downloaded: File?,
    private val generation: Long,
    private val encrypt: (String) -> String,
    private val scope: CoroutineScope,
    private val base: String,
    private val digest: MessageDigest,
    private val hex: String
) {
    suspend fun run() {
        val count = AtomicInteger()
        if (source.type == "xtream") {
            val info = repository.json(repository.api(secret)).optJSONObject("user_info")
            // The account is refused when user_info is absent, auth is not 1, or status equals
            // "Expired" in any letter case.
            if (info == null || info.optInt("auth", 0) != 1 || info.optString("status").equals("Expired", true)) {
                throw SourceFailure("Credenciais recusadas ou conta expirada.")
            }
            val formats = info.optJSONArray("allowed_output_formats")
            // m3u8 is chosen only when the allowed formats list contains it; a missing list or no
            // match both give ts.
            val liveExtension = when {
                formats == null -> "ts"
                (0 until formats.length()).any { formats.optString(it) == "m3u8" } -> "m3u8"
                else -> "ts"
            }
            // Each pair maps the stored kind to the API action name; categories are read first so
            // addMedia can resolve them.
            listOf("live" to "live", "movie" to "vod", "series" to "series").forEach { (kind, action) ->
                val categories = mutableMapOf<String, String>()
                repository.array(repository.api(secret, "get_${action}_categories")) { storeCategory(categories, this) }
                val batch = ArrayList<Media>(BATCH_SIZE)
                // Series use get_series rather than a get_series_streams action.
                repository.array(repository.api(secret, if (kind == "series") "get_series" else "get_${action}_streams")) {
                    repository.addMedia(this, kind, secret, liveExtension, batch, source, categories, encrypt, generation, count, scope)
                }
                // Stores whatever this kind left in the batch.
                save(batch, count)
            }
        } else {
            val address = secret.getString("url")
            // Only file sources are opened by URI and parsed without a base; other types read the
            // downloaded file.
            val stream = if (source.type == "file") {
                repository.context.contentResolver.openInputStream(Uri.parse(address))
                    ?: throw SourceFailure("Não foi possível abrir o arquivo. Importe-o novamente.")
            } else {
                FileInputStream(downloaded!!)
            }
            stream.bufferedReader().use { reader ->
                val batch = ArrayList<Media>(BATCH_SIZE)
                val scopeContext = scope.coroutineContext
                // The callback lets the parser stop when the coroutine is cancelled.
                M3uParser.parse(reader, if (source.type == "file") null else base) { scopeContext.ensureActive() }.forEach { candidate ->
                    // Hex-encoded digest of the stream URL identifies the entry.
                    val builder = StringBuilder(64)
                    // Each byte is split into two nibbles that index `hex`: byte 0xAB gives value
                    // 171, so indices 10 and 11.
                    for (byte in digest.digest(candidate.url.toByteArray(Charsets.UTF_8))) {
                        val value = byte.toInt() and 0xff
                        builder.append(hex[value ushr 4])
                        builder.append(hex[value and 0xf])
                    }
                    val hash = builder.toString()
                    // The same URL within one source always yields the same id, so a refresh
                    // overwrites that row instead of adding one.
                    batch += Media(
                        id = "${source.id}:$hash",
                        sourceId = source.id,
                        remoteId = hash,
                        kind = candidate.kind,
                        title = candidate.title,
                        category = candidate.group,
                        artwork = encrypt(candidate.logo),
                        stream = encrypt(candidate.url),
                        generation = generation
                    )
                    if (batch.size >= BATCH_SIZE) {
                        save(batch, count)
                        batch.clear()
                    }
                }
                save(batch, count)
            }
        }
        // An empty result throws before prune, so the existing rows are left as they were.
        if (count.get() == 0) throw SourceFailure("Nenhum conteúdo compatível encontrado nesta fonte.")
        // Prune runs only after every batch is stored, with this run's generation.
        repository.dao.prune(source.id, generation)
        repository.dao.saveSource(source.copy(updated = generation))
    }

    private suspend fun save(batch: MutableList<Media>, count: AtomicInteger) = saveBatch(repository, count, scope, batch)
}

/**
 * Rows already stored under the same id keep their favorite, position and watched values; new rows
 * get false, 0 and 0.
 */
internal suspend fun saveBatch(repository: Repository, count: AtomicInteger, scope: CoroutineScope, batch: MutableList<Media>) {
    if (batch.isEmpty()) return
    val current = repository.dao.byIds(batch.map(Media::id)).associateBy(Media::id)
    repository.dao.insert(batch.map { item ->
        val old = current[item.id]
        item.copy(favorite = old?.favorite ?: false, position = old?.position ?: 0L, watched = old?.watched ?: 0L)
    })
    // The counter grows only after the insert returns, so the progress text counts stored items.
    count.addAndGet(batch.size)
    repository.importProgress.value = "Importando: ${count.get()} itens processados"
    // Cancellation is checked after each stored batch; the refresh's transaction then rolls every
    // stored batch back, so the earlier catalog stays.
    scope.coroutineContext.ensureActive()
}
