/*
 * Renders an add-playlist button. Clicking only sets the shared addType state to "m3u" and leaves
 * any follow-up to whatever observes that state.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddPlaylistItem(private val addType: MutableState<String?>) {
    @Composable
    fun LazyItemScope.Content() =LumoButton("Adicionar playlist", onClick = { addType.value = "m3u" })

}
