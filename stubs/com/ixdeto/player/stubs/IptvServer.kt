/*
 * Stand-in for the outside IPTV servers Lumo Player imports from: an Xtream Codes panel (player_api.php and
 * the stream paths <url>/<live|movie|series>/<user>/<password>/<id>.<ext>) and an M3U playlist host
 * (/playlist.m3u). Everything is computed from stubs/iptv-catalog.json; it listens on 127.0.0.1 only.
 * Start (from /work/main; args: port, catalog file):
 *   mvn -q compile exec:java -Dexec.mainClass=com.ixdeto.player.stubs.IptvServerKt -Dexec.classpathScope=compile -Dexec.args=8089
 * Then add in the app an Xtream account http://127.0.0.1:8089 with the catalog's account (lumo / lumo123),
 * or the M3U URL http://127.0.0.1:8089/playlist.m3u. Streams answer a few placeholder bytes.
 */
package com.ixdeto.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private lateinit var catalog: JSONObject
private lateinit var base: String
private val account get() = catalog.getJSONObject("account")
/**
 * Every /logo/ path answers this same 16×9 single-colour PNG, whatever item it names, where a real
 * IPTV server serves each item's own image.
 */
private val logo: ByteArray by lazy {
    val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 16) for (y in 0 until 9) setRGB(x, y, 0x3D7BFF) }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8089
    catalog = JSONObject(File(args.getOrNull(1) ?: "stubs/iptv-catalog.json").readText())
    base = "http://127.0.0.1:$port"
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange -> try { handle(exchange) } catch (e: Exception) { e.printStackTrace(); reply(exchange, 500, "erro") } finally { exchange.close() } }
    server.start()
    println("Servidor IPTV de teste em $base (player_api.php, /playlist.m3u); conta ${account.getString("username")} / ${account.getString("password")}")
}

private fun reply(exchange: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray()
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.write(bytes)
    println("${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestURI.query.orEmpty().substringAfter("action=", "").substringBefore('&')} -> $code")
}

private fun handle(exchange: HttpExchange) {
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { pair -> pair.split('=', limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") } }
    val path = exchange.requestURI.path
    val segments = path.trim('/').split('/')
    fun allowed(user: String?, password: String?) = user == account.getString("username") && password == account.getString("password")
    when {
        path.endsWith("/player_api.php") -> {
            val authorized = allowed(query["username"], query["password"])
            val action = query["action"]
            when {
                action.isNullOrBlank() -> reply(exchange, 200, JSONObject().put("user_info", JSONObject()
                    .put("username", query["username"].orEmpty()).put("auth", if (authorized) 1 else 0)
                    .put("status", if (authorized) account.getString("status") else "Disabled")
                    .put("allowed_output_formats", account.getJSONArray("allowed_output_formats"))))
                !authorized -> reply(exchange, 401, JSONArray())
                else -> reply(exchange, 200, action(action, query))
            }
        }
        path == "/playlist.m3u" -> reply(exchange, 200, playlist(), "audio/x-mpegurl; charset=utf-8")
        segments.size == 2 && segments[0] == "logo" -> reply(exchange, 200, logo, "image/png")
        segments.size == 4 && segments[0] in listOf("live", "movie", "series") ->
            if (allowed(segments[1], segments[2])) reply(exchange, 200, ByteArray(188) { if (it == 0) 0x47 else -1 }, "video/mp2t")
            else reply(exchange, 401, "")
        else -> reply(exchange, 404, "")
    }
}

private fun items(kind: String) = catalog.getJSONObject(kind).getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
private fun category(kind: String, item: JSONObject) = catalog.getJSONObject(kind).getJSONObject("categories").getString(item.getString("category"))
private fun icon(kind: String, item: JSONObject) = "$base/logo/$kind-${item.getInt("id")}.png"
private fun streamUrl(kind: String, id: Int, extension: String) = "$base/$kind/${account.getString("username")}/${account.getString("password")}/$id.$extension"

private fun action(action: String, query: Map<String, String>): Any {
    val kind = when { "live" in action || "epg" in action -> "live"; "vod" in action -> "movie"; else -> "series" }
    val item = items(kind).firstOrNull { it.getInt("id").toString() == (query["series_id"] ?: query["vod_id"] ?: query["stream_id"]) }
    return when (action) {
        "get_live_categories", "get_vod_categories", "get_series_categories" -> catalog.getJSONObject(kind).getJSONObject("categories").let { names ->
            JSONArray(names.keys().asSequence().map { JSONObject().put("category_id", it).put("category_name", names.getString(it)).put("parent_id", 0) }.toList())
        }
        "get_live_streams", "get_vod_streams", "get_series" -> JSONArray(items(kind).filter { query["category_id"] in listOf(null, it.getString("category")) }.mapIndexed { index, it ->
            JSONObject().put("num", index + 1).put("name", it.getString("name")).put("category_id", it.getString("category")).apply {
                when (kind) {
                    "live" -> put("stream_type", "live").put("stream_id", it.getInt("id")).put("stream_icon", icon(kind, it)).put("epg_channel_id", "lumo${it.getInt("id")}")
                    "movie" -> put("stream_type", "movie").put("stream_id", it.getInt("id")).put("stream_icon", icon(kind, it)).put("container_extension", it.getString("ext"))
                    else -> put("series_id", it.getInt("id")).put("cover", icon(kind, it)).put("plot", it.getString("plot"))
                }
            }
        })
        "get_vod_info" -> item?.let { JSONObject().put("info", JSONObject().put("name", it.getString("name")).put("plot", it.getString("plot")).put("movie_image", icon(kind, it)))
            .put("movie_data", JSONObject().put("stream_id", it.getInt("id")).put("container_extension", it.getString("ext"))) } ?: JSONObject()
        "get_series_info" -> item?.let { series ->
            val seasons = series.getJSONObject("seasons")
            val episodes = JSONObject()
            seasons.keys().forEach { season ->
                val list = seasons.getJSONArray(season)
                episodes.put(season, JSONArray(List(list.length()) { index -> list.getJSONObject(index).let {
                    JSONObject().put("id", it.getInt("id").toString()).put("episode_num", index + 1).put("season", season.toInt()).put("title", it.getString("title"))
                        .put("container_extension", it.getString("ext")).put("info", JSONObject().put("plot", it.getString("plot")))
                } }))
            }
            JSONObject().put("info", JSONObject().put("name", series.getString("name")).put("plot", series.getString("plot")).put("cover", icon(kind, series))).put("episodes", episodes)
        } ?: JSONObject()
        "get_short_epg" -> {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The guide is made up on each request. The item's titles fill back-to-back one-hour
            // slots starting at the current whole hour, so start and end follow the clock, not a
            // broadcast schedule.
            val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
            val titles = item?.getJSONArray("epg") ?: JSONArray()
            val count = minOf(titles.length(), query["limit"]?.toIntOrNull() ?: titles.length())
            JSONObject().put("epg_listings", JSONArray(List(count) { index ->
                fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
                JSONObject().put("title", encode(titles.getString(index))).put("description", encode("Programa ${index + 1}"))
                    .put("start", format.format(Date(hour + index * 3_600_000L))).put("end", format.format(Date(hour + (index + 1) * 3_600_000L)))
            }))
        }
        else -> JSONArray()
    }
}

private fun playlist() = buildString {
    appendLine("#EXTM3U")
    for (kind in listOf("live", "movie")) for (item in items(kind)) {
        val type = if (kind == "movie") " type=\"movie\"" else ""
        appendLine("#EXTINF:-1 tvg-logo=\"${icon(kind, item)}\" group-title=\"${category(kind, item)}\"$type,${item.getString("name")}")
        appendLine(streamUrl(kind, item.getInt("id"), if (kind == "live") "ts" else item.getString("ext")))
    }
}
