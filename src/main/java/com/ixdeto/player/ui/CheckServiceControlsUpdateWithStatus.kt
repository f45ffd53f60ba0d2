/*
 * Runs an update check with a busy flag raised, then stores the release and a status message. A
 * null release is reported as already up to date.
 */
package com.ixdeto.player.ui

import androidx.compose.runtime.MutableState
import com.ixdeto.player.service.Release
import java.util.concurrent.CancellationException

internal suspend fun checkServiceControlsUpdateWithStatus(
    vm: LumoViewModel,
    busyState: MutableState<Boolean>,
    releaseState: MutableState<Release?>,
    messageState: MutableState<String>,
) {
    busyState.value = true
    try {
        try {
            releaseState.value = vm.updater.check()
            messageState.value =
                if (releaseState.value == null) {
                    "Você está usando a versão mais recente compatível."
                } else {
                    "Atualização disponível."
                }
        } catch (e: CancellationException) {
            // Cancellation leaves the message unchanged, but the finally block still clears the
            // busy flag.
            throw e
        } catch (e: Exception) {
            // On failure, only the message changes and the release keeps its earlier value.
            messageState.value =
                "Não foi possível consultar atualizações. Verifique a conexão ou contate o administrador."
        }
    } finally {
        busyState.value = false
    }
}
