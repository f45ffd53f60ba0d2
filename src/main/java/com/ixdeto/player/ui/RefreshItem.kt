/*
 * Renders a refresh button for the active playlist. It switches its label while busy, and it is
 * disabled while busy or when no source is active.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdeto.player.data.Source

internal class RefreshItem(private val vm: LumoViewModel, private val busy: State<Boolean>, private val active: State<Source?>) {
    @Composable
    fun LazyItemScope.Content() {val busy = busy.value
        LumoButton(
            if (busy) "Atualizando…" else "Atualizar playlist ativa",
            enabled = !busy && active.value != null,
            onClick = vm::refresh
        )
    }
}
