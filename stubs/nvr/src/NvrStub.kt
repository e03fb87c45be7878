/*
 * Stand-in of the NVR server (outside code that can't be had here): the gateway (/api, JSON in
 * the {code, message, data} envelope) and the media server (HLS and FLV of started streams), both
 * working from the data file. The cameras are devices: one tiny clip (stubs/nvr/clip.ts, the same
 * clip as clip.flv) stands in for every stream. Speech recognition can't be had either: the speech
 * endpoint answers the phrase it was given at start for non-silent 16-bit PCM, "" for silence.
 *
 * Settings (system properties): nvr.bind (127.0.0.1), nvr.gatewayPort (8080), nvr.mediaPort
 * (8081), nvr.data (stubs/nvr/nvr.json), nvr.asrPhrase (看客厅).
 */
package nvrstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NvrStub(
    val bind: String = System.getProperty("nvr.bind", "127.0.0.1"),
    val gatewayPort: Int = Integer.getInteger("nvr.gatewayPort", 8080),
    val mediaPort: Int = Integer.getInteger("nvr.mediaPort", 8081),
    dataFile: File = File(System.getProperty("nvr.data", "stubs/nvr/nvr.json")),
    val asrPhrase: String = System.getProperty("nvr.asrPhrase", "看客厅"),
) {
    private val dir = dataFile.absoluteFile.parentFile
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val cameras = data["cameras"]!!.jsonArray.map { it.jsonObject }
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** Streams started and not stopped; the media server serves only these. */
    val streams: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every gateway request, as "METHOD path?query". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Each speech request's PCM size in bytes. */
    val speechRequests: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    private val gateway = HttpServer.create(InetSocketAddress(bind, gatewayPort), 0).apply {
        createContext("/api/") { ex ->
            requests += "${ex.requestMethod} ${ex.requestURI}"
            respond(ex) { gatewayRoute(ex) }
        }
        executor = Executors.newCachedThreadPool()
    }
    private val media = HttpServer.create(InetSocketAddress(bind, mediaPort), 0).apply {
        createContext("/") { ex -> respond(ex) { mediaRoute(ex) } }
        executor = Executors.newCachedThreadPool()
    }

    fun start(): NvrStub = apply {
        gateway.start()
        media.start()
    }

    fun stop() {
        gateway.stop(0)
        media.stop(0)
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun json(status: Int, code: Int, message: String, value: JsonElement = JsonNull) = Reply(
        status,
        buildJsonObject { put("code", code); put("message", message); put("data", value) }.toString().toByteArray(),
        "application/json; charset=utf-8",
    )

    private fun ok(value: JsonElement) = json(200, 0, "ok", value)
    private fun file(name: String, type: String) = Reply(200, File(dir, name).readBytes(), type)

    private fun respond(ex: HttpExchange, route: () -> Reply) {
        val reply = runCatching(route).getOrElse { json(500, 500, it.message ?: "error") }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun gatewayRoute(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.removePrefix("/api")
        val post = ex.requestMethod == "POST"
        if (path == "/health") return ok(data["health"] ?: JsonObject(emptyMap()))
        if (path == "/auth/login" && post) return login(ex.requestBody.readBytes().decodeToString())
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (bearer !in tokens && query(ex)["token"].orEmpty() !in tokens) return json(401, 401, "未登录或登录已过期")
        val streamCall = Regex("/cameras/(\\d+)/stream/(start|stop)").matchEntire(path)
        return when {
            path == "/cameras" -> ok(JsonArray(cameras))
            path == "/cameras/stats" -> ok(stats())
            streamCall != null && post -> stream(
                streamCall.groupValues[1].toLong(), streamCall.groupValues[2], query(ex)["quality"] ?: "main",
            )
            path == "/events" -> events(query(ex))
            Regex("/events/\\d+/snapshot").matches(path) -> file("snapshot.png", "image/png")
            path == "/chat" && post -> chat(Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()))
            path == "/" && post -> speech(ex.requestBody.readBytes())
            else -> json(404, 404, "没有这个接口")
        }
    }

    private fun login(body: String): Reply {
        val req = Json.parseToJsonElement(body).jsonObject
        val match = data["users"]!!.jsonArray.any {
            it.jsonObject["username"] == req["username"] && it.jsonObject["password"] == req["password"]
        }
        if (!match) return json(401, 401, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        tokens += token
        return ok(buildJsonObject { put("token", token) })
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content.orEmpty()

    private fun stats(): JsonObject {
        val online = cameras.count { it.text("status") == "online" }
        return buildJsonObject {
            put("total", cameras.size)
            put("online", online)
            put("recording", cameras.count { it.text("streamStatus") == "recording" })
            put("offline", cameras.size - online)
        }
    }

    /** Main is the camera's name, sub is name_sub; a camera without a sub stream gives its main. */
    private fun stream(id: Long, action: String, quality: String): Reply {
        val cam = cameras.firstOrNull { it["id"]!!.jsonPrimitive.content.toLong() == id }
            ?: return json(200, 404, "没有这台设备")
        val sub = quality == "sub" && cam.text("subStreamUrl").isNotBlank()
        val name = "cam$id" + if (sub) "_sub" else ""
        if (action == "stop") {
            streams -= name
            return ok(JsonNull)
        }
        if (cam.text("status") != "online") return json(200, 503, "设备离线，无法取流")
        streams += name
        return ok(buildJsonObject {
            put("cameraId", id)
            put("stream", name)
            put("quality", if (sub) "sub" else "main")
            put("source", cam.text(if (sub) "subStreamUrl" else "streamUrl"))
            put("proxyKey", name)
            put("playUrls", buildJsonObject {
                put("hls", "/live/$name/index.m3u8")
                put("flv", "/live/$name.flv")
            })
        })
    }

    private fun sortedEvents() = data["events"]!!.jsonArray.map { it.jsonObject }
        .sortedByDescending { Instant.parse(it.text("timestamp")) }

    private fun events(q: Map<String, String>): Reply {
        val all = sortedEvents()
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = q["pageSize"]?.toIntOrNull()?.coerceIn(1, 200) ?: 30
        return ok(buildJsonObject {
            put("items", JsonArray(all.drop((page - 1) * size).take(size)))
            put("total", all.size)
            put("page", page)
            put("pageSize", size)
        })
    }

    /** Answers from the data: which cameras are online, and the latest event. */
    private fun chat(body: JsonElement): Reply {
        val message = body.jsonObject.text("message")
        val online = cameras.filter { it.text("status") == "online" }.map { it.text("name") }
        val latest = sortedEvents().firstOrNull()
        val content = buildString {
            append("关于「$message」：现在 ${online.size}/${cameras.size} 台在线（${online.joinToString("、")}）。")
            if (latest != null) append("最近一条事件：${latest.text("cameraName")} ${latest.text("label")}。")
        }
        return ok(buildJsonObject {
            put("role", "assistant")
            put("content", content)
        })
    }

    /** 16-bit little-endian PCM: a peak above the noise floor counts as speech. */
    private fun speech(pcm: ByteArray): Reply {
        speechRequests += pcm.size
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var peak = 0
        while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
        val text = if (peak > SILENCE) asrPhrase else ""
        return Reply(200, buildJsonObject { put("text", text) }.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun mediaRoute(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val flv = Regex("/live/([\\w-]+)\\.flv").matchEntire(path)
        val hls = Regex("/live/([\\w-]+)/(index\\.m3u8|seg0\\.ts)").matchEntire(path)
        val name = (flv ?: hls)?.groupValues?.get(1)
        if (name == null || name !in streams) return Reply(404, "no such stream".toByteArray(), "text/plain")
        return when {
            flv != null -> file("clip.flv", "video/x-flv")
            hls!!.groupValues[2] == "seg0.ts" -> file("clip.ts", "video/mp2t")
            else -> Reply(200, PLAYLIST.toByteArray(), "application/vnd.apple.mpegurl")
        }
    }

    companion object {
        private const val SILENCE = 500
        /**
         * The playlist is fixed and ends with EXT-X-ENDLIST, so a player treats the stream as a
         * finished one-second recording, unlike a live HLS playlist, which has no end tag and
         * keeps adding segments.
         */
        private val PLAYLIST = """
            #EXTM3U
            #EXT-X-VERSION:3
            #EXT-X-TARGETDURATION:1
            #EXT-X-MEDIA-SEQUENCE:0
            #EXTINF:1.0,
            seg0.ts
            #EXT-X-ENDLIST
        """.trimIndent() + "\n"

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = NvrStub().start()
            println("NVR stand-in: gateway http://${stub.bind}:${stub.gatewayPort}/api, media http://${stub.bind}:${stub.mediaPort}")
        }
    }
}
