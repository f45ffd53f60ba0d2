/*
 * Removes its source by passing source.id to vm.remove.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Source

internal class RemoveSourceAction(private val vm: LumoViewModel, private val source: Source): () -> Unit {
    override fun invoke(): Unit= vm.remove(source.id)

}
