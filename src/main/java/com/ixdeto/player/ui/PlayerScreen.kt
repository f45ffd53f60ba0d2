/*
 * Plays one media item full screen on a TV, with a single ExoPlayer created once per screen and
 * released when it leaves. Each new item id loads a decrypted stream into that same player, and
 * listener callbacks set the loading, error and started flags that choose the overlay.
 * saveProgress reports the position to the view model on back, every 10 seconds, on lifecycle
 * pause, on channel switch and on disposal. Remote keys on the view switch live channels through
 * playNextChannel, which reads the current item and list through updated state, because the view
 * is created only once.
 */
package com.ixdeto.player.ui

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.ixdeto.player.data.Media
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun PlayerScreen(vm: LumoViewModel, item: Media, channels: List<Media>, resume: Boolean) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var error by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var started by remember { mutableStateOf(false) }
    var showLoading by remember { mutableStateOf(false) }
    // Buffer settings in DefaultLoadControl order: keep at least 15 s and at most 45 s buffered,
    // start after 2.5 s, resume after a rebuffer at 5 s, and aim for 24 MiB (25,165,824 bytes).
    val player = remember {
        ExoPlayer.Builder(context)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 45_000, 2_500, 5_000)
                    .setTargetBufferBytes(24 * 1024 * 1024)
                    .build()
            )
            .build().also {
            // The true flag lets the player manage audio focus.
            it.setAudioAttributes(AudioAttributes.DEFAULT, true)
            it.setHandleAudioBecomingNoisy(true)
        }
    }
    var view by remember { mutableStateOf<PlayerView?>(null) }
    // The key handler and the periodic save outlive recompositions, so they read these holders to
    // see the newest item and channel list.
    val current = rememberUpdatedState(item)
    val channelList = rememberUpdatedState(channels)
    // The first back press only hides visible controls; a back press with the controls hidden
    // saves progress and stops.
    BackHandler {
        val v = view
        if (v?.isControllerFullyVisible == true) v.hideController() else {
            saveProgress(vm, player, current)
            vm.stop()
        }
    }
    // Runs again on every item id change and reuses the same player; the stored copy from the view
    // model is preferred because its position may be newer.
    LaunchedEffect(item.id) {
        error = false; loading = true
        started = false
        try {
            val latest = vm.latest(item.id) ?: item
            val uri = vm.repo.vault.decrypt(latest.stream)
            player.setMediaItem(
                MediaItem.Builder().setUri(uri)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).build()).build()
            )
            // Live items always start at the live point, so no seek.
            if (resume && item.kind != "live") player.seekTo(latest.position)
            player.prepare(); player.playWhenReady = true
            // The starting position is reported right away, before any periodic save.
            vm.progress(item, latest.position)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = true; loading = false
        }
    }
    // Each change restarts this effect and cancels a pending delay, so a buffer shorter than 750
    // ms never shows the text.
    LaunchedEffect(loading, error, item.id) {
        showLoading = false
        if (loading && !error) { delay(750); showLoading = true }
    }
    LaunchedEffect(item.id, player) {
        // Ends only when the item changes or the screen leaves composition.
        while (true) { delay(10_000); saveProgress(vm, player, current) }
    }
    // player is remembered, so this setup runs once and its disposal runs once.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Every state other than buffering clears loading, including idle and ended.
                loading = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) error = false
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only ever set to true here and reset per item; it picks which loading text
                // appears.
                if (isPlaying) started = true
            }

            override fun onPlayerError(failure: PlaybackException) {
                error = true; loading = false
            }
        }
        player.addListener(listener)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                saveProgress(vm, player, current)
                player.pause()
            }
        }
        lifecycle.addObserver(observer)
        // Progress is saved first because it reads the player's position, which is not available
        // after release.
        onDispose {
            saveProgress(vm, player, current)
            lifecycle.removeObserver(observer)
            player.removeListener(listener)
            view?.player = null
            player.release()
        }
    }
    val exoPlayer = player
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = {
                object : PlayerView(it) {
                    /**
                     * Only key-down events are handled. Channel keys are always consumed, even for
                     * non-live items where playNextChannel does nothing.
                     */
                    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            when (event.keyCode) {
                                KeyEvent.KEYCODE_CHANNEL_UP -> { playNextChannel(vm, current, channelList, exoPlayer, 1); return true }
                                KeyEvent.KEYCODE_CHANNEL_DOWN -> { playNextChannel(vm, current, channelList, exoPlayer, -1); return true }
                                // D-pad up and down switch channels only for live items with the
                                // controls hidden; otherwise they reach the controls.
                                KeyEvent.KEYCODE_DPAD_UP -> if (!isControllerFullyVisible && current.value.kind == "live") { playNextChannel(vm, current, channelList, exoPlayer, 1); return true }
                                KeyEvent.KEYCODE_DPAD_DOWN -> if (!isControllerFullyVisible && current.value.kind == "live") { playNextChannel(vm, current, channelList, exoPlayer, -1); return true }
                            }
                        }
                        return super.dispatchKeyEvent(event)
                    }
                }.also {
                    it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    it.player = exoPlayer
                    it.setShowSubtitleButton(true)
                    it.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    it.setControllerAutoShow(true)
                    it.setControllerShowTimeoutMs(4000)
                    it.setShowNextButton(false)
                    it.setShowPreviousButton(false)
                    it.setKeepScreenOn(true)
                    it.requestFocus()
                    // Stored so BackHandler can check and hide the controls.
                    view = it
                }
            }, update = { it.player = player }, modifier = Modifier.fillMaxSize()
        )
        if (loading && showLoading && !error) Text(
            if (started) "Carregando vídeo…" else "Conectando…",
            Modifier.padding(32.dp),
            color = Accent
        )
        if (error) Column(
            Modifier.fillMaxSize().background(Color(0xED0C1010)).padding(48.dp),
            Arrangement.Center,
            Alignment.Start
        ) {
            Heading("Não foi possível reproduzir")
            Muted("Verifique a conexão. O formato ou codec também pode não ser suportado por esta TV.")
            Spacer(Modifier.height(24.dp))
            LumoButton("Tentar novamente", primary = true) {
                // Prepares the media item already set again; no new load runs, because the item id
                // is unchanged.
                error = false; exoPlayer.prepare(); exoPlayer.play()
            }
            LumoButton("Voltar") { saveProgress(vm, player, current); vm.stop() }
        }
    }
}

/**
 * Live items, and items whose playback has ended, save position 0.
 */
private fun saveProgress(vm: LumoViewModel, player: ExoPlayer, current: State<Media>) =
    vm.progress(
        current.value,
        if (current.value.kind != "live" && player.playbackState != Player.STATE_ENDED) player.currentPosition else 0
    )

private fun playNextChannel(vm: LumoViewModel, current: State<Media>, channelList: State<List<Media>>, player: ExoPlayer, direction: Int) {
    if (current.value.kind != "live") return
    // Wraparound example with 5 live channels: from index 0 going down, (0 − 1 + 5) % 5 = 4; from
    // index 4 going up, (4 + 1 + 5) % 5 = 0.
    val live = channelList.value.filter { it.kind == "live" }
    val i = live.indexOfFirst { it.id == current.value.id }
    // If the current item is not in the live list, nothing happens.
    if (i < 0 || live.isEmpty()) return
    saveProgress(vm, player, current)
    vm.play(live[(i + direction + live.size) % live.size])
}
