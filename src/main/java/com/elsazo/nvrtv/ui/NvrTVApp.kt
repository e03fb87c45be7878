/*
 * Renders the app's root screen and starts voice input. A remembered local `screen` value works
 * together with view model state (server configured, logged in, selected camera) to pick one
 * screen per recomposition, in a fixed priority order. Voice goes through `startVoice`, which
 * either launches the system recognizer or records directly after a microphone permission check.
 * Both paths report back to the view model, and an overlay is drawn on top whenever the voice
 * state is not Idle.
 */
package com.elsazo.nvrtv.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elsazo.nvrtv.theme.BgPrimary as bgPrimary
import com.elsazo.nvrtv.voice.VoiceInput

/**
 * 应用根：屏幕路由（设置 / 登录 / 事件 / 播放 / 监控分屏）。
 * 填充根背景。
 */
@Composable
fun NvrTVApp(vm: MainViewModel = viewModel()) {
    val context = LocalContext.current
    // The start screen is computed only on first composition. The `when` below re-checks server
    // configuration on every recomposition, so a missing server still forces settings later.
    var screen by remember { mutableStateOf(if (vm.isServerConfigured()) Screen.Grid else Screen.Settings) }

    // ---- 语音输入 ----
    // 系统语音识别。
    val systemVoice = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the recognizer's first candidate is used. Missing data, an empty list or blank
            // text all end in resetVoice.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (spoken.isNullOrBlank()) vm.resetVoice() else vm.handleVoiceText(spoken)
        } else {
            vm.resetVoice()   // 用户取消
        }
    }

    // 请求麦克风权限，授权后录音识别。
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) vm.recordAndRecognize()
        else vm.notifyVoiceError("没有麦克风权限，已拒绝。可在系统设置里重新授权。")
    }

    // 启动语音（各入口共用）：按可用性分派
    fun startVoice() {
        // When voice is disabled this returns without touching voice state, so no overlay appears.
        if (!vm.voiceEnabled) return
        when (vm.voiceAvailability) {
            VoiceInput.Availability.SYSTEM -> {
                // Listening is marked before the launch so the overlay shows at once. If the
                // launch throws, the state is reset so the overlay does not stay stuck.
                vm.markListening()
                runCatching { systemVoice.launch(VoiceInput.systemRecognizerIntent()) }
                    .onFailure { vm.resetVoice() }
            }
            VoiceInput.Availability.RECORD_ONLY -> {
                // If the permission is missing, the micPermission launcher's callback finishes the
                // job: it records when granted and reports an error when denied.
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) vm.recordAndRecognize()
                else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
            VoiceInput.Availability.UNAVAILABLE -> vm.notifyVoiceUnavailable()
        }
    }

    // 进入应用时探测一次语音可用性
    LaunchedEffect(Unit) { vm.refreshVoiceAvailability() }

    Box(
        Modifier
            .fillMaxSize()
            .background(bgPrimary),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order matters. An unconfigured server forces settings. Settings comes before the
        // login check so LoginScreen's settings button works. Events comes before the player, so a
        // selected camera stays hidden while events are open.
        when {
            // 未配置服务器 → 首次必须先配置，引导进设置
            !vm.isServerConfigured() && screen != Screen.Settings -> {
                // This branch is identical to the next one but catches any `screen` value other
                // than Settings while no server is configured.
                SettingsScreen(vm, onDone = { screen = Screen.Grid })
            }

            screen == Screen.Settings -> {
                SettingsScreen(vm, onDone = { screen = Screen.Grid })
            }

            // 未登录 → 登录页
            !vm.isLoggedIn -> {
                LoginScreen(vm, onOpenSettings = { screen = Screen.Settings })
            }

            // Opening a camera from events selects it and leaves Events, so the player branch
            // takes over.
            screen == Screen.Events -> {
                EventsScreen(
                    vm,
                    onBack = { screen = Screen.Grid },
                    onOpenCamera = { cam ->
                        vm.openCamera(cam)
                        screen = Screen.Player
                    }
                )
            }

            // The player is chosen by selectedCamera, not by `screen == Player`. Back must
            // therefore call backToGrid, or the player would keep showing.
            vm.selectedCamera != null -> {
                PlayerScreen(
                    camera = vm.selectedCamera!!,
                    vm = vm,
                    onBack = {
                        vm.backToGrid()
                        screen = Screen.Grid
                    },
                    onVoice = { startVoice() }
                )
            }

            else -> {
                // Opening events switches the screen before starting loadEvents.
                CameraGridScreen(
                    vm = vm,
                    onSelect = { cam ->
                        vm.openCamera(cam)
                        screen = Screen.Player
                    },
                    onOpenSettings = { screen = Screen.Settings },
                    onOpenEvents = {
                        screen = Screen.Events
                        vm.loadEvents()
                    },
                    onVoice = { startVoice() }
                )
            }
        }

        // 语音状态覆层
        if (vm.voiceState !is VoiceState.Idle) {
            // Dismissing resets the voice state to Idle, which removes this overlay.
            VoiceOverlay(vm.voiceState, onDismiss = { vm.resetVoice() })
        }
    }
}
