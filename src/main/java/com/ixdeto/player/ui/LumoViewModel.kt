package com.ixdeto.player.ui

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.ixdeto.player.data.Preferences
import com.ixdeto.player.data.Repository
import com.ixdeto.player.data.Source
import com.ixdeto.player.service.AccessState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LumoViewModel(private val app: LumoApp) : AndroidViewModel(app) {

    private val db = LumoDatabase.get(app)
    val repo = Repository(app, db.source(), db.title(), HttpClient())
    val settings = app.settings
    private var bootDone = false

    val sources: StateFlow<List<Source>> = db.source().all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Eager sharing gives active and the boot logic a current value without a subscriber.
     */
    val state = settings.state.stateIn(viewModelScope, SharingStarted.Eagerly, Preferences())

    // The saved source if it still exists, otherwise the first one.
    val active: StateFlow<Source?> = combine(sources, state) { sources, prefs ->
        sources.firstOrNull { it.id == prefs.source } ?: sources.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val accessState: StateFlow<AccessState?> = access.state

    val categories = combine(active, display) { source, filter -> source to filter.page }

    val items = combine(active, display) { source, filter -> source to filter }

    init {
        if (app.packageName == "com.ixdeto.player") {
            viewModelScope.launch {
                // Applies the managed source configuration delivered with the access state.
                access.state.collect { state ->
                    if (!state.allowed) {
                        // Losing access stops playback and cancels any running operation before
                        // config is considered.
                        playing.value = null
                        operationJob?.cancel()
                        return@collect
                    }
                    val config = state.sourceConfig ?: return@collect
                    // A config that arrives while busy is skipped here, not queued.
                    if (busy.value) return@collect
                    val saved = app.settings.state.first()
                    // Already applied: same code and a saved revision at least as new as the
                    // delivered one.
                    if (saved.managedCode == state.code && saved.managedRevision >= config.revision) return@collect
                    operation {
                        stop()
                        if (config.removed) {
                            if (saved.managedSource.isNotEmpty()) repo.remove(saved.managedSource)
                            app.settings.managedSource("", config.revision, state.code)
                            navigate("home")
                        } else {
                            // The earlier source is updated in place only when it was created
                            // under the same code.
                            val previous = saved.managedSource.takeIf { it.isNotEmpty() && saved.managedCode == state.code }
                            val id = repo.managedSource(previous, config.name, config.address, config.user, config.password)
                            // If access was lost meanwhile, settings keep the old revision, so
                            // this config is applied again later.
                            if (!access.permitted()) return@operation
                            app.settings.managedSource(id, config.revision, state.code)
                            // The old source is removed only after the new id is saved, and never
                            // when it is the same source.
                            if (saved.managedSource.isNotEmpty() && saved.managedSource != id) repo.remove(saved.managedSource)
                            navigate("home")
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            state.collectLatest { value ->
                if (!bootDone && value.loaded) {
                    // Only the first loaded state picks the start page; later emissions leave the
                    // page alone.
                    bootDone = true
                    if (value.onboarded) {
                        page.value = "home"
                        run(home = true)
                    } else {
                        page.value = "welcome"
                    }
                }
            }
        }
        viewModelScope.launch {
            combine(active, display) { source, filter -> source to filter.period }.collectLatest { (source, period) ->
                if (source == null) return@collectLatest
                // A non-URL source, or a period outside CHART_PERIODS, falls back to 60.
                chartRange.value = if (isUrl(source.type) && period in CHART_PERIODS) period else 60
                if (isUrl(source.type)) loadTheme(source.id, source.color, reset = false)
            }
        }
    }

    fun add(name: String, type: String, address: String, user: String, password: String) {
        viewModelScope.launch {
            val id = withContext(Dispatchers.IO) { repo.add(name, type, address, user, password) }
        }
    }

    fun clearCache() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Coil.imageLoader(app).diskCache?.clear()
                Coil.imageLoader(app).memoryCache?.clear()
            }
        }
    }

    /**
     * Keeps the latest job so losing access can cancel it; the block runs on the IO dispatcher.
     */
    fun operation(block: suspend () -> Unit) {
        operationJob = viewModelScope.launch {
            withContext(Dispatchers.IO) { block() }
        }
    }

}
