package com.ixdeto.player.data

import android.net.Uri
import android.util.Base64
import com.ixdeto.player.LumoApp
import com.ixdeto.player.stubs.SoftwareKeyStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Imports through Repository as LumoApp builds it, against an Xtream/M3U server on loopback. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = MockWebServer()
    private lateinit var repo: Repository
    private var playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"Notícias\",Canal A\na.ts\n#EXTINF:-1 type=\"movie\",Filme B\nhttp://127.0.0.1/b.mp4\n"

    @Before
    fun setUp() {
        SoftwareKeyStore.install()
        repo = (RuntimeEnvironment.getApplication() as LumoApp).repository
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath == "/list.m3u") return MockResponse().setResponseCode(302).setHeader("Location", "/dir/final.m3u")
                if (url.encodedPath == "/dir/final.m3u") return MockResponse().setBody(playlist)
                if (url.queryParameter("password") != "p") return MockResponse().setBody("{\"user_info\":{\"auth\":0}}")
                val epg = Base64.encodeToString("Jornal".toByteArray(), Base64.NO_WRAP)
                return MockResponse().setBody(when (url.queryParameter("action")) {
                    null -> "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"allowed_output_formats\":[\"m3u8\"]}}"
                    "get_live_categories" -> "[{\"category_id\":\"1\",\"category_name\":\"Notícias\"}]"
                    "get_vod_categories" -> "[{\"category_id\":\"2\",\"category_name\":\"Ação\"}]"
                    "get_live_streams" -> "[{\"stream_id\":42,\"name\":\"Canal 42\",\"category_id\":\"1\"},{\"name\":\"Sem id\"}]"
                    "get_vod_streams" -> "[{\"stream_id\":42,\"name\":\"Filme 42\",\"category_id\":\"2\",\"container_extension\":\"\"}]"
                    "get_series" -> "[{\"series_id\":42,\"name\":\"Série 42\",\"category_id\":\"9\"}]"
                    "get_series_info" -> "{\"info\":{\"plot\":\"Enredo\"},\"episodes\":{\"10\":[{\"id\":\"e10\",\"title\":\"Dez\"}],\"2\":[{\"id\":\"e2\",\"title\":\"Dois\"}]}}"
                    "get_short_epg" -> "{\"epg_listings\":[{\"start\":\"20:00\",\"title\":\"$epg\"}]}"
                    else -> "[]"
                })
            }
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
    }

    @After
    fun tearDown() { server.shutdown(); repo.db.close() }

    private suspend fun items(source: String) =
        listOf("live", "movie", "series").flatMap { repo.dao.media(source, it, "", "", false, false, 50).first() }

    @Test
    fun m3uByUrlRefreshKeepsStateAndPrunesThenRemove() = runBlocking {
        val id = repo.add("Lista", "m3u", server.url("/list.m3u").toString())
        val items = items(id)
        assertEquals(listOf(Triple("Canal A", "Notícias", "live"), Triple("Filme B", "Geral", "movie")), items.map { Triple(it.title, it.category, it.kind) })
        // The relative entry resolves against the redirected address.
        val a = items[0]
        assertEquals(server.url("/dir/a.ts").toString(), repo.vault.decrypt(a.stream))
        repo.dao.toggle(a.id)
        repo.dao.progress(a.id, 5000, 77)
        playlist = playlist.substringBefore("#EXTINF:-1 type")
        repo.refresh(repo.dao.source(id)!!)
        val kept = items(id).single()
        assertEquals(listOf(true, 5000L, 77L), listOf(kept.favorite, kept.position, kept.watched))
        assertTrue(repo.dao.source(id)!!.updated > 0)
        repo.remove(id)
        assertNull(repo.dao.source(id))
        assertEquals(emptyList<Media>(), repo.dao.byIds(listOf(a.id)))
    }

    @Test
    fun fileImportAndEmptyImportStoresNothing() = runBlocking {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val file = File(dir, "a.m3u").apply { writeText("#EXTINF:-1,Local\nhttp://127.0.0.1/x.ts\n") }
        val id = repo.add("Arquivo", "file", Uri.fromFile(file).toString())
        assertEquals(listOf("Local"), items(id).map { it.title })
        val empty = File(dir, "b.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,Sem URL\n") }
        val failure = runCatching { repo.add("Vazia", "file", Uri.fromFile(empty).toString()) }.exceptionOrNull()
        assertEquals("Nenhum conteúdo compatível encontrado nesta fonte.", failure?.message)
        assertEquals(listOf(id), repo.dao.allSources().map { it.id })
    }

    @Test
    fun xtreamImportDetailsAndEpg() = runBlocking {
        val id = repo.add("Conta", "xtream", server.url("/").toString(), "u", "p")
        val items = items(id)
        // Live, movie and series 42 stay apart; the blank id is skipped; unknown category is 'Geral'.
        assertEquals(listOf("$id:live:42", "$id:movie:42", "$id:series:42"), items.map { it.id })
        assertEquals(listOf("Notícias", "Ação", "Geral"), items.map { it.category })
        assertEquals(server.url("/live/u/p/42.m3u8").toString(), repo.vault.decrypt(items[0].stream))
        assertEquals(server.url("/movie/u/p/42.mp4").toString(), repo.vault.decrypt(items[1].stream))
        val (plot, episodes) = repo.details(items[2])
        assertEquals("Enredo", plot)
        assertEquals(listOf("Dois" to "Temporada 2", "Dez" to "Temporada 10"), episodes.map { it.title to it.category })
        assertEquals(listOf("20:00  ·  Jornal"), repo.epg(items[0]))
    }

    @Test
    fun refusedCredentialsStoreNothingAndManagedSourceKeepsStoredId() = runBlocking {
        val failure = runCatching { repo.add("Conta", "xtream", server.url("/").toString(), "u", "x") }.exceptionOrNull()
        assertEquals("Credenciais recusadas ou conta expirada.", (failure as SourceFailure).message)
        assertEquals(emptyList<Source>(), repo.dao.allSources())
        // The view model hands on a nullable previous id, as here.
        val id: String? = repo.managedSource(null, "Admin", server.url("/").toString(), "u", "p")
        assertEquals(id, repo.managedSource(id, "Admin 2", server.url("/").toString(), "u", "p"))
        assertEquals(listOf("Admin 2"), repo.dao.allSources().map { it.name })
        assertNotEquals(id, repo.managedSource("gone" as String?, "Admin", server.url("/").toString(), "u", "p"))
    }

    @Test
    fun refreshCancelledAfterFirstStoredBatchKeepsEarlierCatalog() = runBlocking {
        val id = repo.add("Lista", "m3u", server.url("/list.m3u").toString())
        val before = items(id).map { it.title }
        val updated = repo.dao.source(id)!!.updated
        playlist = (1..250).joinToString("") { "#EXTINF:-1,Novo $it\nhttp://127.0.0.1/n$it.ts\n" }
        lateinit var refresh: Job
        // Unconfined: the watcher runs in the importing thread as the progress is set, before the
        // import goes on past its first batch.
        launch(Dispatchers.Unconfined) {
            repo.importProgress.first { it == "Importando: 200 itens processados" }
            refresh.cancel()
        }
        refresh = launch { repo.refresh(repo.dao.source(id)!!) }
        refresh.join()
        assertTrue(refresh.isCancelled)
        assertEquals(before, items(id).map { it.title })
        assertEquals(updated, repo.dao.source(id)!!.updated)
        assertEquals("", repo.importProgress.value)
    }
}
