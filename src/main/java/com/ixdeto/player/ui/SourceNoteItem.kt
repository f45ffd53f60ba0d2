/*
 * Shows a muted note about an administrator-sent source only when prefs.managedSource is
 * non-empty, and renders nothing otherwise. The check runs again when prefs changes.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdeto.player.data.Preferences

internal class SourceNoteItem(private val prefs: State<Preferences>) {
    @Composable
    fun LazyItemScope.Content() {if (prefs.value.managedSource.isNotEmpty()) Muted("Uma fonte foi enviada pelo administrador. Você também pode adicionar ou selecionar suas próprias fontes.")
    }
}
