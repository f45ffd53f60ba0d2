/*
 * Renders a button labelled with prefs.resume as enabled or disabled, and the label follows prefs
 * when it changes. A click calls vm.resume.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdeto.player.data.Preferences

internal class ResumeItem(private val vm: LumoViewModel, private val prefs: State<Preferences>) {
    @Composable
    fun LazyItemScope.Content() =LumoButton("Retomar vídeos: ${if (prefs.value.resume) "ativado" else "desativado"}", onClick = vm::resume)

}
