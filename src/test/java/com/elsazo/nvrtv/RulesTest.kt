/*
 * Checks the app's pure rules by calling them directly and comparing results. It covers how a
 * typed server address becomes a host, an optional port and then gateway and media base URLs. It
 * covers which playback URLs are tried, in which order, and which player errors move on to the
 * next one. It also covers how event times, texts and severities are shown, and how spoken Chinese
 * phrases map to camera and control commands. Only the time test touches shared state: it swaps
 * the JVM default time zone and restores it.
 */
package com.elsazo.nvrtv

import com.elsazo.nvrtv.data.NvrEvent
import com.elsazo.nvrtv.data.PlayUrls
import com.elsazo.nvrtv.data.PlaybackPlan
import com.elsazo.nvrtv.data.PlaybackPlan.Candidate
import com.elsazo.nvrtv.data.ServerAddress
import com.elsazo.nvrtv.data.ServerAddress.Parsed
import com.elsazo.nvrtv.data.ServerAddress.ServerConfig
import com.elsazo.nvrtv.data.StreamStartResult
import com.elsazo.nvrtv.voice.VoiceIntent
import com.elsazo.nvrtv.voice.VoiceIntent.Command
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: addresses, playback candidates, events and voice phrases. */
class RulesTest {
    @Test
    fun serverAddressesParseInEveryFormTheSettingsTake() {
        // Surrounding spaces are dropped, and with no port typed the parsed port is null rather
        // than a default.
        assertEquals(Parsed("192.168.1.100", null), ServerAddress.parse(" 192.168.1.100 "))
        assertEquals(Parsed("192.168.1.100", 8080), ServerAddress.parse("192.168.1.100:8080/home"))
        // The scheme and path are dropped and the host is lowercased; https gives no port of its
        // own, so the port stays null.
        assertEquals(Parsed("nvr.example", null), ServerAddress.parse("https://NVR.example/api"))
        // User info before @ and the query are dropped along with the path.
        assertEquals(Parsed("10.0.0.5", 9000), ServerAddress.parse("http://user:pw@10.0.0.5:9000/x?y=1"))
        // Brackets are taken off IPv6 hosts; a bracketed host may carry a port after the closing
        // bracket.
        assertEquals(Parsed("fe80::1", 8080), ServerAddress.parse("[fe80::1]:8080"))
        assertEquals(Parsed("::1", null), ServerAddress.parse("[::1]"))
        // An unbracketed IPv6 address is taken whole as the host, not split at its last colon into
        // host and port.
        assertEquals(Parsed("fe80::1", null), ServerAddress.parse("fe80::1"))
    }

    @Test
    fun unreadableAddressesAndBadPortsAreRejected() {
        // Rejected forms: blank input, a scheme with no host, port 0 or above 65535, a non-numeric
        // port, an unclosed bracket, text after the bracket, and an empty host. Each bad string is
        // the assertion message, so a failure names it.
        for (bad in listOf("", "   ", "http://", "host:0", "host:65536", "host:abc", "[::1", "[::1]x", "[::1]:99999", ":8080")) {
            assertNull(bad, ServerAddress.parse(bad))
        }
        // fromInput gives null whenever the address does not parse, here because 70000 is above
        // 65535.
        assertNull(ServerConfig.fromInput("host:70000"))
    }

    @Test
    fun serverConfigBuildsTheGatewayAndMediaAddresses() {
        val cfg = ServerConfig.fromInput("NVR.Local:9090", mediaPort = 9091)!!
        // apiBase is http, the lowercased host, the gateway port and /api; mediaBase is the same
        // host with mediaPort and no path.
        assertEquals("http://nvr.local:9090/api", cfg.apiBase)
        assertEquals("http://nvr.local:9091", cfg.mediaBase)
        // With no port typed, display shows 8080, so fromInput falls back to gateway port 8080.
        assertEquals("nvr.local:8080", ServerConfig.fromInput("nvr.local")!!.display)
        // A default ServerConfig shows an empty display, the state before any server is set.
        assertEquals("", ServerConfig().display)
    }

    @Test
    fun candidatesPutHlsFirstForMainAndFlvFirstForSubResolvedAndWithoutDuplicates() {
        // The flv path has no leading slash and the hls path has one, so both ways of joining to
        // the media base are checked.
        val result = StreamStartResult(playUrls = PlayUrls(flv = "live/a.flv", hls = "/live/a/index.m3u8"))
        assertEquals(
            listOf(Candidate("http://h:8081/live/a/index.m3u8", "hls"), Candidate("http://h:8081/live/a.flv", "flv")),
            PlaybackPlan.candidates(result, "http://h:8081/", "main"),
        )
        // For sub the order flips to FLV first.
        assertEquals(listOf("flv", "hls"), PlaybackPlan.candidates(result, "http://h:8081", "sub").map { it.protocol })
        val same = StreamStartResult(playUrls = PlayUrls(flv = "https://cdn/x", hls = "https://cdn/x"))
        // Absolute URLs are kept unchanged, and when both protocols give the same URL only the
        // first one (HLS for main) stays.
        assertEquals(listOf(Candidate("https://cdn/x", "hls")), PlaybackPlan.candidates(same, "http://h:8081", "main"))
        // A result without play URLs gives no candidates at all.
        assertTrue(PlaybackPlan.candidates(StreamStartResult(), "http://h:8081", "main").isEmpty())
        assertEquals("FLV 低延迟", Candidate("u", "flv").label)
        assertEquals("HLS 兼容", Candidate("u", "hls").label)
    }

    @Test
    fun onlyContainerAndDecoderFailuresFallBack() {
        assertTrue(PlaybackPlan.shouldFallback(0, "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"))
        // Error code names are matched ignoring case.
        assertTrue(PlaybackPlan.shouldFallback(0, "error_code_decoding_format_unsupported"))
        assertTrue(PlaybackPlan.shouldFallback(0, "ERROR_CODE_DECODER_INIT_FAILED"))
        // Network failures and malformed manifests give false, so only the three container and
        // decoder codes above lead to fallback.
        assertFalse(PlaybackPlan.shouldFallback(0, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"))
        assertFalse(PlaybackPlan.shouldFallback(0, "ERROR_CODE_PARSING_MANIFEST_MALFORMED"))
    }

    @Test
    fun eventTextsFallBackInOrder() {
        val zone = TimeZone.getDefault()
        // timeText of a zoned instant follows the JVM default zone; Shanghai is UTC+8, so 21:40Z
        // on 12-15 shows 05:40 on 12-16.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val iso = NvrEvent(timestamp = "2026-12-15T21:40:00Z")
            assertEquals("05:40", iso.timeText)
            assertEquals("12-16", iso.dayText)
            // A timestamp with no zone is shown as it stands, and its dayText is the full date
            // rather than month-day.
            val local = NvrEvent(timestamp = "2026-12-16T08:30:15")
            assertEquals("08:30", local.timeText)
            assertEquals("2026-12-16", local.dayText)
            // A timestamp that cannot be read is returned unchanged as timeText.
            assertEquals("2026-12-16T8", NvrEvent(timestamp = "2026-12-16T8").timeText)
            assertEquals("yesterday", NvrEvent(timestamp = "yesterday").timeText)
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests in the
            // Shanghai zone.
            TimeZone.setDefault(zone)
        }
        // displayText takes llmSummary, then label, then description; a blank summary counts as
        // missing.
        assertEquals("sum", NvrEvent(llmSummary = "sum", label = "l", description = "d").displayText)
        assertEquals("l", NvrEvent(llmSummary = " ", label = "l", description = "d").displayText)
        assertEquals("d", NvrEvent(description = "d").displayText)
        // Known severities match ignoring case; an unknown one is shown as it is, and an empty one
        // shows 事件.
        assertEquals(listOf("紧急", "注意", "提示", "motion", "事件"),
            listOf("CRITICAL", "warning", "Info", "motion", "").map { NvrEvent(severity = it).severityLabel })
    }

    @Test
    fun voicePhrasesFindCamerasByNameAliasAndRoom() {
        val names = listOf("客厅", "二楼书房", "车库", "玄关")
        // Spaces and Chinese punctuation around the words do not stop the match.
        assertEquals(Command.ShowCamera("客厅"), VoiceIntent.parse(" 看一下，客厅！", names))
        // An exact name (大厅) wins over a name that shares a character with it (客厅).
        assertEquals(Command.ShowCamera("大厅"), VoiceIntent.parse("看大厅", listOf("客厅", "大厅")))
        // A phrase that names no camera can still reach one through an alias, here 门口 to 玄关.
        assertEquals(Command.ShowCamera("玄关"), VoiceIntent.parse("门口有人吗", names))
        // A room word that is only part of a name (书房 in 二楼书房) picks that camera.
        assertEquals(Command.ShowCamera("二楼书房"), VoiceIntent.parse("看看书房", names))
        assertEquals(Command.ShowCamera("三楼储藏室"), VoiceIntent.parse("打开储藏室", listOf("三楼储藏室")))
        // matchCamera gives null when no name, alias or room fits.
        assertNull(VoiceIntent.matchCamera("看卧室", names))
    }

    @Test
    fun voiceCommandsAreCheckedInTheirOrder() {
        val names = listOf("客厅")
        // The phrase also holds 关闭, yet it must give ToggleControls.
        assertEquals(Command.ToggleControls, VoiceIntent.parse("关闭控制条", names))
        assertEquals(Command.TogglePause, VoiceIntent.parse("暂停一下", names))
        assertEquals(Command.NextCamera, VoiceIntent.parse("下一台", names))
        assertEquals(Command.PrevCamera, VoiceIntent.parse("上一个", names))
        assertEquals(Command.BackToGrid, VoiceIntent.parse("返回", names))
        // Punctuation and spaces alone give Unknown, not a camera or command.
        assertEquals(Command.Unknown, VoiceIntent.parse("，。 ？", names))
        assertEquals(Command.Unknown, VoiceIntent.parse("今天天气怎么样", names))
        // The reply is 好的， followed by the camera name.
        assertEquals("好的，客厅", VoiceIntent.replyFor(Command.ShowCamera("客厅")))
    }
}
