/*
 * Launches three coroutines in the receiver scope and then suspends. They stop only when that
 * scope is cancelled.
 */
package com.ixdeto.player.ui

import androidx.compose.runtime.MutableState
import com.ixdeto.player.service.Release
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.lumoRootLifecycle(
    vm: LumoViewModel,
    availableState: MutableState<Release?>,
) {
    launch {
        // Refreshes access at once and then every 60 seconds.
        while (isActive) {
            vm.access.refresh()
            delay(60_000L)
        }
    }

    launch {
        // Every 500 ms, expires access and calls stop while access is not permitted, so stop
        // repeats each tick.
        while (isActive) {
            vm.access.expire()
            if (vm.access.permitted().not()) {
                vm.stop()
            }
            delay(500L)
        }
    }

    // A single update check at startup, with errors ignored.
    launch {
        try {
            availableState.value = vm.updater.check()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed update check leaves the available release unchanged.
        }
    }

    // Returns only through cancellation.
    awaitCancellation()
}
