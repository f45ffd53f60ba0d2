/*
 * Runs one update check and stores its result in the release state; any error other than
 * cancellation is swallowed.
 */
package com.ixdeto.player.ui

import androidx.compose.runtime.MutableState
import com.ixdeto.player.service.Release
import java.util.concurrent.CancellationException

internal suspend fun checkServiceControlsUpdate(
    vm: LumoViewModel,
    releaseState: MutableState<Release?>,
) {
    try {
        releaseState.value = vm.updater.check()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation still stops the calling coroutine.
        throw e
    } catch (e: Exception) {
        // A failed update check leaves the release unchanged.
    }
}
