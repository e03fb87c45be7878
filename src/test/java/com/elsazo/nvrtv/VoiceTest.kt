package com.elsazo.nvrtv

import androidx.compose.ui.test.onNodeWithText
import com.elsazo.nvrtv.device.Devices
import com.elsazo.nvrtv.start.click
import com.elsazo.nvrtv.start.passTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceTest : AppTest() {
    /**
     * prefs runs on the settings store before launch, so a test can preset values; waiting for 3/4
     * 在线 means the stub's camera stats have loaded.
     */
    private fun toGrid(voice: Devices.Voice, prefs: com.elsazo.nvrtv.data.SettingsStore.() -> Unit = {}) =
        launchApp(STUB_HOST, voice = voice, prefs = prefs).also {
            rule.login()
            rule.waitForText("3/4 在线")
        }

    @Test
    fun systemRecognizerOpensTheCameraNamedAndHighlightsIt() {
        val app = toGrid(Devices.Voice.SYSTEM)
        rule.click("语音")
        rule.waitForText("正在听…")
        // answerRecognizer is false when no recognition request is pending, so this also proves
        // that clicking 语音 started one.
        assertTrue(Devices.answerRecognizer(app.activity(), "看一下二楼书房"))
        rule.waitForText("「看一下二楼书房」")
        rule.shows("好的，二楼书房")
        // The stream details show only once the opened camera's player is running.
        rule.waitForText("1920x1080 · H.264", substring = true)
        // 二楼书房 is camera 2 in the stub's data.
        assertEquals(2L, app.vm().voice.highlight?.cameraId)

        // After 3.3 s of app time the heard phrase is no longer shown, and a second voice request
        // can start.
        rule.passTime(app.activity(), 3_300)
        rule.onNodeWithText("「看一下二楼书房」").assertDoesNotExist()
        rule.click("语音")
        assertTrue(Devices.answerRecognizer(app.activity(), "返回"))
        rule.waitForText("返回总览")
        rule.waitForText("监控画面")
    }

    @Test
    fun recordedSpeechGoesToTheServerAndItsTextIsActedOn() {
        val app = toGrid(Devices.Voice.RECORD) { voiceRecordMs = 1500 }
        rule.click("语音")
        rule.waitForText("正在听…")
        // Up to 60 s of app time passes, ending early once the stub has received the recording.
        assertTrue(rule.passTime(app.activity(), 60_000) { stub.speechRequests.isNotEmpty() })
        rule.waitForText("好的，客厅")
        // Exactly one clip with bytes in it was sent; the tone is above the stub's silence level,
        // so it answers 看客厅 and camera 1 opens.
        assertTrue(stub.speechRequests.single() > 0)
        assertEquals(1L, app.vm().selectedCamera?.id)
    }

    @Test
    fun otherPhrasesGetTheServersChatReply() {
        val app = toGrid(Devices.Voice.SYSTEM)
        rule.click("语音")
        assertTrue(Devices.answerRecognizer(app.activity(), "家里今天怎么样"))
        // This text is built by the stub's chat from the cameras online.
        rule.waitForText("关于「家里今天怎么样」：现在 3/4 台在线（客厅、二楼书房、车库）。", substring = true)
        assertTrue(stub.requests.contains("POST /api/chat"))
    }

    @Test
    fun withoutMicrophoneTheMessageShowsAndVoiceOffDoesNothing() {
        toGrid(Devices.Voice.NONE)
        rule.click("语音")
        rule.waitForText("本机没有可用的麦克风输入，请用遥控器操作")
        // Closed before the second launch so that only one app runs at a time.
        closeApps()

        val off = toGrid(Devices.Voice.SYSTEM) { voiceEnabled = false }
        rule.click("语音")
        // With voice turned off, clicking 语音 starts no recognition request, so there is nothing to
        // answer.
        assertFalse(Devices.answerRecognizer(off.activity(), "看客厅"))
        rule.onNodeWithText("正在听…").assertDoesNotExist()
    }
}
