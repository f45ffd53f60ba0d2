/*
 * Renders a button whose label shows prefs.refresh as enabled or disabled and changes when prefs
 * changes. A click calls vm.auto directly.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdeto.player.data.Preferences

internal class AutoRefreshItem(private val vm: LumoViewModel, private val prefs: State<Preferences>) {
    @Composable
    fun LazyItemScope.Content() =LumoButton("Atualizar a cada 24h: ${if (prefs.value.refresh) "ativado" else "desativado"}", onClick = vm::auto)

}
