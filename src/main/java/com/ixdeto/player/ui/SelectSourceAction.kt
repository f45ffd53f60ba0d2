/*
 * Selects its source by passing source.id to vm.select.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Source

internal class SelectSourceAction(private val vm: LumoViewModel, private val source: Source): () -> Unit {
    override fun invoke(): Unit= vm.select(source.id)

}
