/*
 * Renders the settings page and drives it from the shared MainViewModel. Edits to quality, grid
 * preview and voice go straight to the view model. The server address is different: it stays in
 * local text state until the test button passes it through vm.applyServer and then probes it. A
 * LAN scan and a connection test each run on a composition-scoped coroutine. Each reports progress
 * through its own local state, which the two `when` blocks under the address row turn into hint
 * lines.
 */
package com.elsazo.nvrtv.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elsazo.nvrtv.data.ServerDiscovery
import com.elsazo.nvrtv.theme.BgPrimary
import com.elsazo.nvrtv.theme.Error
import com.elsazo.nvrtv.theme.Success
import com.elsazo.nvrtv.theme.TextPrimary
import com.elsazo.nvrtv.theme.TextSecondary
import com.elsazo.nvrtv.theme.TextTertiary
import com.elsazo.nvrtv.theme.Warning
import com.elsazo.nvrtv.ui.components.SectionTitle
import com.elsazo.nvrtv.ui.components.SettingRow
import com.elsazo.nvrtv.ui.components.TvOutlineButton
import com.elsazo.nvrtv.ui.components.TvPrimaryButton
import com.elsazo.nvrtv.ui.components.TvSegmented
import com.elsazo.nvrtv.ui.components.TvTextField
import com.elsazo.nvrtv.voice.VoiceInput
import kotlinx.coroutines.launch

/** Settings: server address (+LAN auto-discovery), stream quality, grid live preview, voice, account. */
@Composable
fun SettingsScreen(vm: MainViewModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Prefills the field with the configured address only when one exists, so a fresh install
    // starts blank and shows the placeholder instead.
    var input by remember { mutableStateOf(if (vm.isServerConfigured()) vm.serverConfig.display else "") }
    // TestState and ScanState are separate so a scan result and a test result can show at the same
    // time, one under the other.
    var testState by remember { mutableStateOf<TestState>(TestState.Idle) }
    // Both states live in remember, not in the view model, so they reset to Idle whenever this
    // screen leaves and re-enters composition.
    var scanState by remember { mutableStateOf<ScanState>(ScanState.Idle) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgPrimary)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 56.dp, vertical = 28.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("设置", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            TvPrimaryButton("完成", onDone, modifier = Modifier.width(120.dp))
        }

        SectionTitle("服务器（跑在本机的 Mac 上）")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TvTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = "192.168.3.238 或 192.168.3.238:8080",
                modifier = Modifier.weight(1f),
                keyboardType = KeyboardType.Uri
            )
            Spacer(Modifier.width(10.dp))
            // The button is disabled while Scanning, so a second scan cannot start on top of a
            // running one.
            val scanBusy = scanState is ScanState.Scanning
            TvOutlineButton(
                if (scanBusy) "扫描中…" else "自动发现",
                onClick = {
                    scanState = ScanState.Scanning(0, 0)
                    scope.launch {
                        // The callback overwrites the state with each (done, total) pair. For
                        // example, 12 of 254 probed renders as "12/254" in the hint below.
                        val found = ServerDiscovery.scan { done, total -> scanState = ScanState.Scanning(done, total) }
                        // An empty result becomes ScanState.Empty, so the user sees a warning
                        // instead of a blank list.
                        scanState = if (found.isEmpty()) ScanState.Empty else ScanState.Found(found)
                    }
                },
                enabled = !scanBusy
            )
            Spacer(Modifier.width(10.dp))
            TvOutlineButton(
                "测试连接",
                onClick = {
                    val err = vm.applyServer(input)
                    if (err != null) {
                        // applyServer returns a validation message or null. The message is shown
                        // as-is and no probe runs.
                        testState = TestState.Bad(err)
                    } else {
                        // Setting Testing before launching disables this button at once, so a
                        // double press cannot start two probes.
                        testState = TestState.Testing
                        scope.launch {
                            // The outcome is read from vm.connection after the suspend call
                            // returns, not from a return value. Any state other than Ok or Failed
                            // is reported as a generic failure.
                            vm.probeConnection()
                            testState = when (val c = vm.connection) {
                                is ConnectionState.Ok -> TestState.Ok
                                is ConnectionState.Failed -> TestState.Bad(c.reason)
                                else -> TestState.Bad("未知状态")
                            }
                        }
                    }
                },
                enabled = testState !is TestState.Testing
            )
        }

        when (val s = scanState) {
            is ScanState.Scanning -> Hint("正在扫描局域网… ${s.done}/${s.total}", TextSecondary)
            ScanState.Empty -> Hint("本网段没扫到 NVR 服务器。确认电视和 Mac 连在同一个路由器下。", Warning)
            is ScanState.Found -> {
                Hint("找到 ${s.hosts.size} 个候选，点选即填入：", Success)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (h in s.hosts) {
                        // Choosing a host only fills the text field and clears the old test
                        // result. It is not applied until the user presses the test button.
                        TvOutlineButton(h, onClick = { input = h; testState = TestState.Idle })
                    }
                }
            }
            ScanState.Idle -> Unit
        }

        when (val t = testState) {
            is TestState.Testing -> Hint("正在连接…", TextSecondary)
            is TestState.Ok -> Hint("已连上 NVR 网关。", Success)
            is TestState.Bad -> Hint(t.reason, Error)
            // With no test result, this shows the saved address if one exists. Otherwise it warns
            // that an address is required before login.
            TestState.Idle -> if (vm.isServerConfigured()) Hint("当前：${vm.serverConfig.display}", TextTertiary)
            else Hint("还没设置服务器地址，登录前必须先填。", Warning)
        }

        SectionTitle("播放")
        SettingRow("单画面画质", "高清＝主码流（H.265，走 HLS，更清晰但有数秒延迟）；流畅＝子码流（H.264，延迟更低）") {
            // The option keys "main" and "sub" are what the view model stores for quality. The
            // labels are display text only.
            TvSegmented(
                options = listOf("main" to "高清", "sub" to "流畅"),
                selected = vm.preferQuality,
                onSelect = { vm.updatePreferQuality(it) }
            )
        }
        SettingRow("宫格实时预览", "关闭后宫格只显示设备信息，可显著降低电视盒子负载") {
            TvSegmented(
                options = listOf(true to "开", false to "关"),
                selected = vm.gridLivePreview,
                onSelect = { vm.updateGridLivePreview(it) }
            )
        }

        SectionTitle("语音")
        SettingRow("语音交互", "关掉后遥控器的「语音」入口不再响应") {
            TvSegmented(
                options = listOf(true to "开", false to "关"),
                selected = vm.voiceEnabled,
                onSelect = { vm.updateVoiceEnabled(it) }
            )
        }
        // Only UNAVAILABLE is shown in the warning colour. Every other availability value is shown
        // as success.
        Hint(
            "本机语音能力：${vm.voiceAvailability.label} —— ${vm.voiceAvailability.hint}",
            if (vm.voiceAvailability == VoiceInput.Availability.UNAVAILABLE) Warning else Success
        )

        SectionTitle("账号")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前登录：${vm.username}", color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.width(16.dp))
            // Logs out and then leaves the screen through onDone, the same callback the Done
            // button uses.
            TvOutlineButton("退出登录", onClick = { vm.logout(); onDone() })
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Puts a full-width line of small coloured text with a fixed top gap. The status hints above use
 * it to stack under the row they describe.
 */
@Composable
private fun Hint(text: String, color: Color) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp)) {
        Text(text, color = color, fontSize = 13.sp)
    }
}
