/*
 * Runs the whole app under Robolectric against the NVR stub, using the launch, settings and stub
 * helpers it inherits. It checks the settings screen and login: first-run address entry and
 * probing, bad and unreachable addresses, a server reporting degraded storage, preferences kept
 * across a restart, wrong and right passwords, logout and the start-up probe's failure text. Each
 * step types into text field 0 or clicks a control by its Chinese label, then waits for the text
 * the app should show.
 */
package com.elsazo.nvrtv

import androidx.compose.ui.test.onNodeWithText
import com.elsazo.nvrtv.start.click
import com.elsazo.nvrtv.start.type
import com.elsazo.nvrtv.voice.VoiceInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsLoginTest : AppTest() {
    @Test
    fun firstRunSavesTheServerAndProbesIt() {
        launchApp()
        rule.waitForText("还没设置服务器地址，登录前必须先填。")
        // A full URL with scheme and path is typed, but only its host and port end up saved.
        rule.type(0, "http://$STUB_HOST:8080/home")
        rule.click("测试连接")
        rule.waitForText("已连上 NVR 网关。")
        assertEquals(STUB_HOST, settings().server.host)
        assertEquals(8080, settings().server.gatewayPort)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsControlsShowTheRemotesFocus() {
        val activity = launchApp().activity()
        rule.waitForText("测试连接")
        assertTrue(rule.focusLightsUp(activity, "完成"))
        assertTrue(rule.focusLightsUp(activity, "测试连接"))
        assertTrue(rule.focusLightsUp(activity, "流畅"))
    }

    @Test
    fun testConnectionReportsBadInputDownAndDegradedServers() {
        launchApp()
        // Port 99999 is out of range, so the probe reports the format error and the empty host
        // stays saved.
        rule.type(0, "$STUB_HOST:99999")
        rule.click("测试连接")
        rule.waitForText("地址格式看不懂", substring = true)
        assertEquals("", settings().server.host)

        rule.type(0, "127.0.0.9")
        rule.click("测试连接")
        rule.waitForText("127.0.0.9", substring = true)
        rule.onNodeWithText("已连上 NVR 网关。").assertDoesNotExist()

        val degraded = tmp.newFile("nvr.json").apply {
            // The replace must match the data file's text exactly; if it does not, the copy stays
            // healthy and the wait below times out.
            writeText(File("stubs/nvr/nvr.json").readText().replace("\"status\": \"ok\", \"degraded\": false", "\"status\": \"readonly\", \"degraded\": true"))
        }
        // A second stub on another loopback address lets the first keep running; it is stopped in
        // finally even if the wait fails.
        val second = startStub("127.0.0.3", degraded)
        try {
            rule.type(0, "127.0.0.3")
            rule.click("测试连接")
            rule.waitForText("服务器存储已降级（readonly），落库可能失败")
        } finally {
            second.stop()
        }
    }

    @Test
    fun preferencesAreSavedAndReadBackOnTheNextStart() {
        val first = launchApp(STUB_HOST)
        rule.click("更改服务器")
        rule.click("流畅")
        // The two 关 controls, which by the checks below turn off grid live preview and voice.
        rule.click("关", 0)
        rule.click("关", 1)
        // Waiting for the voice availability line makes sure the settings screen has settled
        // before the app is closed.
        rule.waitForText("本机语音能力：${VoiceInput.availability(first.vm().getApplication()).label}", substring = true)
        first.close()

        // fresh = false keeps what the first run stored.
        val again = launchApp(fresh = false)
        val vm = again.vm()
        // Choosing 流畅 is stored as "sub".
        assertEquals("sub", vm.preferQuality)
        assertFalse(vm.gridLivePreview)
        assertFalse(vm.voiceEnabled)
    }

    @Test
    fun loginKeepsThePasswordOnErrorAndLogoutReturnsToLogin() {
        launchApp(STUB_HOST)
        rule.waitForText("● 已连接")
        rule.login("wrong")
        rule.waitForText("用户名或密码错误")
        // After a failed login the password field still holds the masked password.
        rule.shows("•••••")

        rule.login()
        rule.waitForText("监控画面")
        rule.click("设置")
        rule.click("退出登录")
        rule.waitForText("登 录")
        rule.click("更改服务器")
        rule.waitForText("测试连接")
    }

    @Test
    fun startProbeShowsTheReasonWhenTheServerIsDown() {
        launchApp("127.0.0.9")
        // The ● line carries the client's own connection error text, so only a substring is
        // matched.
        rule.waitForText("● Failed to connect to /127.0.0.9:8080", substring = true)
    }
}
