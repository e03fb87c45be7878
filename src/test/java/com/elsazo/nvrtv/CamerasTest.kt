package com.elsazo.nvrtv

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.requestFocus
import com.elsazo.nvrtv.data.NvrEvent
import com.elsazo.nvrtv.start.click
import com.elsazo.nvrtv.start.passTime
import com.elsazo.nvrtv.start.pressKey
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CamerasTest : AppTest() {
    /**
     * Counts exact matches, query string included.
     */
    private fun requested(line: String) = stub.requests.count { it == line }
    /**
     * True while any tile still shows the connecting text.
     */
    private fun connecting() = rule.onAllNodes(hasText("连接中…", substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gridShowsCamerasStatsAndSubStreamPreviews() {
        val app = launchApp(STUB_HOST)
        rule.login()
        rule.waitForText("3/4 在线")
        rule.shows("录像中")
        rule.shows("10.0.8.11 · 2560x1440 · H.265")
        rule.waitForText("该设备未配置子码流")
        rule.waitForText("取流失败")
        // Waits until every tile has settled, so the request counts below are not read mid-start.
        assertTrue(rule.passTime(app.activity(), 15_000) { !connecting() })
        // At least once: a start sent for the list that login loaded may be sent again when the grid's effect restarts for it.
        assertTrue(requested("POST /api/cameras/1/stream/start?quality=sub") >= 1)
        assertEquals(0, stub.requests.count { it.startsWith("POST /api/cameras/3/stream/start") })
        assertTrue(rule.focusLightsUp(app.activity(), "刷新"))
        rule.onNodeWithText("二楼书房").requestFocus()
        // Focus moved onto a tile must be recorded in the view model.
        rule.waitUntil(5_000) { app.vm().gridFocusId == 2L }

        // With this baseline, the refresh must cause exactly one more load, however many came
        // before.
        val loads = requested("GET /api/cameras")
        rule.click("刷新")
        rule.waitUntil(5_000) { requested("GET /api/cameras") == loads + 1 }
    }

    @Test
    fun gridShowsThePreviewOffHintTheEmptyHintAndTheError() {
        stub.stop()
        val empty = tmp.newFile("nvr.json").apply {
            // Matches lazily from the cameras key to the first line of two spaces and "],", so it
            // relies on the data file's indentation.
            writeText(File("stubs/nvr/nvr.json").readText().replace(Regex("\"cameras\": \\[.*?\\n  ],", RegexOption.DOT_MATCHES_ALL), "\"cameras\": [],"))
        }
        stub = startStub(data = empty)
        launchApp(STUB_HOST)
        rule.login()
        rule.waitForText("还没有设备。请先在 Web 端或手机端添加摄像头。")
        stub.stop()
        rule.click("刷新")
        rule.waitForText("Failed to connect", substring = true)
    }

    @Test
    fun previewOffShowsThePlaceholderWithoutStartingStreams() {
        launchApp(STUB_HOST) { gridLivePreview = false }
        rule.login()
        rule.waitForText("3/4 在线")
        // All four tiles show the placeholder, and no stream is started.
        assertEquals(4, rule.onAllNodes(hasText("实时预览已关闭", substring = true)).fetchSemanticsNodes().size)
        assertEquals(0, stub.requests.count { "stream/start" in it })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eventsListLoadsThumbnailsAndOpensTheEventsCamera() {
        val app = launchApp(STUB_HOST)
        rule.login()
        rule.waitForText("3/4 在线")
        rule.click("事件")
        rule.waitForText("3 条")
        // The expected date text comes from NvrEvent's own dayText and timeText rather than from a
        // fixed string.
        val newest = NvrEvent(timestamp = "2026-12-16T02:13:00Z")
        rule.shows("紧急")
        rule.shows("凌晨两点客厅有人走动，建议查看")
        rule.shows("${newest.dayText} ${newest.timeText}")
        rule.waitUntil(5_000) { stub.requests.any { it.startsWith("GET /api/events/103/snapshot?token=") } }
        assertTrue(rule.focusLightsUp(app.activity(), "车辆驶入"))

        rule.click("刷新")
        rule.waitUntil(5_000) { stub.requests.count { it.startsWith("GET /api/events?") } >= 2 }
        rule.click("返回")
        rule.waitForText("监控画面")
        rule.click("事件")
        rule.click("车辆驶入")
        rule.waitForText("高清（↑↓ 切换）")
        rule.shows("车库")
        // Opening the event's camera starts exactly one main-quality stream.
        rule.waitUntil(5_000) { requested("POST /api/cameras/3/stream/start?quality=main") == 1 }
    }

    @Test
    fun liveViewPlaysStepsCamerasSwitchesQualityAndStopsOnLeave() {
        val app = launchApp(STUB_HOST)
        rule.login()
        rule.waitForText("3/4 在线")
        rule.click("客厅")
        val activity = app.activity()
        rule.playUntil(activity, "2560x1440 · H.265 · HLS 兼容")
        assertEquals(1, requested("POST /api/cameras/1/stream/start?quality=main"))
        // The test expects OK to leave only the hint and BACK to bring back the quality label.
        pressKey(activity, "OK")
        rule.waitForText("按 OK 显示控制条")
        pressKey(activity, "BACK")
        rule.waitForText("高清（↑↓ 切换）")

        pressKey(activity, "RIGHT")
        rule.waitForText("二楼书房")
        // From the second camera, one LEFT returns to the first and the next wraps round to the
        // last one, which is offline.
        pressKey(activity, "LEFT")
        pressKey(activity, "LEFT")
        rule.waitForText("设备离线，无法取流")
        pressKey(activity, "RIGHT")
        rule.waitForText("客厅")
        // Grid previews may already have started this sub stream, so only the increase is checked.
        val subStarts = requested("POST /api/cameras/1/stream/start?quality=sub")
        pressKey(activity, "UP")
        rule.waitForText("流畅（↑↓ 切换）")
        rule.playUntil(activity, "2560x1440 · H.265 · FLV 低延迟")
        // Switching to the sub stream starts it once and stops nothing.
        assertEquals(subStarts + 1, requested("POST /api/cameras/1/stream/start?quality=sub"))
        assertEquals(0, requested("POST /api/cameras/1/stream/stop?quality=sub"))
        rule.onNodeWithText("语音").requestFocus()
        // RIGHT from the voice button moves focus to the back button instead of stepping cameras.
        pressKey(activity, "RIGHT")
        rule.onNodeWithText("返回").assertIsFocused()
        assertEquals(1L, app.vm().selectedCamera?.id)

        pressKey(activity, "BACK")
        rule.waitForText("监控画面")
        // Leaving the live view stops the sub stream.
        rule.waitUntil(5_000) { requested("POST /api/cameras/1/stream/stop?quality=sub") >= 1 }
    }
}
