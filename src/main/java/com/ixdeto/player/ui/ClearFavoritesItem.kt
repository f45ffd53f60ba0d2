/*
 * Renders a clear-favorites button that does not clear at once. A click stores a prompt paired
 * with vm::clearFavorites in confirm, so the clearing runs only when confirm's observer invokes
 * it.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearFavoritesItem(private val vm: LumoViewModel, private val confirm: MutableState<Pair<String, () -> Unit>?>) {
    @Composable
    fun LazyItemScope.Content() =LumoButton("Limpar favoritos", onClick = { confirm.value = "Remover todos os favoritos?" to vm::clearFavorites })

}
