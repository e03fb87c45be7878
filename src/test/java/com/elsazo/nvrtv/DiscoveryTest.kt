package com.elsazo.nvrtv

import com.elsazo.nvrtv.data.ServerDiscovery
import com.elsazo.nvrtv.start.click
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest : AppTest() {
    /**
     * The property replaces the machine's networks with the loopback range; clearing it afterwards
     * lets other tests scan real interfaces.
     */
    @Before fun scanThisMachine() { System.setProperty(ServerDiscovery.SUBNETS_PROPERTY, "127.0.0.0/24") }
    @After fun scanTheLan() { System.clearProperty(ServerDiscovery.SUBNETS_PROPERTY) }

    @Test
    fun scanFindsEveryStandInAndPickingOneConnects() {
        val second = startStub("127.0.0.3")
        try {
            launchApp()
            rule.click("自动发现")
            // 254 probes, 32 at a time and up to a second each, take about eight rounds, hence the
            // longer timeout.
            rule.waitForText("找到 2 个候选，点选即填入：", timeoutMs = 30_000)
            rule.shows("127.0.0.2")
            rule.click("127.0.0.3")
            rule.waitForText("127.0.0.3")
            rule.click("测试连接")
            rule.waitForText("已连上 NVR 网关。")
        } finally {
            second.stop()
        }
    }

    @Test
    fun scanWithNothingListeningShowsTheHint() {
        stub.stop()
        launchApp()
        rule.click("自动发现")
        rule.waitForText("本网段没扫到 NVR 服务器。确认电视和 Mac 连在同一个路由器下。", timeoutMs = 30_000)
    }
}
