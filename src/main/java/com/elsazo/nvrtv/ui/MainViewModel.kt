/*
 * Holds the Compose-observable state of an NVR TV client: server address, connection health,
 * login, the camera list, events, which camera is open, and voice input. UI actions call these
 * methods. Most of them launch coroutines in viewModelScope, call NvrApi, and write the results
 * into mutableStateOf fields that the UI reads. NvrApi carries shared state: its server is set
 * here, and its token is cleared on server change and logout. The loaders do nothing until login
 * succeeds. Voice input goes from recording, to ASR, to handleVoiceText, which either runs a local
 * command or asks the backend chat.
 */
package com.elsazo.nvrtv.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elsazo.nvrtv.data.Camera
import com.elsazo.nvrtv.data.CameraStats
import com.elsazo.nvrtv.data.NvrApi
import com.elsazo.nvrtv.data.NvrEvent
import com.elsazo.nvrtv.data.PlaybackPlan
import com.elsazo.nvrtv.data.ServerAddress
import com.elsazo.nvrtv.data.SettingsStore
import com.elsazo.nvrtv.data.StreamStartResult
import com.elsazo.nvrtv.voice.VoiceInput
import com.elsazo.nvrtv.voice.VoiceIntent
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * 业务/状态 ViewModel。
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Several fields below take their starting values from this store at construction, and the
     * update methods write changes back to it.
     */
    private val settings = SettingsStore(app)
    /**
     * The ViewModel assigns this client's server and clears its token, so every call goes to the
     * address in serverConfig.
     */
    private val api = NvrApi()

    /**
     * Changed only through applyServer, which also pushes the new value into api.server so the two
     * stay equal.
     */
    var serverConfig by mutableStateOf(settings.server)
        private set

    var connection by mutableStateOf<ConnectionState>(ConnectionState.Unknown)
        private set

    var isLoggedIn by mutableStateOf(false)
        private set
    var loggingIn by mutableStateOf(false)
        private set
    var loginError by mutableStateOf<String?>(null)
        private set
    var username by mutableStateOf(settings.lastUsername)
    /**
     * Kept only in memory, never persisted; login clears it on success and logout clears it too.
     */
    var password by mutableStateOf("")

    var cameras by mutableStateOf<List<Camera>>(emptyList())
        private set
    var stats by mutableStateOf(CameraStats())
        private set
    var refreshing by mutableStateOf(false)
        private set
    var camerasError by mutableStateOf<String?>(null)
        private set

    var events by mutableStateOf<List<NvrEvent>>(emptyList())
        private set
    var eventsLoading by mutableStateOf(false)
        private set

    /** 拉取事件列表失败时的原因，供 UI 展示。 */
    var eventsError by mutableStateOf<String?>(null)
        private set

    /**
     * A non-null value means the single-camera view is open; backToGrid stops this camera's stream
     * before clearing it.
     */
    var selectedCamera by mutableStateOf<Camera?>(null)

    // ---------------- 本地显示偏好（持久化）----------------
    var gridLivePreview by mutableStateOf(settings.gridLivePreview)
        private set

    var preferQuality by mutableStateOf(settings.preferQuality)
        private set

    fun updateGridLivePreview(on: Boolean) {
        gridLivePreview = on
        settings.gridLivePreview = on
    }

    fun updatePreferQuality(quality: String) {
        preferQuality = quality
        settings.preferQuality = quality
    }

    // 语音
    var voiceAvailability by mutableStateOf(VoiceInput.Availability.UNAVAILABLE)
        private set
    var voiceState by mutableStateOf<VoiceState>(VoiceState.Idle)
        private set
    var voiceEnabled by mutableStateOf(settings.voiceEnabled)
        private set

    /** 语音命令打开的设备，宫格里它的格子带柔和高亮。 */
    data class VoiceHighlight(val cameraId: Long)
    /**
     * Wraps the highlight in its own holder, and its setter is public, so the UI can read and
     * clear it directly.
     */
    class VoiceUi {
        var highlight by mutableStateOf<VoiceHighlight?>(null)
    }
    val voice = VoiceUi()

    fun isServerConfigured(): Boolean = serverConfig.isConfigured

    init {
        // Set before the probe below, so the first health check goes to the stored address.
        api.server = serverConfig
        voiceAvailability = VoiceInput.availability(app)
        if (serverConfig.isConfigured) {
            viewModelScope.launch { probeConnection() }
        }
    }

    // ---------------- 服务器 ----------------

    /** 应用服务器地址。返回 null 表示成功，否则返回错误提示。 */
    fun applyServer(input: String, mediaPort: Int = serverConfig.mediaPort): String? {
        // The mediaPort default keeps the current port when only the host changes. On a parse
        // failure the hint is returned and nothing is changed.
        val cfg = ServerAddress.ServerConfig.fromInput(input, mediaPort)
            ?: return "地址格式看不懂，示例：192.168.3.238 或 192.168.3.238:8080"
        settings.server = cfg
        serverConfig = cfg
        api.server = cfg
        // The old session belongs to the previous server, so the token, login flag, lists and
        // connection state are reset. No new probe is started here.
        api.token = null
        isLoggedIn = false
        cameras = emptyList(); events = emptyList()
        stats = CameraStats()
        connection = ConnectionState.Unknown
        return null
    }

    suspend fun probeConnection() {
        if (!serverConfig.isConfigured) { connection = ConnectionState.Failed("还没设置服务器地址"); return }
        // Checking is shown while health() is pending. Any exception, or a degraded health report,
        // becomes Failed with a reason.
        connection = ConnectionState.Checking
        connection = try {
            val h = api.health()
            if (h.degraded) ConnectionState.Failed("服务器存储已降级（${h.status}），落库可能失败")
            else ConnectionState.Ok
        } catch (e: Exception) {
            ConnectionState.Failed(e.message ?: "连接失败")
        }
    }

    // ---------------- 登录 ----------------

    fun login(onSuccess: () -> Unit = {}) {
        // Fails synchronously without launching, so loggingIn never turns on.
        if (!serverConfig.isConfigured) { loginError = "请先设置服务器地址"; return }
        loggingIn = true; loginError = null
        viewModelScope.launch {
            try {
                // If this throws, none of the steps below run and isLoggedIn stays false.
                api.login(username, password)
                settings.lastUsername = username
                isLoggedIn = true
                connection = ConnectionState.Ok
                password = ""
                // Must follow isLoggedIn = true, because refresh returns early otherwise. refresh
                // launches its own coroutine, so cameras may still be empty when onSuccess runs.
                refresh()
                onSuccess()
            } catch (e: Exception) {
                loginError = e.message ?: "登录失败"
            } finally {
                loggingIn = false
            }
        }
    }

    fun logout() {
        // Synchronous: the token and lists are dropped, but serverConfig is kept, so logging in
        // again reuses the same server.
        isLoggedIn = false
        api.token = null
        cameras = emptyList(); events = emptyList()
        stats = CameraStats()
        selectedCamera = null; gridFocusId = null
        password = ""
    }

    // ---------------- 设备与事件加载 ----------------

    /** 设备总览窗口焦点；拉设备列表后默认置第一台。 */
    var gridFocusId by mutableStateOf<Long?>(null)

    /** 宫格格子获得焦点时上报。 */
    fun setFocused(camera: Camera) {
        gridFocusId = camera.id
    }

    fun refresh() {
        if (!isLoggedIn) return
        refreshing = true
        viewModelScope.launch {
            try {
                // Cameras are assigned before stats are fetched. If getCameraStats throws, the new
                // list stays and camerasError is still set.
                cameras = api.getCameras()
                stats = api.getCameraStats()
                camerasError = null
                // 默认选中焦点：未设置或已不在列表时置第一台(设备上下线后自动收敛)。
                if (cameras.isNotEmpty() && cameras.none { it.id == gridFocusId }) {
                    // Example: ids [3, 5] with gridFocusId 7 moves focus to 3. An empty list
                    // leaves gridFocusId untouched.
                    gridFocusId = cameras.first().id
                }
            } catch (e: Exception) {
                // 拉失败不静默吞错：留待 UI 展示。
                camerasError = e.message ?: "获取设备失败"
            } finally {
                refreshing = false
            }
        }
    }

    fun loadEvents(pageSize: Int = 30) {
        if (!isLoggedIn) return
        eventsLoading = true
        viewModelScope.launch {
            try {
                // Replaces the whole list. On failure the previous events stay visible next to
                // eventsError.
                events = api.getEvents(pageSize = pageSize).items
                eventsError = null
            } catch (e: Exception) {
                // 不静默吞错：失败原因留待 UI 展示。
                eventsError = e.message ?: "获取事件失败"
            } finally {
                eventsLoading = false
            }
        }
    }

    /** 直接代理 NvrApi.startStream。 */
    @Throws(IOException::class)
    suspend fun startStream(camera: Camera, quality: String): StreamStartResult =
        api.startStream(camera.id, quality)

    fun stopStream(camera: Camera, quality: String) {
        // Returns at once without waiting for the stop call.
        viewModelScope.launch { api.stopStream(camera.id, quality) }
    }

    /** 宫格预览：子码流的候选播放链；没配子码流的设备不向服务器取流。 */
    suspend fun candidatesFor(camera: Camera): List<PlaybackPlan.Candidate> {
        // A camera without a sub stream returns an empty list without contacting the server. An
        // IOException from startStream reaches the caller.
        if (!camera.hasSubStream) return emptyList()
        val result = startStream(camera, SettingsStore.QUALITY_SUB)
        return PlaybackPlan.candidates(result, mediaBase, SettingsStore.QUALITY_SUB)
    }

    /** 把 /hls/... 这类相对路径拼成完整媒体 URL。 */
    fun mediaUrl(path: String): String = api.resolveMediaUrl(path)

    /** 媒体根地址。 */
    val mediaBase: String
        get() = serverConfig.mediaBase

    /**
     * 把相对路径拼成网关的绝对 URL，有 token 时附加 token 参数；
     * 未登录（无 token）时返回不带 token 的 URL。
     */
    fun authenticatedUrl(path: String): String {
        if (path.isBlank()) return ""
        val abs = if (path.startsWith("http://") || path.startsWith("https://")) path
        else "http://${serverConfig.host}:${serverConfig.gatewayPort}" + (if (path.startsWith("/")) path else "/$path")
        // With no token the absolute URL is returned as is.
        val t = api.token ?: return abs
        return abs + (if (abs.contains("?")) "&" else "?") + "token=" + t
    }

    /** 事件快照缩略图：网关上的地址，带 token。 */
    fun eventThumbUrlFor(event: NvrEvent): String = authenticatedUrl(event.snapshotUrl)

    val voiceRecordMs: Int
        get() = settings.voiceRecordMs

    /** 打开设备：只打开单路回看窗口，不动任何流。 */
    fun openCamera(camera: Camera) {
        // Only changes state. Starting playback is left to whoever shows the selected camera.
        selectedCamera = camera
        gridFocusId = camera.id
    }

    /** 退出单路窗口回到设备总览，并停掉当前这路的流。 */
    fun backToGrid() {
        // Uses the persisted quality, which updatePreferQuality keeps equal to preferQuality.
        selectedCamera?.let { stopStream(it, settings.preferQuality) }
        selectedCamera = null
    }

    /**
     * 单路回看里左右切设备(环绕)；当前设备不在列表时回到第一台，空列表不动。
     */
    fun stepCamera(delta: Int) {
        if (cameras.isEmpty()) return
        val cur = selectedCamera
        val idx = if (cur != null) cameras.indexOfFirst { it.id == cur.id } else -1
        // Kotlin's % keeps the sign of the dividend, so size is added before the second %.
        // Example: size 4, idx 0, delta -1 gives (-1 + 4) % 4 = 3, the last camera. An unknown
        // current camera gives 0.
        val next = if (idx >= 0) ((idx + delta) % cameras.size + cameras.size) % cameras.size else 0
        selectedCamera = cameras[next]
        gridFocusId = cameras[next].id
    }

    // ---------------- 语音 ----------------

    fun refreshVoiceAvailability() {
        voiceAvailability = VoiceInput.availability(getApplication())
    }

    fun updateVoiceEnabled(on: Boolean) {
        voiceEnabled = on
        settings.voiceEnabled = on
    }

    fun resetVoice() { voiceState = VoiceState.Idle }

    fun markListening() { voiceState = VoiceState.Listening }

    fun notifyVoiceUnavailable() {
        voiceState = VoiceState.Failed("本机没有可用的麦克风输入，请用遥控器操作")
    }

    fun notifyVoiceError(reason: String) {
        voiceState = VoiceState.Failed(reason)
    }

    /**
     * 把识别到的一段文字交给命令系统处理：命中本地语法(查看/返回/下一台/
     * 暂停…)直接执行；其余交给后端对话接口回答。
     */
    fun handleVoiceText(text: String) {
        // Input that is only whitespace counts as unheard.
        val t = text.trim()
        if (t.isEmpty()) {
            voiceState = VoiceState.Failed("没听清，请再说一次")
            return
        }
        val names = cameras.map { it.name }
        // Current camera names are passed so the parser can match spoken camera names.
        val cmd = VoiceIntent.parse(t, names)
        // Any recognized command runs locally and never reaches the backend.
        if (cmd !is VoiceIntent.Command.Unknown) {
            executeVoiceCommand(cmd, t)
            return
        }
        // 非播放控制意图 → 交给后端对话
        viewModelScope.launch {
            voiceState = VoiceState.Recognizing
            try {
                val reply = api.chat(t)?.content.orEmpty()
                // A null or blank chat reply still ends in Done, with a usage hint, so the UI
                // shows what was heard.
                voiceState = if (reply.isBlank()) {
                    VoiceState.Done(t, "没听懂这句话，试试「看客厅」「返回」")
                } else {
                    VoiceState.Done(t, reply)
                }
            } catch (e: Exception) {
                // A backend failure also ends in Done, not Failed, with the error message inside
                // the reply.
                voiceState = VoiceState.Done(
                    t, "没听懂，而且后端也没回应（${e.message}）",
                )
            }
        }
    }

    private fun executeVoiceCommand(cmd: VoiceIntent.Command, heard: String) {
        when (cmd) {
            is VoiceIntent.Command.ShowCamera -> {
                // Exact name match. If two cameras share a name, the first in the list wins.
                val camera = cameras.firstOrNull { it.name == cmd.cameraName }
                if (camera == null) {
                    voiceState = VoiceState.Failed("找不到「${cmd.cameraName}」这台设备")
                    return
                }
                openCamera(camera)
                voice.highlight = VoiceHighlight(camera.id)
            }
            VoiceIntent.Command.BackToGrid -> backToGrid()
            VoiceIntent.Command.NextCamera -> stepCamera(+1)
            VoiceIntent.Command.PrevCamera -> stepCamera(-1)
            // These commands change no state here; only the reply below is set for them.
            VoiceIntent.Command.ToggleControls,
            VoiceIntent.Command.TogglePause,
            VoiceIntent.Command.Unknown -> Unit
        }
        // Reached for every command except a ShowCamera whose name was not found, which returns
        // earlier with Failed.
        voiceState = VoiceState.Done(heard, VoiceIntent.replyFor(cmd))
    }

    fun recordAndRecognize() {
        viewModelScope.launch {
            voiceState = VoiceState.Listening
            try {
                // Runs Listening, then recording, then Recognizing, then ASR, then
                // handleVoiceText, which may move to Recognizing again for the chat call.
                // Recording or ASR errors become Failed.
                val pcm = VoiceInput.recordPcm(getApplication(), settings.voiceRecordMs)
                voiceState = VoiceState.Recognizing
                val text = api.asr(pcm)
                handleVoiceText(text)
            } catch (e: Exception) {
                voiceState = VoiceState.Failed(e.message ?: "录音失败")
            }
        }
    }
}
