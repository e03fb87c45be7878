/*
 * Turns free-form server input into a lowercase host and an optional port, then into base URLs for
 * the gateway API and the media server. ServerConfig.fromInput calls parse, which cuts the scheme,
 * path and credentials, splits off the port and hands the host to parseHost. There is no shared
 * state.
 */
package com.elsazo.nvrtv.data

/**
 * 服务器地址解析 / 校验（纯函数）。
 *
 * 给出以下任一形式均可识别：
 *   - "192.168.1.100"                  纯 IP（走网关默认 8080）
 *   - "192.168.1.100:8080"             IP + 网关端口
 *   - "nvr.example"                    域名（走网关默认 8080）
 *   - "192.168.1.100:8080/home"        兼容粘贴浏览器路径，只取 host:port
 *   - "http://192.168.1.100:8080"      兼容粘贴完整 URL
 *   - "https://nvr.example/api"        兼容粘贴 HTTPS URL，只取 host:port
 *
 * 本工具类是纯函数：无 IO、无外部状态。
 */
object ServerAddress {

    // 默认端口。
    const val DEFAULT_GATEWAY_PORT = 8080
    const val DEFAULT_MEDIA_PORT = 8081

    /** 解析出的纯 host + 可选端口（无端口即用默认）。 */
    data class Parsed(val host: String, val port: Int?)

    /**
     * 从任意用户输入中提取 "host[:port]"。
     * 输入为空或无法解析返回 null。
     */
    fun parse(raw: String): Parsed? {
        var s = raw.trim()
        if (s.isEmpty()) return null

        // 去掉协议前缀
        val schemeEnd = s.indexOf("://")
        if (schemeEnd >= 0) s = s.substring(schemeEnd + 3)
        // 去掉路径 / 查询
        val slash = s.indexOf('/')
        if (slash >= 0) s = s.substring(0, slash)
        // 去掉 user[:pass]@
        val at = s.lastIndexOf('@')
        /**
         * Cutting at the last '@' keeps only the text after it, so "user:pass@host:9000" becomes
         * "host:9000".
         */
        if (at >= 0) s = s.substring(at + 1)
        s = s.trim()
        if (s.isEmpty()) return null

        // 处理 [IPv6] 形式，如 [::1] 或 [fe80::1]:8080
        if (s.startsWith("[")) {
            val close = s.indexOf(']')
            if (close < 0) return null
            val host = s.substring(1, close)
            val tail = s.substring(close + 1).trim()
            val port = when {
                tail.isEmpty() -> null
                // A port outside 1..65535, or any text after ']' that is not ":port", rejects the
                // whole input. For example "[fe80::1]:8080" gives host "fe80::1" with port 8080,
                // but "[::1]x" gives null.
                tail.startsWith(":") -> tail.substring(1).toIntOrNull()?.takeIf { it.isValidPort() } ?: return null
                else -> return null
            }
            return parseHost(host, port)
        }

        // 普通 host[:port]：只有一个冒号才有端口；过多冒号按 IPv6 无括号（无端口）处理
        val colonCount = s.count { it == ':' }
        /**
         * Every colon is kept in the host, so "fe80::1:8080" is read as a host with no port.
         */
        if (colonCount > 1) return parseHost(s, null) // 裸 IPv6，无端口
        val colon = s.lastIndexOf(':')
        return if (colon >= 0) {
            val host = s.substring(0, colon)
            // A bad port rejects the input instead of falling back to the default, so "host:0" and
            // "host:" both give null.
            val port = s.substring(colon + 1).trim().toIntOrNull()?.takeIf { it.isValidPort() } ?: return null
            parseHost(host, port)
        } else {
            parseHost(s, null)
        }
    }

    private fun parseHost(host: String, port: Int?): Parsed? {
        val h = normalizeHost(host)
        // A host that is empty after trimming, as in ":8080", gives null.
        return if (h.isEmpty()) null else Parsed(h, port)
    }

    private fun Int.isValidPort() = this in 1..65535

    /** host 归一化：去首尾空白，小写。 */
    fun normalizeHost(host: String): String =
        host.trim().lowercase()

    /**
     * APP 侧解析出的服务器配置（纯函数输出）。
     * - 接口走 host:gatewayPort；
     * - 媒体走 host:mediaPort。
     */
    data class ServerConfig(
        val host: String = "",
        val gatewayPort: Int = DEFAULT_GATEWAY_PORT,
        val mediaPort: Int = DEFAULT_MEDIA_PORT
    ) {
        val isConfigured: Boolean get() = host.isNotBlank()
        /** 网关基地址，如 http://host:8080/api */
        val apiBase: String get() = "http://$host:$gatewayPort/api"
        /** 媒体基地址，如 http://host:8081 */
        val mediaBase: String get() = "http://$host:$mediaPort"
        /** 用于展示给用户的可读地址，如 host:8080；媒体端口非默认时以 / 接在其后，如 host:8080/9001（parse 会略去） */
        val display: String
            get() = if (!isConfigured) "" else buildString {
                append(host).append(":").append(gatewayPort)
                // parse cuts at '/', so feeding "host:8080/9001" back in keeps port 8080 and loses
                // 9001.
                if (mediaPort != DEFAULT_MEDIA_PORT) append("/").append(mediaPort)
            }
        companion object {
            /** 从用户输入构造；无法解析返回 null。 */
            fun fromInput(input: String, mediaPort: Int = DEFAULT_MEDIA_PORT): ServerConfig? {
                val p = parse(input) ?: return null
                // A missing port becomes 8080. The media port never comes from the input text.
                return ServerConfig(normalizeHost(p.host), p.port ?: DEFAULT_GATEWAY_PORT, mediaPort)
            }
        }
    }
}
