/*
 * Defines ComposeHost, a rule that registers ComponentActivity with Robolectric's package manager
 * so a compose rule can launch it. Also defines ScreensTest, which composes LumoScreen or Details
 * at 1920×1080 dp over a fresh LumoViewModel. Each test stores source s1 of type xtream, with its
 * url, user and password as JSON encrypted by the repository's vault, inserts Media rows, and then
 * finds, waits for and clicks nodes by their text. The rule orders 0 and 1 make the activity
 * registration come before the compose rule starts its activity.
 */
package com.ixdeto.player.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.ixdeto.player.LumoApp
import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import com.ixdeto.player.stubs.SoftwareKeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The compose rule's host activity, which the app's manifest does not list. */
class ComposeHost : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // If the activity is already listed, this call leaves that entry untouched.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** The main screens composed directly with LumoApp's real view model (the gate stays closed). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class ScreensTest {
    @get:Rule(order = 0) val host = ComposeHost()
    /**
     * The compose rule launches the ComponentActivity that ComposeHost registered.
     */
    @get:Rule(order = 1) val rule = createComposeRule()
    private lateinit var app: LumoApp
    private lateinit var vm: LumoViewModel
    private val catalog = listOf(
        Media("l1", "s1", "1", "live", "Canal Um", "Notícias", watched = 5),
        Media("m1", "s1", "2", "movie", "A noite", "Drama", favorite = true),
        Media("m2", "s1", "3", "movie", "Corrida", "Ação"),
        Media("m3", "s1", "4", "movie", "Noite fria", "Ação"),
        Media("t1", "s1", "5", "series", "Série Azul", "Drama"),
    )

    @Before
    fun setUp() {
        SoftwareKeyStore.install()
        app = RuntimeEnvironment.getApplication() as LumoApp
        vm = LumoViewModel(app)
    }

    /**
     * Every call writes the same id s1, so one test keeps one source. The url defaults to a
     * loopback port-1 address, and only the detail test passes its own server.
     */
    private fun source(url: String = "http://127.0.0.1:1", vararg items: Media) = runBlocking {
        val secret = JSONObject().put("url", url).put("user", "u").put("password", "p").toString()
        app.repository.dao.saveSource(Source("s1", "Lista", "xtream", app.repository.vault.encrypt(secret)))
        app.repository.dao.insert(items.toList())
    }

    /**
     * Counts matching nodes, giving 0 when none exist, so the tests can also wait for text to
     * disappear.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    // Idling the main looper for a moment also moves Robolectric's clock, which the player's thread waits on.
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); count(text) > 0 }

    @Test
    fun homeShelvesThenPageGridNarrowedByChipAndSearch() {
        source(items = catalog.toTypedArray())
        rule.setContent { LumoScreen(vm) }
        // The home screen loads asynchronously, so its shelf title is awaited before any item
        // titles are checked.
        waitFor("Continuar assistindo")
        listOf("Canal Um", "A noite", "Corrida").forEach { assertTrue(it, count(it) > 0) }
        // onNode requires exactly one match, so the tab is picked by its click action as well as
        // its text.
        rule.onNode(hasText("Filmes") and hasClickAction()).performClick()
        waitFor("Corrida")
        rule.onNode(hasText("Drama") and hasClickAction()).performClick()
        // Drama keeps m1 but drops m2, which is Ação.
        rule.waitUntil(5_000) { count("Corrida") == 0 }
        rule.onNodeWithText("A noite").assertExists()
        // Todas returns to all categories. The only text field then takes "noite", which matches
        // "A noite" and "Noite fria" regardless of case and drops "Corrida".
        rule.onNode(hasText("Todas") and hasClickAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("noite")
        rule.waitUntil(5_000) { count("Corrida") == 0 && count("Noite fria") > 0 }
        rule.onNodeWithText("A noite").assertExists()
    }

    @Test
    fun fullPageOffersMore() {
        // 80 items fill the default limit of 80, so the page offers "Carregar mais". One click
        // raises the limit to 160.
        source(items = Array(80) { Media("m$it", "s1", "$it", "movie", "Filme $it", "Drama") })
        vm.navigate("movie")
        rule.setContent { LumoScreen(vm) }
        waitFor("Filme 0")
        // Only the vertically scrolling container defines VerticalScrollAxisRange, which keeps
        // onNode down to a single match before it scrolls to the button.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Carregar mais"))
        rule.onNodeWithText("Carregar mais").performClick()
        assertEquals(160, vm.filter.value.limit)
    }

    @Test
    fun detailsShowEpisodesOrTheNoticeWhenLoadingFails() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"info":{"plot":"Uma série de teste"},"episodes":{"1":[{"id":"101","title":"Piloto"}]}}"""))
        // The first loadDetail consumes the JSON above and the second consumes this 500, in that
        // order.
        server.enqueue(MockResponse().setResponseCode(500))
        val series = catalog[4]
        // The source url is the mock server's root, so loadDetail's requests reach the queued
        // answers.
        source(server.url("/").toString(), series)
        // Holding the detail in state lets the second load replace it and recompose Details in
        // place.
        val detail = mutableStateOf(runBlocking { loadDetail(series, app.repository) })
        rule.setContent { Details(detail.value, false, vm) }
        listOf("Uma série de teste", "Episódios", "Piloto").forEach { rule.onNodeWithText(it).assertExists() }
        // After the failed load, the notice shows and the earlier episode "Piloto" is gone.
        detail.value = runBlocking { loadDetail(series, app.repository) }
        rule.onNodeWithText("Não foi possível carregar os episódios. Tente novamente.").assertExists()
        rule.onNodeWithText("Piloto").assertDoesNotExist()
    }
}
