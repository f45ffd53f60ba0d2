/*
 * Composes LumoScreen in a ComponentActivity that createAndroidComposeRule starts after
 * ComposeHost has registered it. The first test walks the welcome screen's add form through its
 * account, playlist-URL and file variants. It answers the file picker through the shadow activity
 * and checks that the chosen document keeps a persisted read permission. The second test seeds two
 * sources, a favorite and managed-source settings, then scrolls to every settings row. It checks
 * that Limpar favoritos and Remover only ask for confirmation, and that Cancelar leaves sources
 * and favorites as they were.
 */
package com.ixdeto.player.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.ixdeto.player.LumoApp
import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import com.ixdeto.player.stubs.SoftwareKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Welcome, the add form and the settings rows, composed directly with LumoApp's real view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class SettingsTest {
    @get:Rule(order = 0) val host = ComposeHost()
    /**
     * The Android rule exposes rule.activity, which the file-picker test needs to read the started
     * intent and deliver its result.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: LumoApp
    private lateinit var vm: LumoViewModel

    @Before
    fun setUp() {
        SoftwareKeyStore.install()
        app = RuntimeEnvironment.getApplication() as LumoApp
        vm = LumoViewModel(app)
    }

    /**
     * Passes as soon as any node carries the text, and throws after 10 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText fails unless exactly one node matches, so each label clicked here must be
     * unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun welcomeOpensTheFormOfEachTypeAndTheFilePickerKeepsItsDocument() {
        rule.setContent { LumoScreen(vm) }
        waitFor("Bem-vindo ao Lumo")
        click("Conta Xtream")
        listOf("Nome", "Servidor (http://…)", "Usuário", "Senha").forEach { rule.onNodeWithText(it).assertExists() }
        // Switching to the playlist-URL variant replaces the account fields, so Usuário
        // disappears.
        click("URL M3U")
        rule.onNodeWithText("URL da playlist (http://…)").assertExists()
        rule.onNodeWithText("Usuário").assertDoesNotExist()
        click("Arquivo M3U")
        click("Escolher arquivo")
        val activity = shadowOf(rule.activity)
        // This is the intent that "Escolher arquivo" launched for a result.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://docs/lista.m3u")
        // Android's takePersistableUriPermission accepts only a grant the result carries, so the
        // result includes both the persistable and read flags.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // The form shows the chosen document's URI once it has taken it.
        waitFor(document.toString())
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == document })
        // Cancelar returns to the welcome screen, and "Playlist M3U" opens the URL variant again.
        click("Cancelar")
        waitFor("Bem-vindo ao Lumo")
        click("Playlist M3U")
        rule.onNodeWithText("URL da playlist (http://…)").assertExists()
    }

    @Test
    fun settingsListSourcesAndRowsAndConfirmBeforeRemovingOrClearing() {
        runBlocking {
            app.repository.dao.saveSource(Source("a", "Lista A", "m3u", "", addedAt = 1))
            // Only b has an updated time, so the "Última atualização:" row has a value to show.
            app.repository.dao.saveSource(Source("b", "Conta B", "xtream", "", updated = 1_700_000_000_000, addedAt = 2))
            app.repository.dao.insert(listOf(Media("m", "b", "m", "movie", "Filme", "Drama", favorite = true)))
            // The source("b") call is what makes b the one labelled "· ativa".
            app.settings.source("b")
            app.settings.managedSource("b", 1, "CODE")
        }
        // Navigating before setContent makes the first composition the settings page.
        vm.navigate("settings")
        rule.setContent { LumoScreen(vm) }
        waitFor("Conta B · ativa")
        rule.onNodeWithText("Lista A").assertExists()
        listOf("Uma fonte foi enviada pelo administrador", "Adicionar playlist", "Atualizar playlist ativa", "Última atualização:",
            "Atualizar a cada 24h: desativado", "Retomar vídeos: ativado", "Limpar histórico", "Limpar favoritos",
            "Limpar cache de imagens", "Lumo Player 0.2.3", "Playlists e senhas das fontes não são enviadas.").forEach {
            // Matching by substring lets labels that are followed by a value, such as "Última
            // atualização:", still match. Scrolling composes rows that start off screen.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it, substring = true))
        }
        click("Limpar favoritos")
        rule.onNodeWithText("Remover todos os favoritos?").assertExists()
        click("Cancelar")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Lista A"))
        // Each source row has its own Remover, so the right one is found by sharing this row's
        // vertical centre.
        val row = rule.onNodeWithText("Lista A").fetchSemanticsNode().boundsInRoot.center.y
        rule.onNode(hasText("Remover") and SemanticsMatcher("na linha de Lista A") { it.boundsInRoot.center.y == row }).performClick()
        rule.onNodeWithText("Remover Lista A e seus favoritos e histórico?").assertExists()
        click("Cancelar")
        rule.onNodeWithText("Remover Lista A e seus favoritos e histórico?").assertDoesNotExist()
        // Both cancelled dialogs changed nothing: two sources remain, and m is still a favorite.
        assertEquals(2, vm.sources.value.size)
        assertTrue(runBlocking { app.repository.dao.item("m")!!.favorite })
    }
}
