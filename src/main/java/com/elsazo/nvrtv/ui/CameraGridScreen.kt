/*
 * Renders the TV camera grid: a header with online counts and action labels, then either a
 * centered hint or a lazy grid of camera tiles. On entry the screen asks the view model to
 * refresh, and while grid live preview is on it fetches playback candidates for every camera at
 * once into a state map keyed by camera id. Each tile reads its own entry to choose between a
 * placeholder and a muted VideoSurface. Focus moves to the first tile when cameras arrive, and
 * each focused tile is reported back through setFocused, while a click hands the camera to
 * onSelect.
 */
package com.elsazo.nvrtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elsazo.nvrtv.data.Camera
import com.elsazo.nvrtv.data.PlaybackPlan
import com.elsazo.nvrtv.theme.Accent as accent
import com.elsazo.nvrtv.theme.BgCard as bgCard
import com.elsazo.nvrtv.theme.BgElevated as bgElevated
import com.elsazo.nvrtv.theme.BgPrimary as bgPrimary
import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.Success as success
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.TextTertiary as textTertiary
import com.elsazo.nvrtv.theme.Warning as warning
import com.elsazo.nvrtv.ui.components.VideoSurface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun CameraGridScreen(
    vm: MainViewModel,
    onSelect: (Camera) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenEvents: () -> Unit,
    onVoice: () -> Unit,
) {
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    // Sub-stream candidates per camera, filled in while live preview is on.
    val plans = remember { mutableStateMapOf<Long, List<PlaybackPlan.Candidate>>() }
    val cameras = vm.cameras
    val livePreview = vm.gridLivePreview
    // Keyed on both the camera list and the preview flag, so a change to either cancels in-flight
    // fetches and restarts. Clearing first makes every tile fall back to the connecting
    // placeholder until its new result lands, and with preview off the map stays empty.
    LaunchedEffect(cameras, livePreview) {
        plans.clear()
        if (!vm.gridLivePreview) return@LaunchedEffect
        // Waits for all per-camera launches; because non-cancellation failures are caught inside
        // each child, one camera's failed lookup does not cancel its siblings.
        coroutineScope {
            vm.cameras.map { cam ->
                launch {
                    // A failed lookup is stored as an empty list, not left absent. The tile then
                    // shows a failure message instead of staying on "connecting". A cancelled
                    // fetch stores nothing, so it can't overwrite the restarted effect's result.
                    val list = runCatching { vm.candidatesFor(cam) }
                        .getOrElse { if (it is CancellationException) throw it else emptyList() }
                    // Writing to the snapshot state map recomposes only the tiles that read this
                    // camera's key.
                    plans[cam.id] = list
                }
            }
        }
    }

    // Attached only to the first tile, so initial focus lands at the top-left of the grid.
    val firstTile = remember { FocusRequester() }
    LaunchedEffect(vm.cameras) {
        // Runs again whenever the camera list changes; runCatching absorbs the exception
        // requestFocus throws if the requester is not yet attached to a composed tile.
        if (vm.cameras.isNotEmpty()) runCatching { firstTile.requestFocus() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(bgPrimary)
            .padding(28.dp),
    ) {
        GridHeader(vm, onOpenEvents, onOpenSettings, onVoice)
        Spacer(Modifier.height(18.dp))
        // A non-empty list is always shown, even with an error or a refresh in progress; with no
        // cameras, an error wins over the loading hint, which wins over the empty hint.
        if (vm.cameras.isEmpty() && vm.camerasError != null) {
            CenterHint(vm.camerasError!!, error)
        } else if (vm.cameras.isEmpty() && vm.refreshing) {
            CenterHint("正在获取设备…", textSecondary)
        } else if (vm.cameras.isEmpty()) {
            CenterHint("还没有设备。请先在 Web 端或手机端添加摄像头。", textSecondary)
        } else {
            // For example, 5 cameras give 3 fixed columns, so the grid fills two rows of three
            // with one empty slot.
            val cols = columnCount(vm.cameras.size)
            LazyVerticalGrid(
                columns = GridCells.Fixed(cols),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying by id keeps each tile's remembered focus state attached to the same
                // camera when the list is reordered or refreshed.
                items(vm.cameras, key = { it.id }) { cam ->
                    CameraTile(
                        cam = cam,
                        candidates = plans[cam.id],
                        livePreview = vm.gridLivePreview,
                        isHighlighted = vm.voice.highlight?.cameraId == cam.id,
                        focusRequester = if (vm.cameras.firstOrNull()?.id == cam.id) firstTile else null,
                        onFocus = { vm.setFocused(cam) },
                        onClick = { onSelect(cam) },
                    )
                }
            }
        }
    }
}

/**
 * Zero or negative counts fall into the first branch and yield 1, though the grid is only built
 * for a non-empty list; 10 or more cameras give 4 columns.
 */
private fun columnCount(n: Int): Int = when {
    n <= 1 -> 1
    n <= 2 -> 2
    n <= 4 -> 2          // 3–4 → 2×2
    n <= 9 -> 3          // 5–9 → 3×3
    else -> 4
}

@Composable
private fun GridHeader(
    vm: MainViewModel,
    onOpenEvents: () -> Unit,
    onOpenSettings: () -> Unit,
    onVoice: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("监控画面", style = MaterialTheme.typography.headlineSmall, color = textPrimary)
        Spacer(Modifier.width(14.dp))
        Text(
            "${vm.stats.online}/${vm.stats.total} 在线",
            style = MaterialTheme.typography.bodyMedium,
            color = if (vm.stats.online == vm.stats.total && vm.stats.total > 0) success else warning,
        )
        if (vm.refreshing) {
            Spacer(Modifier.width(12.dp))
            Text("刷新中…", style = MaterialTheme.typography.bodySmall, color = textTertiary)
        }
        Spacer(Modifier.weight(1f))
        // When voice is disabled the label is greyed and its clickable is disabled, so it cannot
        // be activated.
        HeaderAction("语音", onVoice, enabled = vm.voiceEnabled)
        HeaderAction("事件", onOpenEvents)
        HeaderAction("设置", onOpenSettings)
        HeaderAction("刷新", { vm.refresh() })
    }
}

@Composable
private fun HeaderAction(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Local focus flag drives both the text colour and the highlight background.
    var focused by remember { mutableStateOf(false) }
    // The background sits before the inner padding, so the focused highlight covers the padded
    // area; onFocusChanged sits before clickable so it observes the focus of the clickable node.
    Text(
        label,
        style = MaterialTheme.typography.bodyMedium,
        color = when {
            !enabled -> textTertiary
            focused -> accent
            else -> textSecondary
        },
        modifier = Modifier
            .padding(start = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) bgElevated else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
private fun CameraTile(
    cam: Camera,
    candidates: List<PlaybackPlan.Candidate>?,
    livePreview: Boolean,
    isHighlighted: Boolean,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Focus takes precedence over voice highlight, and otherwise the border is still drawn but
    // transparent; only focus thickens it from 2 to 3 dp.
    val borderColor = when {
        focused -> accent
        isHighlighted -> accent.copy(alpha = 0.5f)
        else -> Color.Transparent
    }
    Box(
        Modifier
            .aspectRatio(16f / 9f)
            .clip(shape)
            .border(if (focused) 3.dp else 2.dp, borderColor, shape)
            .background(bgCard)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // onFocus fires only when focus is gained, not when it is lost.
                if (it.isFocused) onFocus()
            }
            .clickable(onClick = onClick),
    ) {
        // Drawn first, so the status row and name bar below overlay it. A null entry means no
        // result yet; an empty list means the lookup finished with nothing, and the message then
        // blames a missing sub-stream when the camera has none, otherwise a generic fetch failure.
        when {
            !livePreview -> TilePlaceholder("实时预览已关闭", textTertiary)
            candidates == null -> TilePlaceholder("连接中…", textSecondary)
            candidates.isEmpty() -> {
                val msg = if (!cam.hasSubStream) "该设备未配置子码流" else "取流失败"
                TilePlaceholder(msg, textTertiary)
            }
            else -> VideoSurface(candidates, Modifier.fillMaxSize(), muted = true)
        }

        // Status dot + status text overlay, top-left.
        Row(
            Modifier.align(Alignment.TopStart).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(9.dp)
                    .height(9.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(if (cam.isOnline) success else error),
            )
            Spacer(Modifier.width(7.dp))
            // Recording takes precedence over online in both text and colour, while the dot beside
            // it reflects only isOnline.
            val statusText = if (cam.isRecording) "录像中" else if (cam.isOnline) "在线" else "离线"
            Text(
                statusText,
                fontSize = 12.sp,
                color = if (cam.isRecording) error else if (cam.isOnline) success else error,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x99000000))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }

        // Name + meta bar at the bottom on a translucent scrim.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(cam.name.ifBlank { "未命名" }, fontSize = 17.sp, color = textPrimary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            // Blank fields are dropped before joining, so a camera with only ip and codec shows
            // "ip · codec"; if all three are blank, the dash below is shown.
            val meta = listOfNotNull(
                cam.ip.takeIf { it.isNotBlank() },
                cam.resolution.takeIf { it.isNotBlank() },
                cam.codec.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(meta.ifBlank { "—" }, fontSize = 12.sp, color = textSecondary)
        }
    }
}

@Composable
private fun BoxScope.TilePlaceholder(text: String, color: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, fontSize = 13.sp, color = color)
    }
}

@Composable
private fun CenterHint(text: String, color: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.titleMedium, color = color)
    }
}
