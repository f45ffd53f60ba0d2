package com.ixdeto.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.ixdeto.player.data.Source

@Composable
fun SettingsHeader() = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Heading("Configurações")
    Muted("Fontes, atualização automática e reprodução.")
}

@Composable
fun SettingsSourcesTitle() = Text("Fontes", color = Color.White, fontSize = 20.sp)

/**
 * The active source is marked; selecting and removing go through their actions, and removing
 * asks first.
 */
@Composable
internal fun SourcePill(vm: LumoViewModel, source: Source, active: Source?, busy: Boolean, confirm: MutableState<Pair<String, () -> Unit>?>) =
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        val current = source.id == active?.id
        LumoButton(if (current) "${source.name} · ativa" else source.name, selected = current, enabled = !busy, onClick = SelectSourceAction(vm, source))
        Muted(when (source.type) { "xtream" -> "Conta Xtream"; "file" -> "Arquivo M3U"; else -> "URL M3U" })
        LumoButton("Remover", enabled = !busy, onClick = ConfirmRemoveSourceAction(source, vm, confirm))
    }

@Composable
fun SettingsDanger(vm: LumoViewModel, confirm: MutableState<Pair<String, () -> Unit>?>) =
    LumoButton("Limpar histórico") { confirm.value = "Limpar todo o histórico?" to vm::clearHistory }

@Composable
fun SettingsReset(vm: LumoViewModel, confirm: MutableState<Pair<String, () -> Unit>?>) =
    LumoButton("Limpar cache de imagens") { confirm.value = "Limpar o cache de imagens?" to vm::clearCache }

@Composable
fun SettingsAbout() = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text("Sobre", color = Color.White, fontSize = 20.sp)
    Muted("Lumo Player 0.2.3 · player pessoal para as suas próprias fontes IPTV.")
}

@Composable
fun SettingsLegal() = Muted("O registro envia identificador do aparelho, modelo e versão ao administrador. Playlists e senhas das fontes não são enviadas.")
