/*
 * Manages playlist sources: it validates input, stores each source's URL, user and password as an
 * encrypted JSON secret through the vault, downloads and imports catalogs, and fetches Xtream
 * details and program guides on demand. add builds and encrypts the secret and then calls refresh.
 * refresh decrypts the secret, downloads an m3u playlist to a temporary file when needed, and
 * hands everything to RefreshImport inside one database transaction. refresh and remove share a
 * mutex, so an import and a deletion never overlap; details and epg run without it.
 */
package com.ixdeto.player.data

import android.content.Context
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import androidx.room.withTransaction
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Repository(
    val context: Context, val db: LumoDatabase, val vault: Vault
) {
    val dao = db.catalog()
    private val mutex = Mutex()
    /**
     * Status text for the running import; refresh clears it in its finally block, whether the
     * import succeeds or fails.
     */
    val importProgress = MutableStateFlow("")
    /**
     * Base client for catalog arrays: 20 s connect, 45 s read and a five-minute cap on the whole
     * call. The other two clients are derived from it with newBuilder, which keeps its connection
     * pool.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES).build()
    /**
     * Metadata calls must finish within 20 s in total.
     */
    private val metadataClient = client.newBuilder()
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    private val playlistDownload = PlaylistDownload(
        client.newBuilder()
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    )
    /**
     * Any parse failure, including a non-HTTP scheme, becomes a SourceFailure, so callers get
     * either a parsed URL or an exception, never null.
     */
    internal fun url(value: String) = runCatching { value.trim().toHttpUrl() }.getOrNull()
        ?: throw SourceFailure("Informe uma URL HTTP ou HTTPS válida.")
    private fun open(value: String, http: OkHttpClient = client): InputStream {
        // Blocking call; every caller in this class runs on Dispatchers.IO.
        val response = http.newCall(Request.Builder().url(url(value)).header("User-Agent", "LumoPlayer/0.2.3").build()).execute()
        if (!response.isSuccessful) {
            // The response is closed before throwing so its connection is released; on success the
            // caller owns the returned stream and must close it.
            response.close()
            throw SourceFailure("A fonte respondeu com HTTP ${response.code}.")
        }
        return response.body?.byteStream() ?: run {
            response.close()
            throw SourceFailure("A fonte retornou uma resposta vazia.")
        }
    }
    /**
     * Reads the whole body into memory in 8,192-char chunks. The limit is checked after each
     * append, so the text can pass 16,000,000 chars by up to one chunk before the read fails.
     */
    internal fun json(value: String) = open(value, metadataClient).bufferedReader().use { reader ->
        val text = buildString {
            val buffer = CharArray(8_192)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                append(buffer, 0, read)
                if (length > 16_000_000) throw SourceFailure("Metadados excedem o limite de segurança.")
            }
        }
        JSONObject(text)
    }
    /**
     * Example: with action get_vod_info and extra vod_id=7 this yields
     * base/player_api.php?username=u&password=p&action=get_vod_info&vod_id=7. HttpUrl encodes each
     * query value.
     */
    internal fun api(secret: JSONObject, action: String = "", extra: Map<String, String> = emptyMap()): String {
        val builder = url(secret.getString("url")).newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", secret.getString("user"))
            .addQueryParameter("password", secret.getString("password"))
        if (action.isNotBlank()) builder.addQueryParameter("action", action)
        extra.forEach { (key, item) -> builder.addQueryParameter(key, item) }
        return builder.build().toString()
    }
    /**
     * Example: kind series, id 42 and extension mkv give base/series/u/p/42.mkv, with each segment
     * encoded by HttpUrl.
     */
    internal fun stream(secret: JSONObject, kind: String, id: String, extension: String) =
        url(secret.getString("url")).newBuilder()
            .addPathSegment(kind)
            .addPathSegment(secret.getString("user"))
            .addPathSegment(secret.getString("password"))
            .addPathSegment("$id.$extension")
            .build().toString()
    suspend fun add(
        name: String, type: String, address: String, user: String = "", password: String = ""
    ): String {
        // File addresses are kept verbatim and never validated as URLs; Xtream bases lose any
        // trailing slashes.
        val cleanUrl = if (type == "file") address else if (type == "xtream") {
            url(address).toString().trimEnd('/')
        } else {
            url(address).toString()
        }
        val secret = JSONObject().put("url", cleanUrl).put("user", user).put("password", password)
        // The URL is parsed before this check, so an invalid URL is reported ahead of a missing
        // name.
        if (name.isBlank()) throw SourceFailure("Dê um nome à playlist.")
        if (type == "xtream" && (user.isBlank() || password.isBlank())) {
            throw SourceFailure("Informe usuário e senha.")
        }
        val source = Source(
            UUID.randomUUID().toString(), name.trim(), type, vault.encrypt(secret.toString())
        )
        // The id is returned only after the first import finishes; a failed refresh propagates its
        // exception to the caller.
        refresh(source)
        return source.id
    }
    suspend fun refresh(source: Source): Unit = withContext(Dispatchers.IO) {
      mutex.withLock {
        val secret = JSONObject(vault.decrypt(source.secret))
        val now = System.currentTimeMillis()
        var playlistFile: File? = null
        // For m3u sources this is replaced by the address that fetch returns, and that address is
        // what RefreshImport receives.
        var address = secret.getString("url")
        try {
            importProgress.value = "Abrindo playlist…"
            if (source.type == "m3u") {
                playlistFile = File.createTempFile("playlist-", ".m3u", context.cacheDir)
                address = playlistDownload.fetch(address, playlistFile) { bytes ->
                    importProgress.value = "Baixando playlist: ${bytes / 1024} KB"
                }
            }
            importProgress.value = "Importando conteúdo…"
            // Created once per refresh and passed into RefreshImport so every row reuses them.
            val encryptor = vault.newEncryptor()
            val digest = MessageDigest.getInstance("SHA-256")
            val hex = "0123456789abcdef"
            // A single transaction means a failure partway through rolls back every row written by
            // this import.
            db.withTransaction {
                RefreshImport(this@Repository, source, secret, playlistFile, now, encryptor, this, address, digest, hex).run()
            }
        } finally {
            // The temporary playlist is deleted whether the import succeeded or failed.
            playlistFile?.delete()
            importProgress.value = ""
        }
      }
    }
    /**
     * Streams the array so large catalogs are never held in memory whole. A non-array top level is
     * rejected, and a non-object element fails the map cast.
     */
    internal suspend fun array(address: String, consume: suspend JSONObject.() -> Unit) {
        // Reads the array one object at a time.
        open(address).let { JsonReader(InputStreamReader(it, Charsets.UTF_8)) }.use { reader ->
            if (reader.peek() != JsonToken.BEGIN_ARRAY) throw SourceFailure("Formato de catálogo não reconhecido.")
            reader.beginArray()
            while (reader.hasNext()) {
                // Checking between elements lets a cancelled refresh stop early and roll back its
                // transaction.
                coroutineContext.ensureActive()
                @Suppress("UNCHECKED_CAST")
                consume(JSONObject(readValue(reader) as Map<String, Any?>))
            }
            reader.endArray()
        }
    }
    /**
     * Recursively converts one JSON value into maps, lists and scalars. Numbers fall into the else
     * branch and are read with nextString, so they reach consume as strings.
     */
    private fun readValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> buildMap {
            reader.beginObject()
            while (reader.hasNext()) put(reader.nextName(), readValue(reader))
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> buildList {
            reader.beginArray()
            while (reader.hasNext()) add(readValue(reader))
            reader.endArray()
        }
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        else -> reader.nextString()
    }

    /**
     * Returns the description and the episode list. Sources other than xtream, and kinds other
     * than movie or series, get the stored description and no network call.
     */
    suspend fun details(item: Media): Pair<String, List<Media>> = withContext(Dispatchers.IO) {
        val source = dao.source(item.sourceId) ?: return@withContext item.description to emptyList()
        if (source.type != "xtream" || item.kind !in listOf("movie", "series")) return@withContext item.description to emptyList()
        val secret = JSONObject(vault.decrypt(source.secret))
        val action = if (item.kind == "series") "get_series_info" else "get_vod_info"
        val key = if (item.kind == "series") "series_id" else "vod_id"
        val data = json(api(secret, action, mapOf(key to item.remoteId)))
        // A missing or blank plot falls back to the stored description.
        val description = data.optJSONObject("info")?.optString("plot")?.takeIf(String::isNotBlank) ?: item.description
        val episodes = mutableListOf<Media>()
        data.optJSONObject("episodes")?.let { grouped ->
            // Seasons are ordered numerically.
            grouped.keys().asSequence().sortedWith(NumericStringComparator()).forEach { season ->
                val array = grouped.optJSONArray(season) ?: JSONArray()
                for (index in 0 until array.length()) {
                    val episode = array.getJSONObject(index)
                    val remote = episode.getString("id")
                    // Favorite, position and watched are copied from any existing row with the
                    // same id, so reloading episodes keeps user progress.
                    val old = dao.item("${source.id}:episode:$remote")
                    episodes += Media(
                        "${source.id}:episode:$remote", source.id, remote, "episode",
                        episode.optString("title", "Episódio ${index + 1}"), "Temporada $season",
                        item.artwork, vault.encrypt(stream(secret, "series", remote, episode.optString("container_extension", "mp4").ifBlank { "mp4" })),
                        episode.optJSONObject("info")?.optString("plot") ?: "",
                        old?.favorite ?: false, old?.position ?: 0L, old?.watched ?: 0L
                    )
                }
            }
        }
        // Episodes are written without the mutex, so they can interleave with a running refresh.
        dao.insert(episodes)
        description to episodes
    }
    suspend fun epg(item: Media): List<String> = withContext(Dispatchers.IO) {
        val source = dao.source(item.sourceId) ?: return@withContext emptyList()
        if (source.type != "xtream") return@withContext emptyList()
        val secret = JSONObject(vault.decrypt(source.secret))
        val array = json(api(secret, "get_short_epg", mapOf("stream_id" to item.remoteId, "limit" to "5"))).optJSONArray("epg_listings") ?: return@withContext emptyList()
        List(array.length()) { index ->
            val program = array.getJSONObject(index)
            // Titles are decoded as Base64 with the platform charset; if decoding throws, the raw
            // title is shown instead.
            val title = runCatching { String(Base64.decode(program.optString("title"), Base64.DEFAULT)) }.getOrDefault(program.optString("title"))
            "${program.optString("start")}  ·  $title"
        }
    }
    suspend fun managedSource(previousId: String, name: String, address: String, user: String, password: String): String =
        withContext(Dispatchers.IO) {
            // The new source is added and imported before the old one is removed, so a failed add
            // leaves the previous source in place.
            val id = add(name, "xtream", address, user, password)
            if (previousId.isNotBlank()) remove(previousId)
            id
        }
    suspend fun remove(id: String): Unit = withContext(Dispatchers.IO) {
        // Uses the same mutex as refresh, so removal waits for any import in progress.
        mutex.withLock {
            db.withTransaction {
                removeEntries(id)
            }
        }
    }
}
