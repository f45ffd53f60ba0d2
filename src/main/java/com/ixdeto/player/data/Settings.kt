/*
 * Keeps playback settings and the managed-source record in a preferences DataStore and exposes
 * them as a single flow. Each setter runs its own edit transaction, and state maps every stored
 * snapshot into one Preferences value.
 */
package com.ixdeto.player.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Settings(private val context: Context) {
    private val active = stringPreferencesKey("active")
    private val auto = booleanPreferencesKey("auto_refresh")
    private val resume = booleanPreferencesKey("resume")
    private val managed = stringPreferencesKey("managed_source")
    private val revision = longPreferencesKey("managed_revision")
    private val code = stringPreferencesKey("managed_code")

    /**
     * Missing keys fall back to defaults: empty strings, auto refresh off, resume on, and revision
     * 0.
     */
    val state: Flow<Preferences> = context.store.data.map {
        Preferences(it[active].orEmpty(), it[auto] ?: false, it[resume] ?: true, it[managed].orEmpty(), it[revision] ?: 0L, it[code].orEmpty())
    }

    // An empty id clears the active source only if it was the managed one.
    suspend fun managedSource(id: String, version: Long, deviceCode: String) { context.store.edit {
        // With active "a" and managed "a", an empty id clears active; with active "b", active
        // stays "b".
        if (id.isNotEmpty()) it[active] = id else if (it[active] == it[managed]) it[active] = ""
        it[managed] = id
        it[revision] = version
        it[code] = deviceCode
    } }

    /**
     * Changes only the active source and leaves the managed record alone.
     */
    suspend fun source(id: String) { context.store.edit { it[active] = id } }
    suspend fun auto(value: Boolean) { context.store.edit { it[auto] = value } }
    suspend fun resume(value: Boolean) { context.store.edit { it[resume] = value } }
}
