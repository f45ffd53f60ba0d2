package com.ixdeto.player.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Settings(private val context: Context) {
    /**
     * These key names are what DataStore stores on disk, so renaming one drops its saved value.
     */
    private val active = PreferencesKeys.stringKey("active")
    private val auto = PreferencesKeys.booleanKey("auto_refresh")
    private val resume = PreferencesKeys.booleanKey("resume")
    private val managed = PreferencesKeys.stringKey("managed_source")
    private val revision = PreferencesKeys.longKey("managed_revision")
    private val code = PreferencesKeys.stringKey("managed_code")

    val state: Flow<Preferences> = context.store.data.map {
        // Missing keys fall back to: no active or managed source, auto refresh off, resume on,
        // revision 0.
        Preferences(it[active].orEmpty(), it[auto] ?: false, it[resume] ?: true, it[managed].orEmpty(), it[revision] ?: 0L, it[code].orEmpty())
    }

    // An empty id clears the active source only if it was the managed one.
    suspend fun managedSource(id: String, version: Long, deviceCode: String) { context.store.edit {
        if (id.isNotEmpty()) it[active] = id else if (it[active] == it[managed]) it[active] = ""
        // All four managed fields are written in the same edit, so they change together.
        it[managed] = id
        it[revision] = version
        it[code] = deviceCode
    } }

    suspend fun source(id: String) { context.store.edit { it[active] = id } }
    suspend fun auto(value: Boolean) { context.store.edit { it[auto] = value } }
    suspend fun resume(value: Boolean) { context.store.edit { it[resume] = value } }
}
