/*
 * Invoking it only queues a confirmation. confirm receives a prompt naming the source, paired with
 * a RemoveSourceAction that calls vm.remove.
 */
package com.ixdeto.player.ui

import androidx.compose.runtime.MutableState
import com.ixdeto.player.data.Source

internal class ConfirmRemoveSourceAction(private val source: Source, private val vm: LumoViewModel, private val confirm: MutableState<Pair<String, () -> Unit>?>): () -> Unit {
    override fun invoke() { confirm.value = "Remover ${source.name} e seus favoritos e histórico?" to RemoveSourceAction(vm,source) }

}
