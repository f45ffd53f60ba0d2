/*
 * Holds the player's screen state as StateFlows built from the application's repository, settings
 * and access controller, and turns UI intents into repository and settings calls. The active
 * source is derived from stored sources and preferences, and kinds, categories, items and shelves
 * are recomputed from it with transformLatest, so a newer source or filter cancels work still
 * running for the old one. Mutating actions go through operation, which admits one job at a time
 * and reports failures through error. Two collectors on the access state apply the managed source
 * configuration and reset playback, details and busy flags when access is withdrawn.
 */
package com.ixdeto.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.ixdeto.player.LumoApp
import com.ixdeto.player.data.Media
import com.ixdeto.player.data.Preferences
import com.ixdeto.player.data.Repository
import com.ixdeto.player.data.SourceFailure
import com.ixdeto.player.data.managedSource
import com.ixdeto.player.service.AccessController
import com.ixdeto.player.service.AppUpdater
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

class LumoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process Application is not LumoApp, so this view
     * model only works inside that application.
     */
    private val app = application as LumoApp

    val repo: Repository = app.repository

    /* Autorização consultada antes de operações, detalhes e reprodução. */
    val access: AccessController = app.access
    val updater: AppUpdater = app.updater

    /**
     * Eager sharing starts collecting at construction, so settings.value holds default Preferences
     * until the stored state arrives, and auto and resume read it through value.
     */
    val settings = app.settings.state.stateIn(viewModelScope, SharingStarted.Eagerly, Preferences())
    val sources = repo.dao.sources().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /* Fonte ativa derivada das fontes cadastradas e das preferências. */
    val active = combine(sources, settings) { items, prefs ->
        items.find { it.id == prefs.source } ?: items.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /* Estado da UI não persistente. */
    val filter = MutableStateFlow(Filter())
    val busy = MutableStateFlow(false)
    val importProgress = repo.importProgress
    val error = MutableStateFlow<String?>(null)
    val detail = MutableStateFlow<Detail?>(null)
    val detailBusy = MutableStateFlow(false)
    private var detailJob: Job? = null
    internal var detailRequest = 0

    /*
     * operationJob — guarda a coroutine da operação em andamento.
     * importProgress — delegado do repositório para a UI exibir progresso real.
     */
    private var operationJob: Job? = null
    val playing = MutableStateFlow<Media?>(null)

    /* Consultas locais derivadas da fonte ativa. */
    val kinds = active.transformLatest { emitKinds(this, it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Any filter change re-emits the pair, even when only the search text changes, and
     * transformLatest cancels an emitCategories run still in progress.
     */
    val categories = combine(active, filter) { s, f -> s to f.page }.transformLatest { emitCategories(this, it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A non-blank search ignores the selected category. The page "favorites" lists favorites.
     */
    val items = combine(active, filter) { s, f -> s to if (f.search.isBlank()) f else f.copy(category = "") }
        .transformLatest { emitItems(this, it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val recent = shelf(history = true)
    val starred = shelf(favorites = true)
    val liveShelf = shelf("live")
    val movieShelf = shelf("movie")
    val seriesShelf = shelf("series")

    /* Observa o estado de acesso. */
    init {
        // The managed source configuration is applied only when the package name equals this exact
        // value; the reset collector further down runs in every case.
        if (app.packageName == "com.ixdeto.player") {
            viewModelScope.launch {
                // Applies the managed source configuration delivered with the access state.
                access.state.collect { state ->
                    if (!state.allowed) {
                        playing.value = null
                        operationJob?.cancel()
                        return@collect
                    }
                    val config = state.sourceConfig ?: return@collect
                    // If another operation is running, this emission is skipped and is only
                    // applied when a later access state arrives.
                    if (busy.value) return@collect
                    val saved = app.settings.state.first()
                    // Example: with the same code and a saved revision of 3, a config at revision
                    // 3 is ignored and one at revision 4 is applied.
                    if (saved.managedCode == state.code && saved.managedRevision >= config.revision) return@collect
                    operation {
                        stop()
                        if (config.removed) {
                            if (saved.managedSource.isNotEmpty()) repo.remove(saved.managedSource)
                            app.settings.managedSource("", config.revision, state.code)
                            navigate("home")
                        } else {
                            // The stored managed id is passed back to the repository only when it
                            // belongs to the same code; otherwise null is passed.
                            val previous = saved.managedSource.takeIf { it.isNotEmpty() && saved.managedCode == state.code }
                            val id = repo.managedSource(previous, config.name, config.address, config.user, config.password)
                            // If access is withdrawn while the source is being written, the new id
                            // is not stored and the earlier source is not removed.
                            if (!access.permitted()) return@operation
                            app.settings.managedSource(id, config.revision, state.code)
                            // The old source is removed only after the new id is stored, and only
                            // when the repository returned a different id.
                            if (saved.managedSource.isNotEmpty() && saved.managedSource != id) repo.remove(saved.managedSource)
                            navigate("home")
                        }
                    }
                }
            }
        }
        // Clears all transient state on every denied emission, cancelling the running operation so
        // its finally block also runs.
        viewModelScope.launch {
            access.state.collect { state ->
                if (!state.allowed) {
                    operationJob?.cancel()
                    operationJob = null
                    closeDetails()
                    playing.value = null
                    busy.value = false
                    detailBusy.value = false
                }
            }
        }
    }

    /* Prateleiras derivadas da fonte ativa. */
    private fun shelf(
        kind: String = "",
        favorites: Boolean = false,
        history: Boolean = false,
    ): StateFlow<List<Media>> = active.transformLatest {
        // Their collection stops 5 s after the last subscriber leaves.
        emitShelf(this, it, kind, favorites, history)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /* Intenções da interface. */
    fun navigate(page: String) {
        filter.value = Filter(page)
        closeDetails()
    }

    /**
     * Changing the search or the category resets the limit to 80, while more raises it in steps:
     * 80, 160, 240.
     */
    fun search(value: String) = filter.update { it.copy(search = value, limit = 80) }
    fun category(value: String) = filter.update { it.copy(category = value, limit = 80) }
    fun more() = filter.update { it.copy(limit = it.limit + 80) }
    fun dismiss() {
        error.value = null
    }
    /*
     * Falhas conhecidas da fonte exibem a própria mensagem. Interrupções de E/S
     * recebem uma mensagem de demora e as demais falhas uma mensagem genérica,
     * sem detalhes técnicos.
     */
    private fun failure(error: Exception) = when (error) {
        is SourceFailure -> error.message
        is InterruptedIOException -> "A fonte demorou demais para responder. Verifique a conexão e tente novamente."
        else -> "Não foi possível concluir. Verifique a conexão e os dados da fonte e tente novamente."
    }

    /**
     * Admits a single job: a call made while busy is true or access is not permitted returns at
     * once and is dropped without any message.
     */
    private fun operation(block: suspend () -> Unit) {
        if (!access.permitted() || busy.value) return
        busy.value = true
        error.value = null
        operationJob = viewModelScope.launch {
            try {
                // Caps each operation at 600000 ms, which is ten minutes.
                withTimeout(600_000) {
                    block()
                }
            } catch (timeout: TimeoutCancellationException) {
                error.value = "A importação demorou demais. Tente uma lista menor ou verifique a fonte."
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation intact; cancelImport and access
                // withdrawal end here without setting an error.
                throw error
            } catch (error: Exception) {
                this@LumoViewModel.error.value = failure(error)
            } finally {
                // Runs on success, failure, timeout and cancellation, so busy can never stay stuck
                // at true.
                busy.value = false
            }
        }
    }

    /**
     * Cancels whatever operation is running, not only imports.
     */
    fun cancelImport() {
        operationJob?.cancel()
    }

    /*
     * A fonte adicionada é gravada e em seguida tornada a fonte ativa nas
     * preferências.
     */
    fun add(
        name: String,
        type: String,
        address: String,
        user: String,
        password: String,
        done: () -> Unit,
    ) = operation {
        // done runs only when the add succeeds, because an exception thrown here skips the lines
        // below.
        val id = withContext(Dispatchers.IO) { repo.add(name, type, address, user, password) }
        app.settings.source(id)
        navigate("home")
        done()
    }

    fun refresh() = operation {
        // With no active source the operation completes without doing anything.
        active.value?.let { repo.refresh(it) }
    }

    fun select(id: String) = operation {
        app.settings.source(id)
        navigate("home")
    }

    fun remove(id: String) = operation {
        // The preferences are read before the removal so they can be compared with the removed id.
        val preferences = app.settings.state.first()
        repo.remove(id)

        /*
         * Limpa a fonte gerenciada ou a preferência pública quando apontam para
         * a fonte removida.
         */
        if (preferences.managedSource == id) {
            // Keeping the revision and code means the check in the access collector still skips a
            // configuration of the same code and revision, so a source the user removed is not
            // created again.
            app.settings.managedSource(
                "",
                preferences.managedRevision,
                preferences.managedCode,
            )
        } else if (preferences.source == id) {
            app.settings.source("")
        }
    }

    fun toggle(media: Media) {
        viewModelScope.launch {
            repo.dao.toggle(media.id)
            // Only the open detail for the same media is patched, by inverting its local favorite
            // flag instead of reloading it.
            detail.update { current ->
                if (current?.media?.id == media.id) {
                    current.copy(media = current.media.copy(favorite = !current.media.favorite))
                } else {
                    current
                }
            }
        }
    }

    fun auto() = operation {
        // The new value is the inverse of the current refresh setting, and it is used both to
        // store the setting and to schedule background refresh.
        val enabled = !settings.value.refresh
        app.settings.auto(enabled)
        app.schedule(enabled)
    }

    fun resume() = operation {
        app.settings.resume(!settings.value.resume)
    }

    fun clearHistory() = operation { repo.dao.clearHistory() }
    fun clearFavorites() = operation { repo.dao.clearFavorites() }
    fun clearCache() = operation {
        withContext(Dispatchers.IO) {
            Coil.imageLoader(app).diskCache?.clear()
            Coil.imageLoader(app).memoryCache?.clear()
        }
    }

    /*
     * O detalhe abre imediatamente com os dados locais da mídia; o restante é
     * carregado em segundo plano.
     */
    fun show(media: Media) {
        if (!access.permitted()) return
        detailJob?.cancel()
        // Each show takes a new request number, and closeDetails raises it too, so a number held
        // by an older load no longer matches detailRequest.
        val request = ++detailRequest
        // Opens at once with the locally stored description, while detailBusy marks the background
        // load.
        detail.value = Detail(media, media.description)
        detailBusy.value = true
        detailJob = viewModelScope.launch { loadAndShowDetail(media, request) }
    }

    fun closeDetails() {
        ++detailRequest
        detailJob?.cancel()
        detail.value = null
        detailBusy.value = false
    }

    fun play(media: Media) {
        viewModelScope.launch {
            // Access is refreshed before the check, so playback starts only if the latest state
            // allows it.
            access.refresh()
            if (access.permitted()) playing.value = media
        }
    }
    fun stop() {
        playing.value = null
    }
    fun progress(media: Media, position: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // Negative positions are stored as 0, so -500 becomes 0, and each save is stamped with
            // the current wall clock time.
            repo.dao.progress(media.id, position.coerceAtLeast(0), System.currentTimeMillis())
        }
    }
    suspend fun latest(id: String) = repo.dao.item(id)
}
