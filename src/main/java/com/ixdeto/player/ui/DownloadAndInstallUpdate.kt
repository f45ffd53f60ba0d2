/*
 * Runs one update attempt against UI state. It marks the screen busy, downloads the release
 * through the view model's updater and records the file as pending. It then launches the
 * permission request or installs directly, and the finally block clears busy on success, failure
 * or cancellation.
 */
package com.ixdeto.player.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.ixdeto.player.service.Release
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Downloads [update], stores it as the pending file and either requests the install
 * permission or hands the file to [install].
 */
internal suspend fun downloadAndInstallUpdate(
    vm: LumoViewModel,
    update: Release,
    permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    pending: MutableState<File?>,
    install: (File) -> Unit,
) {
    busy.value = true
    message.value = "Baixando e verificando a atualização…"
    try {
        val file = vm.updater.download(update)
        // Set before branching, so the file stays recorded even when installation must wait on the
        // permission request.
        pending.value = file
        if (vm.updater.needsPermission()) permission.launch(vm.updater.permissionIntent())
        else install(file)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a failed
        // download; this catch must stay ahead of the generic Exception catch.
        throw error
    } catch (_: Exception) {
        message.value =
            "Não foi possível baixar ou instalar uma atualização válida. Tente novamente ou contate o administrador."
    } finally {
        busy.value = false
    }
}
