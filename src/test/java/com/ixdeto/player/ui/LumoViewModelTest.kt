/*
 * Seeds the app's Room catalog through the DAO with sources s1 and s2 and six items, then builds a
 * fresh LumoViewModel over it. Each test drives the view model's actions and polls its StateFlows.
 * The view model works on viewModelScope, which under Robolectric moves only when the main looper
 * is idled. Every read therefore goes through await, which alternately idles the looper and tests
 * the value. Ids are compared as ordered lists, so each assertion checks ordering as well as
 * content.
 */
package com.ixdeto.player.ui

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.ixdeto.player.LumoApp
import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Source
import com.ixdeto.player.stubs.SoftwareKeyStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The real view model of LumoApp over its Room catalog; access stays closed (UNCONFIGURED). */
@RunWith(RobolectricTestRunner::class)
class LumoViewModelTest {
    private lateinit var app: LumoApp
    private lateinit var vm: LumoViewModel
    private val dao get() = app.repository.dao
    /**
     * Source s1 holds one live, one movie and one series item whose titles contain "noite" in some
     * case. Source s2 holds a single movie, which the history test uses to show results crossing
     * sources.
     */
    private val catalog = listOf(
        Media("l1", "s1", "l1", "live", "Noite ao vivo", "Notícias"),
        Media("l2", "s1", "l2", "live", "Canal 2", "Esportes"),
        Media("m1", "s1", "m1", "movie", "A noite", "Drama"),
        Media("m2", "s1", "m2", "movie", "Corrida", "Ação"),
        Media("t1", "s1", "t1", "series", "Noites", "Drama"),
        Media("o1", "s2", "o1", "movie", "Outra fonte", "Drama"),
    )

    @Before
    fun setUp() {
        SoftwareKeyStore.install()
        app = RuntimeEnvironment.getApplication() as LumoApp
        runBlocking {
            dao.saveSource(Source("s1", "Lista", "m3u", "", addedAt = 1))
            dao.saveSource(Source("s2", "Outra", "m3u", "", addedAt = 2))
            dao.insert(catalog)
        }
        vm = LumoViewModel(app)
    }

    /** Runs the main looper (viewModelScope) until the flow's value passes, then returns it. */
    private fun <T> await(flow: StateFlow<T>, ok: (T) -> Boolean = { true }): T {
        // Gives up after 250 rounds of idling plus a 20 ms sleep, at least five seconds in all. It
        // then returns the last value, so the caller's assertion reports what was actually there.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok(flow.value)) return flow.value
            Thread.sleep(20)
        }
        return flow.value
    }

    private fun ids(flow: StateFlow<List<Media>>, expected: List<String>) =
        assertEquals(expected, await(flow) { list -> list.map { it.id } == expected }.map { it.id })

    @Test
    fun pageListsItsKindAndCategoryNarrowsIt() {
        vm.navigate("movie")
        ids(vm.items, listOf("m2", "m1"))
        // Only the movie page's own categories appear, in this order. Notícias and Esportes from
        // the live items are absent.
        assertEquals(listOf("Ação", "Drama"), await(vm.categories) { it.size == 2 })
        vm.category("Drama")
        // Drama leaves only m1, because m2 is Ação.
        ids(vm.items, listOf("m1"))
        // A search ignores the chosen category.
        vm.search("corr")
        ids(vm.items, listOf("m2"))
    }

    @Test
    fun searchOnHomeFindsEveryKindOfTheActiveSource() {
        vm.search("NOITE")
        // Matching ignores case: "NOITE" finds "Noite ao vivo", "A noite" and "Noites" across
        // live, movie and series. The home page has no categories to offer.
        ids(vm.items, listOf("m1", "t1", "l1"))
        assertEquals(emptyList<String>(), await(vm.categories))
    }

    @Test
    fun historyListsPlayedItemsNewestFirst() {
        runBlocking {
            // The last argument orders the history: 3_000 comes first and 1_000 last.
            dao.progress("m2", 10, 1_000)
            dao.progress("o1", 10, 2_000)
            dao.progress("l1", 10, 3_000)
        }
        vm.navigate("history")
        // History spans every source, as the given media() SQL says.
        ids(vm.items, listOf("l1", "o1", "m2"))
        // A collector is kept running on viewModelScope while recent is awaited.
        vm.viewModelScope.launch { vm.recent.collect {} }
        ids(vm.recent, listOf("l1", "o1", "m2"))
        vm.search("corr")
        // On the history page a search narrows the history itself, leaving only "Corrida".
        ids(vm.items, listOf("m2"))
    }

    @Test
    fun toggleFlipsFavoriteAndOpenDetailAndFavoritesPageListsIt() {
        val movie = catalog[2]
        // The detail is set directly, so the toggles below have an open Detail to update.
        vm.detail.value = Detail(movie)
        // Another item's toggle leaves the open detail as it is, so it flips once.
        vm.toggle(catalog[0])
        vm.toggle(movie)
        assertTrue(await(vm.detail) { it!!.media.favorite }!!.media.favorite)
        vm.navigate("favorites")
        ids(vm.items, listOf("m1", "l1"))
        vm.toggle(movie)
        ids(vm.items, listOf("l1"))
    }

    @Test
    fun operationsAreDroppedWhileAccessIsClosed() {
        // The seeded history entry makes the dropped clearHistory visible, because m1 is still
        // listed at the end.
        runBlocking { dao.progress("m1", 10, 1_000) }
        var done = false
        vm.add("Nova", "m3u", "http://127.0.0.1:1/lista.m3u", "", "") { done = true }
        vm.clearHistory()
        vm.remove("s1")
        vm.show(catalog[2])
        await(vm.busy)
        // None of the four calls ran its callback or left busy set.
        assertFalse(done || vm.busy.value)
        assertNull(vm.detail.value)
        // remove("s1") was dropped too, so both sources remain.
        assertEquals(listOf("s1", "s2"), await(vm.sources) { it.size == 2 }.map { it.id })
        vm.navigate("history")
        ids(vm.items, listOf("m1"))
    }

    @Test
    fun navigateResetsFilterAndMoreGrowsLimit() {
        vm.navigate("movie")
        vm.category("Drama")
        vm.search("x")
        vm.more()
        vm.more()
        // Starting from a fresh filter, two more() calls reach 240, so the limit starts at 80 and
        // grows by 80 each time: 80, 160, 240.
        assertEquals(Filter("movie", "x", "Drama", 240), vm.filter.value)
        vm.navigate("series")
        // Navigating resets search, category and limit to their defaults along with the page.
        assertEquals(Filter("series"), vm.filter.value)
    }
}
