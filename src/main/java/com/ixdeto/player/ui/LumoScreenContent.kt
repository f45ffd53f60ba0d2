/*
 * Renders the app's root screen from observed state holders. It shows one full-screen view,
 * checked in this order: playback, the add-source form, item details, a welcome screen, or the
 * main layout with side navigation and a content pane. The content pane is either a settings list
 * or a browse area that shows home shelves or a paged grid. State is read through `.value`, so
 * Compose recomposes when any of it changes. Actions go to `vm`, except `addType` and `confirm`,
 * which are written here directly. Progress, error and confirmation overlays are drawn on top of
 * whichever view is chosen.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Preferences
import com.ixdeto.player.data.Source

/**
 * Holds references to state owned by the caller rather than copies, so each invocation reads
 * current values. Only `addType` and `confirm` are mutable here: one opens or closes the
 * add-source form, the other holds a pending message and action pair for the confirmation dialog.
 */
internal class LumoScreenContent(
    private val vm: LumoViewModel,
    private val addType: MutableState<String?>,
    private val playing: State<Media?>,
    private val items: State<List<Media>>,
    private val prefs: State<Preferences>,
    private val busy: State<Boolean>,
    private val detail: State<Detail?>,
    private val detailBusy: State<Boolean>,
    private val active: State<Source?>,
    private val filter: State<Filter>,
    private val sources: State<List<Source>>,
    private val kinds: State<List<String>>,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
    private val categories: State<List<String>>,
    private val recent: State<List<Media>>,
    private val starred: State<List<Media>>,
    private val liveShelf: State<List<Media>>,
    private val movieShelf: State<List<Media>>,
    private val seriesShelf: State<List<Media>>,
    private val importProgress: State<String>,
    private val error: State<String?>,
) {
    /**
     * As an `operator fun invoke`, an instance is called like a function, `content()`, from inside
     * a composition.
     */
    @Composable
    operator fun invoke() {
        // The gradient starts at a fixed dark green and blends into `Background` for its last two
        // thirds.
        Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF19251F), Background, Background)))) {
            // The first matching branch wins. For example, if both `playing` and `detail` are set,
            // only the player is shown.
            when {
                // The `!!` follows a non-null check on the same state within this composition
                // pass.
                playing.value != null -> PlayerScreen(vm, playing.value!!, items.value, prefs.value.resume)
                // The first lambda switches the form to another source type. The second sets
                // `addType` to null, which falls through to the next branch that applies.
                addType.value != null -> AddSource(vm, addType.value!!, busy.value, { addType.value = it }, { addType.value = null })
                detail.value != null -> Details(detail.value!!, detailBusy.value, vm)
                // The welcome screen replaces everything while no source is active, except on the
                // settings page, so settings stays reachable without a playlist. Its buttons open
                // the m3u form, open the Xtream form, or navigate to settings.
                active.value == null && filter.value.page != "settings" -> Welcome({ addType.value = "m3u" }, { addType.value = "xtream" }, { vm.navigate("settings") })
                else -> Row(Modifier.fillMaxSize().padding(28.dp)) {
                    Column(Modifier.width(164.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Brand(); Spacer(Modifier.height(28.dp))
                        // Build navigation from the content that actually exists.
                        val navItems = mutableListOf("home" to "Início")
                        if ("live" in kinds.value) navItems += "live" to "TV ao vivo"
                        if ("movie" in kinds.value) navItems += "movie" to "Filmes"
                        if ("series" in kinds.value) navItems += "series" to "Séries"
                        navItems += "favorites" to "Favoritos"
                        navItems += "history" to "Histórico"
                        navItems += "settings" to "Configurações"
                        // The third argument is true only for the first entry, home. The fourth
                        // marks the entry whose key equals the current page. With `kinds =
                        // ["movie"]` the list is home, movie, favorites, history, settings.
                        navItems.forEachIndexed { index, (key, label) -> LumoButton(label, Modifier.fillMaxWidth(), index == 0, filter.value.page == key) { vm.navigate(key) } }
                        // Falls back to "Sem playlist" when no source is active.
                        Spacer(Modifier.height(16.dp)); Muted(active.value?.name ?: "Sem playlist")
                        Muted("PLAYER PESSOAL · 0.2.3", Modifier.padding(top = 6.dp))
                    }
                    Spacer(Modifier.width(32.dp))
                    if (filter.value.page == "settings") {
                        // Settings is shown as one vertical list of sections.
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            item { SettingsHeader() }
                            item { SettingsSourcesTitle() }
                            // Each helper object is built from its state and drawn by calling its
                            // `Content()` inside `with`.
                            item { with(SourceNoteItem(prefs)) { Content() } }
                            item { with(AddPlaylistItem(addType)) { Content() } }
                            // Rows are keyed by source id, so each row keeps its state when
                            // sources are added or removed. Lazy lists reject duplicate keys.
                            items(sources.value, key = { it.id }) { SourcePill(vm, it, active.value, busy.value, confirm) }
                            item { with(RefreshItem(vm, busy, active)) { Content() } }
                            item { with(LastUpdatedItem(active)) { Content() } }
                            item { with(AutoRefreshItem(vm, prefs)) { Content() } }
                            item { with(ResumeItem(vm, prefs)) { Content() } }
                            // The danger section and the two items after it receive `confirm`, so
                            // their actions can go through the confirmation dialog.
                            item { SettingsDanger(vm, confirm) }
                            item { with(ClearFavoritesItem(vm, confirm)) { Content() } }
                            item { SettingsReset(vm, confirm) }
                            item { SettingsAbout() }
                            item { SettingsLegal() }
                        }
                    } else Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        // The `else` branch covers home and any unlisted page.
                        Heading(when (filter.value.page) { "live" -> "Agora, ao vivo."; "movie" -> "Uma boa história."; "series" -> "Só mais um episódio."; "history" -> "Continue de onde parou."; "favorites" -> "Sempre por perto."; else -> "O que vamos assistir?" })
                        // Off the home page the subtitle is the active source's name, or empty
                        // when there is none.
                        Muted(if (filter.value.page == "home") "Sua biblioteca, em um só lugar." else active.value?.name ?: "")
                        Spacer(Modifier.height(18.dp))
                        Field(filter.value.search, SearchFunction(vm), "Pesquisar títulos", Modifier.fillMaxWidth())
                        // The chip row appears only when categories exist. Otherwise a 16dp spacer
                        // keeps a similar gap above the content.
                        if (categories.value.isNotEmpty()) LazyRow(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) { item { AllCategoriesChip(vm, filter.value) }; items(categories.value) { CategoryChip(vm, filter.value, it) } } else Spacer(Modifier.height(16.dp))
                        // This check ignores the page, so the message also appears above the home
                        // shelves whenever `items` is empty.
                        if (items.value.isEmpty()) Muted("Nenhum título nesta seção. Adicione uma fonte, atualize sua playlist ou altere a pesquisa.")
                        // Shelves show only on home with a blank search. Typing any search text on
                        // home switches to the grid.
                        if (filter.value.page == "home" && filter.value.search.isBlank()) {
                            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                                // A shelf is added only when it has entries, so empty shelves
                                // leave no gap.
                                if (recent.value.isNotEmpty()) item { RecentShelf(vm, recent.value) }
                                if (starred.value.isNotEmpty()) item { StarredShelf(vm, starred.value) }
                                if (liveShelf.value.isNotEmpty()) item { LiveShelf(vm, liveShelf.value) }
                                if (movieShelf.value.isNotEmpty()) item { MovieShelf(vm, movieShelf.value) }
                                if (seriesShelf.value.isNotEmpty()) item { SeriesShelf(vm, seriesShelf.value) }
                            }
                        } else {
                            // A new key resets the grid when source, page, category or search change.
                            key(active.value?.id, filter.value.page, filter.value.category, filter.value.search) {
                                // Columns adapt so each one is at least 156dp wide. `LoadMore`
                                // spans a full row and appears when the list has reached
                                // `filter.limit`. For example, with a limit of 100, 100 items show
                                // it and 99 do not.
                                LazyVerticalGrid(GridCells.Adaptive(156.dp), Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { items(items.value, key = { it.id }) { MediaCard(vm, it) }; if (items.value.size >= filter.value.limit) item(span = { GridItemSpan(maxLineSpan) }) { LoadMore(vm) } }
                            }
                        }
                    }
                }
            }
            // Drawn at the top end over any view while `busy` is true. The text falls back to a
            // default when the progress string is blank, and "Cancelar" calls `vm.cancelImport()`.
            if (busy.value) Row(Modifier.align(Alignment.TopEnd).background(Background).padding(18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { CircularProgressIndicator(Modifier.size(20.dp), color = Accent, strokeWidth = 2.dp); Muted(importProgress.value.ifBlank { "Processando playlist…" }); LumoButton("Cancelar") { vm.cancelImport() } }
            // Both tapping outside and the button call `vm.dismiss`, and the text re-reads `error`
            // with an empty fallback.
            if (error.value != null) AlertDialog(onDismissRequest = vm::dismiss, confirmButton = { LumoButton("Entendi", onClick = vm::dismiss) }, title = { ErrorTitle() }, text = { Muted(error.value ?: "") })
            // Confirming clears `confirm` before running the action, so an action that posts a new
            // confirmation is not overwritten by the clear. Dismissing only clears it.
            confirm.value?.let { (message, action) -> AlertDialog(onDismissRequest = { confirm.value = null }, confirmButton = { LumoButton("Confirmar") { confirm.value = null; action() } }, dismissButton = { LumoButton("Cancelar") { confirm.value = null } }, title = { Muted(message) }) }
        }
    }
}
