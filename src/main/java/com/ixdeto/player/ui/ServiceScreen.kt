/*
 * Composable screens that gate playback on the view model's access state and offer device
 * registration and self-update controls. LumoRoot collects vm.access.state and shows either the
 * player, with an optional update banner, or a scrollable status page that embeds ServiceControls.
 * The status page appears when access is not allowed, when permitted() fails, or when the user has
 * opened the update view. Both composables start their release checks again whenever the lifecycle
 * reaches STARTED. An update flows through downloadAndInstallUpdate, the permission launcher
 * (which retries with the pending file) and installUpdate, which opens the system installer.
 */
package com.ixdeto.player.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import androidx.tv.material3.darkColorScheme
import com.ixdeto.player.service.Release
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun LumoRoot(vm: LumoViewModel) {
    val access by vm.access.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current
    // Holds the release found by lumoRootLifecycle, and a non-null value shows the update banner;
    // it is separate from the release state kept inside ServiceControls.
    val releaseState = remember { mutableStateOf<Release?>(null) }
    val showUpdates = remember { mutableStateOf(false) }

    LaunchedEffect(lifecycle) {
        // lumoRootLifecycle runs again each time the screen returns to STARTED and is cancelled when it
        // stops. Each return to the foreground therefore triggers a new check.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            lumoRootLifecycle(vm, releaseState)
        }
    }

    // Playback needs both the collected allowed flag and vm.access.permitted(); if either is
    // false, the status page is shown instead.
    val canPlay = access.allowed && vm.access.permitted()
    // showUpdates forces the status page even when playback is allowed; the banner button sets it
    // and "Voltar ao Lumo" clears it.
    if (canPlay && !showUpdates.value) {
        Column(Modifier.fillMaxSize().background(Background)) {
            if (releaseState.value != null) {
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The non-null assertion relies on the null check a few lines above in the
                    // same composition.
                    val release = releaseState.value!!
                    // Playback is stopped before switching to the update view, because the player
                    // is no longer composed once showUpdates is true.
                    LumoButton("Atualização disponível: ${release.versionName}", onClick = {
                        vm.stop()
                        showUpdates.value = true
                    })
                }
            }
            // weight(1f) gives the player all the height left below the optional banner row.
            Box(Modifier.weight(1f)) { LumoScreen(vm) }
        }
    } else {
        MaterialTheme(
            colorScheme = darkColorScheme(primary = Accent, background = Background, surface = Background, onSurface = Accent)
        ) {
            Column(
                Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Heading("Lumo Player")
                // Statuses other than the three listed, including ACTIVE, fall through to the
                // generic heading.
                Heading(
                    when (access.status) {
                        "CHECKING" -> "Bem-vindo ao Lumo"
                        "EXPIRED" -> "Seu teste terminou"
                        "BLOCKED" -> "Acesso bloqueado"
                        else -> "Seu acesso ao Lumo"
                    }
                )
                Muted(access.message)
                // Clearing showUpdates returns to the player only if permitted() also passes;
                // otherwise canPlay stays false and this page remains.
                if (access.allowed) LumoButton("Voltar ao Lumo", onClick = { showUpdates.value = false })
                ServiceControls(vm, initialFocus = true)
            }
        }
    }
}

@Composable
fun ServiceControls(vm: LumoViewModel, initialFocus: Boolean = false) {
    val access by vm.access.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val release = remember { mutableStateOf<Release?>(null) }
    // Holds a downloaded file that is waiting for install permission, so the permission callback
    // can resume the install.
    val pending = remember { mutableStateOf<File?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Every return from the installer sets the retry hint, whatever the result code, because the
    // outcome is not inspected.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        message.value = "Se a instalação foi cancelada, use Atualizar para tentar novamente."
    }
    // After the user returns from the permission screen, the install resumes only if a file is
    // pending and permission is no longer needed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val file = pending.value
        if (file != null && !vm.updater.needsPermission()) {
            installUpdate(installer, vm, pending, message, file)
        } else {
            message.value = "Permita que o Lumo instale atualizações e tente novamente."
        }
    }

    LaunchedEffect(lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            checkServiceControlsUpdate(vm, release)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Muted("Código deste aparelho — envie ao administrador")
        Text(access.code.ifBlank { "Aguardando conexão…" }, color = Accent, fontSize = 28.sp)
        // trialEndsAt is in seconds and is scaled to milliseconds for Date, so 90 becomes 90000;
        // zero or negative values hide the line.
        if (access.trialEndsAt > 0) Muted("Fim do teste: ${DateFormat.getDateTimeInstance().format(Date(access.trialEndsAt * 1000))}")
        if (access.status == "ACTIVE") Muted("Acesso liberado pelo administrador")
        Muted(
            "Lumo 0.2.3 · O registro envia identificador do aparelho, modelo e versão ao administrador. "
                + "Playlists e senhas das fontes não são enviadas."
        )
        // The button is disabled while a check runs, so repeated presses cannot start overlapping
        // refreshes.
        LumoButton(
            if (access.checking) "Verificando…" else "Verificar liberação",
            initialFocus = initialFocus,
            enabled = !access.checking,
            onClick = { scope.launch { refreshServiceControlsAccess(vm) } }
        )
        // busy disables both this button and the install button while a check or download is
        // running.
        LumoButton(
            if (busy.value) "Aguarde…" else "Buscar atualização",
            enabled = !busy.value,
            onClick = { scope.launch { checkServiceControlsUpdateWithStatus(vm, busy, release, message) } }
        )
        release.value?.let { current ->
            Muted("Nova versão: ${current.versionName}\n${current.notes}")
            LumoButton(
                "Atualizar para ${current.versionName}",
                enabled = !busy.value,
                onClick = {
                    scope.launch {
                        // installUpdate is passed as the callback that receives the downloaded
                        // file, sharing the same installer, pending and message state.
                        downloadAndInstallUpdate(vm, current, permission, busy, message, pending) { installUpdate(installer, vm, pending, message, it) }
                    }
                }
            )
        }
        if (message.value.isNotBlank()) Muted(message.value)
    }
}

/**
 * Builds the install intent through vm.updater and launches it. pending is cleared only after a
 * successful launch, so if the launch throws, the file stays pending and an error message is
 * shown.
 */
private fun installUpdate(
    installer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: LumoViewModel,
    pending: MutableState<File?>,
    message: MutableState<String>,
    file: File
) {
    try {
        installer.launch(vm.updater.installIntent(file))
        pending.value = null
    } catch (_: Exception) {
        message.value = "Este aparelho não conseguiu abrir o instalador. Contate o administrador."
    }
}
