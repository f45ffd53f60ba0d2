package com.ixdeto.player.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.ixdeto.player.LumoApp
import com.ixdeto.player.data.Media
import com.ixdeto.player.stubs.SoftwareKeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Playback with LumoScreen in an activity's own setContent, as MainActivity composes it, so the
 * player runs on the window's recomposer (no compose test rule here).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val host = ComposeHost()

    private fun View.root(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.root() }
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun ComponentActivity.node(text: String) = window.decorView.root()!!.semanticsOwner.rootSemanticsNode.all()
        .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /**
     * Idles the main looper in steps (the player's thread waits on Robolectric's clock), 10 ms apart so the
     * player's loads keep pace, until found gives a value or 20 s have passed.
     */
    private fun <T> waitFor(found: () -> T?): T? {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            found()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun playerRequestsTheItemsOwnStreamShowsTheErrorOverlayAndVoltarLeaves() = MockWebServer().use { server ->
        // The player retries a failed load, so every request gets the 404.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        SoftwareKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as LumoApp
        val vm = LumoViewModel(app)
        val stream = app.repository.vault.encrypt(server.url("/movie/u/p/2.mp4").toString())
        vm.playing.value = Media("m1", "s1", "2", "movie", "A noite", "Drama", stream = stream)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { LumoScreen(vm) }
        assertEquals("/movie/u/p/2.mp4", waitFor { server.takeRequest(10, TimeUnit.MILLISECONDS) }?.path)
        assertNotNull(waitFor { activity.node("Não foi possível reproduzir") })
        activity.node("Voltar")!!.config[SemanticsActions.OnClick].action!!()
        assertNull(vm.playing.value)
    }
}
