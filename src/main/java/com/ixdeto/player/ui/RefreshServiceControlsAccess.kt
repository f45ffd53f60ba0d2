/*
 * Does a single access refresh on demand, outside the periodic refresh loop.
 */
package com.ixdeto.player.ui

internal suspend fun refreshServiceControlsAccess(vm: LumoViewModel) {
    vm.access.refresh()
}
