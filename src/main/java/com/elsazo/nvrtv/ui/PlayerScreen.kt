/*
 * Shows a full-screen live view of one camera: it asks the view model to start a stream at the
 * current quality, turns the result into playback candidates for VideoSurface, and shows an error
 * or a waiting text until the candidates are ready. A change of camera.id or quality restarts the
 * loading effect and disposes the previous stream effect, which stops the stream that was opened
 * with the old quality. Remote keys are handled by the root Box only while the Box itself has
 * focus. ControlBar and BarButton draw the bottom bar, and its quality button flips the same state
 * that the up and down keys flip.
 */
package com.elsazo.nvrtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.elsazo.nvrtv.data.Camera
import com.elsazo.nvrtv.data.PlaybackPlan
import com.elsazo.nvrtv.theme.Accent as accent
import com.elsazo.nvrtv.theme.BgCard as bgCard
import com.elsazo.nvrtv.theme.BgPrimary as bgPrimary
import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.TextTertiary as textTertiary
import com.elsazo.nvrtv.ui.components.PlaybackStatus
import com.elsazo.nvrtv.ui.components.VideoSurface
import kotlinx.coroutines.CancellationException

@Composable
fun PlayerScreen(
    camera: Camera,
    vm: MainViewModel,
    onBack: () -> Unit,
    onVoice: () -> Unit,
) {
    // These three values are keyed on camera.id, so stepping to another camera resets quality to
    // vm.preferQuality and clears the old list and error. showControls and protocolLabel are not
    // keyed, so they carry over until VideoSurface reports a status.
    var quality by remember(camera.id) { mutableStateOf(vm.preferQuality) }
    var candidates by remember(camera.id) { mutableStateOf(emptyList<PlaybackPlan.Candidate>()) }
    var loadError by remember(camera.id) { mutableStateOf<String?>(null) }
    var showControls by remember { mutableStateOf(true) }
    var protocolLabel by remember { mutableStateOf("") }

    val rootFocus = remember { FocusRequester() }
    // Mirrors whether the root Box holds focus; the key handler checks it before acting.
    var rootFocused by remember { mutableStateOf(false) }

    // 拉流：成功后生成候选播放链，失败则显示错误
    LaunchedEffect(camera.id, quality) {
        // Clearing both values first makes the body show the waiting text while a new stream is
        // requested, for example right after a quality toggle.
        loadError = null
        candidates = emptyList()
        // runCatching also catches the CancellationException thrown when camera.id or quality
        // changes mid-call; the check keeps that case from being shown as an error.
        runCatching { vm.startStream(camera, quality) }
            .onSuccess { r -> candidates = PlaybackPlan.candidates(r, vm.mediaBase, quality) }
            .onFailure { e -> if (e !is CancellationException) loadError = e.message ?: "拉流失败" }
    }

    // 离开画面时停流
    DisposableEffect(camera.id, quality) {
        // Captures the quality this effect was keyed on. On a switch from "main" to "sub", this
        // onDispose stops the "main" stream while the new effect starts "sub".
        val started = quality
        onDispose { vm.stopStream(camera, started) }
    }

    // If the root cannot take focus, the failure is ignored and the screen still renders.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }

    // 返回键：控制条隐藏时先显示控制条，显示时才返回
    BackHandler {
        // From the hidden state, leaving takes two Back presses: the first shows the bar, the
        // second calls onBack.
        if (showControls) onBack() else showControls = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onFocusChanged { rootFocused = it.isFocused }
            .focusable()
            .onKeyEvent { ev ->
                // Keys act only while the root itself has focus: a key that a bar button leaves
                // unconsumed moves focus within the bar and must not also step or switch.
                if (!rootFocused) return@onKeyEvent false
                // Only KeyUp acts, so one press acts once. KeyDown of those keys is consumed too, or
                // Compose would move focus on it (OK would enter the bar and click its first
                // button). Returning true stops the key from reaching other handlers.
                val up = ev.type == KeyEventType.KeyUp
                when (ev.key) {
                    Key.DirectionLeft -> { if (up) vm.stepCamera(-1); true }
                    Key.DirectionRight -> { if (up) vm.stepCamera(1); true }
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Only "main" and "sub" alternate here; any other value becomes "main".
                        // Each change restarts both effects above.
                        if (up) quality = if (quality == "main") "sub" else "main"; true
                    }
                    Key.Enter, Key.DirectionCenter -> { if (up) showControls = !showControls; true }
                    else -> false
                }
            }
    ) {
        // The error takes precedence, and because the load clears both values first, a reload
        // always passes through the waiting text.
        if (loadError != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(loadError!!, color = error, style = MaterialTheme.typography.titleMedium)
            }
        } else if (candidates.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("正在建立取流…", color = textSecondary, style = MaterialTheme.typography.titleMedium)
            }
        } else {
            // showControls = false refers to VideoSurface's own controls, not this screen's bar.
            // protocolLabel gets the first candidate's label on Playing and is cleared on any
            // other status.
            VideoSurface(
                candidates,
                Modifier.fillMaxSize(),
                showControls = false,
                muted = false,
                showProtocolBadge = true,
                onStatus = { st ->
                    protocolLabel = when (st) {
                        is PlaybackStatus.Playing ->
                            candidates.firstOrNull()?.label ?: ""
                        else -> ""
                    }
                },
            )
        }

        // 底部控制条：机位名 + 清晰度 + 语音 + 返回 + 隐藏
        if (showControls) {
            // Drawn after the video, so it overlays the bottom of the picture.
            ControlBar(
                camera = camera,
                quality = quality,
                protocolLabel = protocolLabel,
                onToggleQuality = {
                    quality = if (quality == "main") "sub" else "main"
                },
                onVoice = onVoice,
                onBack = onBack,
                onHide = { showControls = false },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        } else {
            // 隐藏状态下给一个提示
            Text(
                "按 OK 显示控制条",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                color = textTertiary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Stateless: every action is a lambda passed in by PlayerScreen. While a button has focus, the
 * root handler returns false, so the D-pad moves between buttons instead of changing camera.
 */
@Composable
private fun ControlBar(
    camera: Camera,
    quality: String,
    protocolLabel: String,
    onToggleQuality: () -> Unit,
    onVoice: () -> Unit,
    onBack: () -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 0xE6000000 is ARGB black at alpha 230/255, about 90% opaque, so the video stays faintly
    // visible behind the bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xE6000000))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column {
            Text(
                camera.name.ifBlank { "未命名" },
                color = textPrimary, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(2.dp))
            // Blank parts are dropped before joining. For example, resolution "1920x1080", codec
            // "H.265" and a blank label give "1920x1080 · H.265"; if all three are blank, "—" is
            // shown.
            val info = listOfNotNull(
                camera.resolution.takeIf { it.isNotBlank() },
                camera.codec.takeIf { it.isNotBlank() },
                protocolLabel.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(info.ifBlank { "—" }, color = textSecondary, fontSize = 12.sp)
        }
        // The weighted spacer takes all the free width, pushing the buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // "main" shows 高清, and every other value shows 流畅, matching the toggle rule in
        // PlayerScreen.
        BarButton(
            label = if (quality == "main") "高清（↑↓ 切换）" else "流畅（↑↓ 切换）",
            onClick = onToggleQuality,
        )
        BarButton(label = "语音", onClick = onVoice)
        BarButton(label = "返回", onClick = onBack)
        BarButton(label = "隐藏", onClick = onHide)
    }
}

@Composable
private fun BarButton(label: String, onClick: () -> Unit) {
    // Drives the accent-versus-card colours. onFocusChanged sits before clickable so it observes
    // the focus target that clickable adds.
    var focused by remember { mutableStateOf(false) }
    Text(
        text = label,
        modifier = Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) accent else bgCard)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (focused) bgPrimary else textPrimary,
        fontSize = 14.sp,
    )
}
