/*
 * Holds the app's settings as a value with defaults, where resume defaults to true and the rest
 * are empty, false or zero. It also exposes a DataStore backed by the "preferences" file.
 */
package com.ixdeto.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences as StoredPreferences
import androidx.datastore.preferences.preferencesDataStore

data class Preferences(
    val source: String = "",
    val refresh: Boolean = false,
    val resume: Boolean = true,
    val managedSource: String = "",
    val managedRevision: Long = 0,
    val managedCode: String = "",
)

internal val Context.store: DataStore<StoredPreferences> by preferencesDataStore(name = "preferences")
