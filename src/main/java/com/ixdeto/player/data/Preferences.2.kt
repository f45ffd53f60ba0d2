package com.ixdeto.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process, since two open on one file fail.
 */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "preferences")
