/*
 * Plays a list of candidate stream URLs one at a time with ExoPlayer inside a Compose TV box,
 * overlays a status line and reports each status change to the caller. Three counters are kept per
 * candidates list: candidateIdx picks the source, revision forces a rebuild of the same source,
 * and netRetry counts reconnects. Any change to candidate or revision builds a fresh player, and
 * the effects keyed on them dispose the old player, re-register the error listener and restart the
 * first-frame timer. The listener moves state only through these counters and status.
 */
package com.elsazo.nvrtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elsazo.nvrtv.data.PlaybackPlan
import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.Success as success
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.Warning as warning
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The timer restarts on each new candidate and on each reconnect, so every player gets its own
 * full window.
 */
private const val FIRST_FRAME_TIMEOUT_MS = 15_000L
/**
 * Reconnect delays are derived from this count. The fifth error with no rendered frame since the
 * last drop ends in Failed.
 */
private const val MAX_NET_RETRY = 4

/**
 * Plays the current entry of [candidates] and reports its state.
 *
 * On an error that [PlaybackPlan.shouldFallback] accepts, the next candidate
 * is tried. Otherwise the *same* source is reconnected with 1s/2s/4s/8s
 * backoff (max [MAX_NET_RETRY] per drop: a rendered frame starts the count
 * anew). If no frame is rendered within [FIRST_FRAME_TIMEOUT_MS], playback is
 * reported as failed.
 */
@Composable
fun VideoSurface(
    candidates: List<PlaybackPlan.Candidate>,
    modifier: Modifier = Modifier,
    showControls: Boolean = false,
    muted: Boolean = true,
    showProtocolBadge: Boolean = false,
    onStatus: (PlaybackStatus) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the list, so a new list starts with fresh state rather than keeping the old index.
    var candidateIdx by remember(candidates) { mutableIntStateOf(0) }
    var netRetry by remember(candidates) { mutableIntStateOf(0) }
    // Bumped only to make remember below build a new player for the same candidate.
    var revision by remember(candidates) { mutableIntStateOf(0) }
    var status by remember(candidates) { mutableStateOf<PlaybackStatus>(PlaybackStatus.Connecting) }

    // On each new list, playback restarts at the first candidate with zeroed counters and a
    // Connecting status.
    LaunchedEffect(candidates) {
        candidateIdx = 0; netRetry = 0; revision = 0
        status = PlaybackStatus.Connecting
    }

    // An empty list or an index past the end yields null. Then no player is built, the timeout is
    // skipped and the status stays Connecting.
    val candidate = candidates.getOrNull(candidateIdx)
    // muted is read only here, so changing it later does not affect a player that is already
    // built.
    val player = remember(candidate, revision) {
        candidate?.let { c ->
            ExoPlayer.Builder(context).build().apply {
                volume = if (muted) 0f else 1f
                setMediaItem(MediaItem.fromUri(c.url))
                prepare()
                playWhenReady = true
            }
        }
    }
    // Releases the previous player when the key changes or the composable leaves, and ignores
    // errors thrown by release.
    DisposableEffect(player) { onDispose { runCatching { player?.release() } } }

    // candidateIdx is a key so the listener is re-registered whenever it changes. netRetry is not:
    // the listener reads its current value, and resetting it must not re-register the listener of
    // a player that is playing.
    DisposableEffect(player, candidate, candidateIdx) {
        if (player == null) return@DisposableEffect onDispose { }
        // Local to this registration, so buffering after the first frame does not turn Playing
        // back into Connecting.
        var firstFrame = false
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                firstFrame = true
                // Playback has recovered, so a later drop starts counting its retries anew.
                netRetry = 0
                status = PlaybackStatus.Playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (firstFrame) return
                if (playbackState == Player.STATE_BUFFERING) status = PlaybackStatus.Connecting
            }

            override fun onPlayerError(error: PlaybackException) {
                // Falling back needs a later candidate. On the last candidate even a fallback-type
                // error goes to the reconnect branch.
                if (PlaybackPlan.shouldFallback(error.errorCode, error.errorCodeName) &&
                    candidateIdx < candidates.lastIndex
                ) {
                    // This changes candidate, so a new player and listener are made. netRetry is
                    // not reset here, so earlier reconnects still count.
                    candidateIdx += 1
                    status = PlaybackStatus.Connecting
                } else if (netRetry < MAX_NET_RETRY) {
                    val attempt = netRetry + 1
                    netRetry = attempt
                    status = PlaybackStatus.Retrying(attempt, error.shortReason())
                    scope.launch {
                        // With attempt 3 the delay is (1 shl 2) * 1000 = 4000 ms. After the delay,
                        // bumping revision rebuilds the player.
                        delay((1L shl (attempt - 1)) * 1000L)
                        revision += 1
                    }
                } else {
                    // Reached once MAX_NET_RETRY reconnects have been used with no frame in
                    // between.
                    status = PlaybackStatus.Failed("${error.shortReason()}（已重试 $MAX_NET_RETRY 次）")
                }
            }
        }
        player.addListener(listener)
        onDispose { runCatching { player.removeListener(listener) } }
    }

    // No frame within 15 s → report the source as failed.
    LaunchedEffect(candidate, revision) {
        if (candidate == null) return@LaunchedEffect
        delay(FIRST_FRAME_TIMEOUT_MS)
        // This reads the status current after the delay, so Retrying or Connecting both become
        // Failed.
        if (status !is PlaybackStatus.Playing) {
            status = PlaybackStatus.Failed("15 秒内没有画面")
        }
    }

    // Relaunched whenever status changes, which forwards each new value to the caller.
    LaunchedEffect(status) { onStatus(status) }

    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // The video view is dropped while Failed, so only the reason text remains.
        if (player != null && status !is PlaybackStatus.Failed) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = showControls
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                update = { it.player = player },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // The status text is drawn over the video in the centred box.
        when (val s = status) {
            is PlaybackStatus.Connecting ->
                StatusText("连接中…", textSecondary)
            is PlaybackStatus.Retrying ->
                StatusText("网络中断，正在重连（第 ${s.attempt} 次）…", warning)
            is PlaybackStatus.Failed ->
                StatusText(s.reason, error)
            // While playing, no text is shown. The optional badge shows the current candidate's
            // label at the top end.
            PlaybackStatus.Playing -> {
                if (showProtocolBadge) {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        contentAlignment = Alignment.TopEnd,
                    ) {
                        Text(
                            text = candidate?.label.orEmpty(),
                            color = success,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xAA000000))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusText(text: String, color: Color) {
    Text(text = text, color = color, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Checks run in order and the first substring match wins, so a name containing both TIMEOUT and
 * NETWORK gets the timeout text. A blank name falls back to the generic text.
 */
private fun PlaybackException.shortReason(): String = when {
    errorCodeName.contains("TIMEOUT") -> "连接超时"
    errorCodeName.contains("NETWORK") -> "网络中断"
    errorCodeName.contains("UNSUPPORTED") -> "编码格式本机不支持"
    errorCodeName.contains("DECODER") -> "解码器初始化失败"
    errorCodeName.contains("IO") -> "读取失败"
    else -> errorCodeName.ifBlank { "播放失败" }
}
