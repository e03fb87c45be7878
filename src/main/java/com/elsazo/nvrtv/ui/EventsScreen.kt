/*
 * Shows a TV screen of recent NVR events, where each row has a snapshot thumbnail, a severity
 * chip, the camera name, the day and time, and a description. EventsScreen asks the view model to
 * load events when it first appears and again when the refresh label is clicked. It reads
 * vm.events, eventsLoading and eventsError to choose between a placeholder message and a lazy
 * list. Each row gets its thumbnail URL from vm.eventThumbUrlFor, and a click turns the event into
 * a Camera that is passed to onOpenCamera. EventRow keeps its own focus flag, which drives its
 * border and hint color.
 */
package com.elsazo.nvrtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.elsazo.nvrtv.data.Camera
import com.elsazo.nvrtv.data.NvrEvent
import com.elsazo.nvrtv.theme.Accent as accent
import com.elsazo.nvrtv.theme.BgCard as bgCard
import com.elsazo.nvrtv.theme.BgPrimary as bgPrimary
import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.Success as success
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.TextTertiary as textTertiary
import com.elsazo.nvrtv.theme.Warning as warning

/**
 * 最近事件列表，行内带事件快照缩略图。
 * 选中事件 → 切到该相机直播。
 */
@Composable
fun EventsScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onOpenCamera: (Camera) -> Unit
) {
    // The key is the constant Unit, so the load runs once when the screen enters composition and
    // not on recomposition; after that, only the refresh label reloads.
    LaunchedEffect(Unit) { vm.loadEvents() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgPrimary)
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── 标题栏 ───────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("最近事件", color = textPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(14.dp))
            // The count is hidden for an empty list, so "0 条" never shows.
            if (vm.events.isNotEmpty()) {
                Text("${vm.events.size} 条", color = textSecondary, fontSize = 14.sp)
            }
            // This weighted spacer takes up the leftover width and pushes refresh and back to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "刷新", color = accent, fontSize = 14.sp,
                modifier = Modifier
                    .clickable { vm.loadEvents() }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
            Text(
                "返回", color = textSecondary, fontSize = 14.sp,
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        Spacer(Modifier.height(16.dp))

        // Branch order matters: the loading and error messages replace the list only while it is
        // empty. For example, with 5 events already shown and eventsLoading true, the first two
        // branches fail and the old list stays visible during the reload.
        when {
            vm.eventsLoading && vm.events.isEmpty() -> CenterBox("正在加载事件…", textSecondary)
            vm.eventsError != null && vm.events.isEmpty() -> CenterBox(vm.eventsError!!, error)
            vm.events.isEmpty() -> CenterBox("最近没有事件。有人的时候这里会自动出现记录。", textSecondary)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id ties each row's remembered focus flag to its event across reloads,
                // so ids must be unique within the list because LazyColumn rejects duplicate keys.
                items(items = vm.events, key = { it.id }) { ev ->
                    EventRow(ev, vm.eventThumbUrlFor(ev)) {
                        // 切到该相机直播
                        val cam = vm.cameras.firstOrNull { it.id == ev.cameraId }
                            ?: vm.cameras.firstOrNull { it.name == ev.cameraName }
                            ?: Camera(id = ev.cameraId, name = ev.cameraName)
                        // The camera is matched by id first, then by name, and otherwise built
                        // from the event's own id and name. So an event whose camera is not in
                        // vm.cameras still opens, and if several cameras share a name, the first
                        // one listed wins.
                        onOpenCamera(cam)
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable event card; the whole row is the click target, and onClick comes from
 * EventsScreen.
 */
@Composable
private fun EventRow(ev: NvrEvent, thumbUrl: String, onClick: () -> Unit) {
    // Each row has its own focus flag, updated by onFocusChanged, so only the focused card gets
    // the thicker accent border and the accent hint.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes before border and background so that both follow the 12dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) accent else Color(0x22FFFFFF),
                shape = shape
            )
            .background(bgCard)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 事件快照缩略图（无快照显示占位文字）
        Box(
            modifier = Modifier
                .width(148.dp)
                .height(84.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF0B0F14)),
            contentAlignment = Alignment.Center
        ) {
            // A blank URL shows the placeholder text instead of starting an image request.
            if (thumbUrl.isNotBlank()) {
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("无快照", color = textTertiary, fontSize = 11.sp)
            }
        }

        Spacer(Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SeverityChip(ev.severityLabel, ev.severity)
                Spacer(Modifier.width(8.dp))
                // A blank camera name falls back to "未知设备", so the header never shows empty text.
                Text(
                    ev.cameraName.ifBlank { "未知设备" },
                    color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(10.dp))
                Text("${ev.dayText} ${ev.timeText}", color = textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Long descriptions are cut off at two lines to keep row heights close to one another.
            Text(
                ev.displayText.ifBlank { "（无描述）" },
                color = textSecondary, fontSize = 13.sp, maxLines = 2
            )
        }

        Spacer(Modifier.width(8.dp))
        // The hint uses the same focus flag as the border, so it lights up together with the card.
        Text(
            "看实时 →",
            color = if (focused) accent else textTertiary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun SeverityChip(label: String, severity: String) {
    // The severity is lowercased first, so "Critical" becomes "critical" and maps to the error
    // color; any unknown value gets the secondary text color.
    val color = when (severity.lowercase()) {
        "info" -> success
        "warning" -> warning
        "critical" -> error
        else -> textSecondary
    }
    // The chip shows the label text but takes its color from the raw severity, so the two can
    // differ.
    Text(
        text = label,
        color = color,
        fontSize = 11.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 7.dp, vertical = 2.dp)
    )
}

@Composable
private fun CenterBox(text: String, color: Color) {
    // It fills all the space left below the header, so the message sits in the middle of that
    // area.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = color, style = MaterialTheme.typography.titleMedium)
    }
}
