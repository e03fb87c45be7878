package com.elsazo.nvrtv

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elsazo.nvrtv.data.Camera
import com.elsazo.nvrtv.data.NvrApi
import com.elsazo.nvrtv.data.PlaybackPlan.Candidate
import com.elsazo.nvrtv.data.ServerAddress.ServerConfig
import com.elsazo.nvrtv.data.SettingsStore
import com.elsazo.nvrtv.device.Devices
import com.elsazo.nvrtv.start.passTime
import com.elsazo.nvrtv.ui.components.PlaybackStatus
import com.elsazo.nvrtv.ui.components.VideoSurface
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs that need Android or a server: settings, the API client, camera stepping, fallback. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest : AppTest() {
    /**
     * Runs block to completion and returns the thrown message, or null if it succeeded.
     */
    private fun failure(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun settingsHaveDefaultsAndClampTheRecordingTime() {
        val store = SettingsStore(ApplicationProvider.getApplicationContext())
        assertEquals(ServerConfig(""), store.server)
        // Defaults in the listed order: user name, quality, grid preview, voice and recording time
        // in ms.
        assertEquals(listOf("admin", "main", "true", "true", "4000"),
            listOf(store.lastUsername, store.preferQuality, "${store.gridLivePreview}", "${store.voiceEnabled}", "${store.voiceRecordMs}"))
        store.voiceRecordMs = 9000
        // Values are clamped on write: 9000 drops to 8000 and 100 rises to 1500.
        assertEquals(8000, store.voiceRecordMs)
        store.voiceRecordMs = 100
        assertEquals(1500, store.voiceRecordMs)
        store.server = ServerConfig(" NVR.Local ", 9000, 9001)
        // A fresh store reads back the host trimmed and lowercased, so the value is normalised
        // before it is saved.
        assertEquals(ServerConfig("nvr.local", 9000, 9001), SettingsStore(ApplicationProvider.getApplicationContext()).server)
    }

    @Test
    fun apiClientReportsUnauthorisedRefusedAndEmptyAnswers() {
        val api = NvrApi().apply { server = ServerConfig(STUB_HOST) }
        assertEquals("登录已过期，请重新登录", failure { api.getCameras() })
        assertEquals("用户名或密码错误", failure { api.login("admin", "wrong") })
        runBlocking { api.login("admin", PASSWORD) }
        // Camera 4 is offline and 99 does not exist; camera 3's sub stream starts and names its
        // stream.
        assertEquals("设备离线，无法取流", failure { api.startStream(4, "main") })
        assertEquals("没有这台设备", failure { api.startStream(99, "main") })
        assertEquals("cam3", runBlocking { api.startStream(3, "sub") }.stream)

        val empty = HttpServer.create(InetSocketAddress("127.0.0.4", 8080), 0).apply {
            createContext("/") { ex ->
                val body = "{\"code\":0}".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val bare = NvrApi().apply { server = ServerConfig("127.0.0.4") }
            // Fields missing from the answer fall back to defaults, so health reads as not
            // degraded and lists come back empty, while a login with no token is an error.
            assertEquals(false, runBlocking { bare.health() }.degraded)
            assertEquals("登录返回为空", failure { bare.login("a", "b") })
            assertTrue(runBlocking { bare.getCameras() }.isEmpty())
            assertEquals(0, runBlocking { bare.getCameraStats() }.total)
            assertTrue(runBlocking { bare.getEvents() }.items.isEmpty())
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            empty.stop(0)
        }
    }

    @Test
    fun steppingCamerasWrapsAroundAndStartsOverForAnUnknownCamera() {
        val app = launchApp(STUB_HOST) { gridLivePreview = false }
        rule.login()
        rule.waitForText("3/4 在线")
        val vm = app.vm()
        // With no camera selected, stepping forward picks the first; back from the first wraps to
        // camera 4, and forward from there wraps to 1.
        vm.selectedCamera = null
        vm.stepCamera(1)
        assertEquals(1L, vm.selectedCamera?.id)
        vm.stepCamera(-1)
        assertEquals(4L, vm.selectedCamera?.id)
        vm.stepCamera(1)
        assertEquals(1L, vm.selectedCamera?.id)
        vm.selectedCamera = Camera(id = 99)
        // An id not in the list starts over at the first camera whatever the direction, and grid
        // focus follows.
        vm.stepCamera(-1)
        assertEquals(1L, vm.selectedCamera?.id)
        assertEquals(1L, vm.gridFocusId)
    }

    @Test
    fun aFirstCandidateThatCantBeParsedFallsBackToTheNext() {
        Devices.install(Devices.Voice.NONE)
        stub.streams += "cam2_sub"
        // These bytes are not a media file, so the first candidate cannot be parsed.
        val junk = tmp.newFile("broken.flv").apply { writeBytes(ByteArray(4096) { (it * 7).toByte() }) }
        val candidates = listOf(Candidate("file://${junk.absolutePath}", "hls"), Candidate("http://$STUB_HOST:8081/live/cam2_sub.flv", "flv"))
        val statuses = mutableListOf<PlaybackStatus>()
        val app = ActivityScenario.launch(ComponentActivity::class.java)
        app.onActivity { it.setContent { VideoSurface(candidates, showProtocolBadge = true, onStatus = { s -> statuses += s }) } }
        try {
            rule.playUntil(app.activity(), "FLV 低延迟")
            // Moving on to the second candidate must not show as a retry or a failure.
            assertTrue(statuses.none { it is PlaybackStatus.Retrying || it is PlaybackStatus.Failed })
        } finally {
            app.close()
        }
    }

    @Test
    fun aStreamThatDropsAgainAfterEachRecoveryKeepsReconnecting() {
        Devices.install(Devices.Voice.NONE)
        // Each connect gets the clip, then, once it plays, a video tag in a codec that FLV readers refuse.
        val clip = File("stubs/nvr/clip.flv").readBytes()
        val refused = byteArrayOf(9, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0x22, 0, 0, 0, 12)
        val playing = Semaphore(0)
        val media = HttpServer.create(InetSocketAddress("127.0.0.4", 8081), 0).apply {
            // A cached pool gives each reconnect its own thread while earlier handlers are still
            // blocked on the semaphore.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 0)
                // Each handler waits up to ten seconds for the player to report Playing before it
                // sends the refused tag, so every drop follows a recovery.
                ex.responseBody.use { it.write(clip); it.flush(); playing.tryAcquire(10, TimeUnit.SECONDS); it.write(refused) }
            }
            start()
        }
        val statuses = mutableListOf<PlaybackStatus>()
        val app = ActivityScenario.launch(ComponentActivity::class.java)
        // Every Playing status releases one permit, which frees one waiting handler.
        val onStatus = { s: PlaybackStatus -> statuses += s; if (s is PlaybackStatus.Playing) playing.release() }
        app.onActivity { it.setContent { VideoSurface(listOf(Candidate("http://127.0.0.4:8081/live/drops.flv", "flv")), onStatus = onStatus) } }
        try {
            // Lets up to a minute of app time pass, stopping early on a failure or at the sixth
            // retry.
            rule.passTime(app.activity(), 60_000) { statuses.any { it is PlaybackStatus.Failed } || statuses.count { it is PlaybackStatus.Retrying } == 6 }
            assertEquals(emptyList<PlaybackStatus>(), statuses.filterIsInstance<PlaybackStatus.Failed>())
            // Six retries, each numbered 1: since each drop follows a successful play, the test
            // expects the attempt count to start over every time.
            assertEquals(List(6) { 1 }, statuses.filterIsInstance<PlaybackStatus.Retrying>().map { it.attempt })
        } finally {
            app.close()
            media.stop(0)
        }
    }
}
