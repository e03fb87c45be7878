/*
 * Wraps the NVR server's HTTP JSON API: login stores the returned token, and later authorized
 * calls send it as a Bearer header built from the current token. Every request goes through
 * executeAndUse, which runs it on the IO dispatcher and closes the response after its block. Most
 * endpoints reply with a code/message/data envelope. getData, getList and postData unwrap that
 * envelope, turning a failed status or nonzero code into an IOException and a 401 into an
 * expired-login message. token and server are volatile so values set on one thread are seen by
 * requests built on another.
 */
package com.elsazo.nvrtv.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * NVR API 客户端
 */
class NvrApi {
    /**
     * Set by login and read by authHeader each time a request is built, so authorized calls made
     * before login go out with an empty Authorization value.
     */
    @Volatile var token: String? = null
    /**
     * Supplies apiBase and mediaBase and is read at every call, so replacing it redirects later
     * requests without rebuilding the client.
     */
    @Volatile var server: ServerAddress.ServerConfig = ServerAddress.ServerConfig()

    /**
     * Tolerant parser: unknown keys are ignored, lenient syntax is accepted, and coerceInputValues
     * lets nulls or unknown enum values for non-nullable fields take their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    /**
     * Shared client with 8 s connect and 30 s read timeouts; health derives a shorter-timeout copy
     * from it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val media = "application/json; charset=utf-8".toMediaType()

    /**
     * Joins with exactly one slash, e.g. apiBase B and "cameras" give B + "/cameras"; callers put
     * any query string inside path.
     */
    private fun api(path: String) = server.apiBase + "/" + path
    /**
     * Empty string when no token is set, otherwise "Bearer <token>".
     */
    private fun authHeader(): String = token?.let { "Bearer $it" } ?: ""

    /** 相对地址 → 媒体绝对地址 */
    fun resolveMediaUrl(path: String): String {
        // Blank input yields an empty string rather than a bare mediaBase.
        if (path.isBlank()) return ""
        // Absolute http(s) URLs pass through unchanged; otherwise a leading slash is ensured, so
        // "a.jpg" and "/a.jpg" both become mediaBase + "/a.jpg".
        return if (path.startsWith("http://") || path.startsWith("https://")) path
        else server.mediaBase + (if (path.startsWith("/")) path else "/$path")
    }

    // ── 通用 ──
    suspend fun health(timeoutSec: Long = 5): HealthInfo {
        // No Authorization header is sent, so health can be probed before login.
        val req = Request.Builder().url(api("health")).get().build()
        // 用短超时的"一次性"客户端
        val c = client.newBuilder()
            .connectTimeout(timeoutSec, TimeUnit.SECONDS)
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .build()
        // newBuilder keeps the shared client's connection pool but overrides both timeouts with
        // timeoutSec, 5 s by default instead of 8 s and 30 s.
        return c.newCall(req).executeAndUse { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val root = json.parseToJsonElement(text) as? JsonObject ?: throw IOException("")
            // A missing or non-numeric code counts as -1 and fails, unlike getData and getList,
            // which treat a missing code as 0.
            val code = root["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: -1
            if (code != 0) throw IOException(root["message"]?.jsonPrimitive?.content ?: "")
            // Success without a data object, or with data that fails to decode, still yields a
            // default HealthInfo.
            val data = root["data"] as? JsonObject ?: return@executeAndUse HealthInfo()
            runCatching { json.decodeFromJsonElement(HealthInfo.serializer(), data) }
                .getOrElse { HealthInfo() }
        }
    }

    // ── 登录 ──
    suspend fun login(username: String, password: String): LoginData {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(username, password))
        val req = Request.Builder().url(api("auth/login")).post(body.toRequestBody(media)).build()
        // Sent without Authorization, since the token comes from this response.
        return client.newCall(req).executeAndUse { resp ->
            val text = resp.body?.string() ?: throw IOException("")
            if (!resp.isSuccessful) {
                // Here a 401 means bad credentials, not an expired session as in the other
                // helpers.
                if (resp.code == 401) throw IOException("用户名或密码错误")
                throw IOException("HTTP ${resp.code}")
            }
            // Decoded without runCatching, so malformed JSON surfaces as a serialization exception
            // rather than IOException.
            val body = json.decodeFromString(ApiResponse.serializer(LoginData.serializer()), text)
            if (body.code != 0) throw IOException(body.message.ifBlank { "" })
            val login = body.data ?: throw IOException("登录返回为空")
            // The token is stored only after code 0 and non-null data, which is what enables the
            // authorized calls.
            token = login.token
            login
        }
    }

    // ── 摄像头 ──
    suspend fun getCameras(): List<Camera> = getList(api("cameras"), Camera.serializer())
    /**
     * Any null from getData (empty body, missing data, decode failure) becomes an empty
     * CameraStats.
     */
    suspend fun getCameraStats(): CameraStats = getData(api("cameras/stats"), CameraStats.serializer()) ?: CameraStats()
    suspend fun startStream(cameraId: Long, quality: String = "main"): StreamStartResult {
        val req = Request.Builder()
            .url(api("cameras/$cameraId/stream/start?quality=$quality"))
            .header("Authorization", authHeader())
            .post(ByteArray(0).toRequestBody(null))
            .build()
        // The POST carries an empty body with no media type; a null from postData (blank body or
        // null data) is turned into an IOException here.
        return postData(req, StreamStartResult.serializer()) ?: throw IOException("拉流返回为空")
    }
    suspend fun stopStream(cameraId: Long, quality: String = "main") {
        // Network errors are swallowed and the status is never checked; the response is only
        // closed.
        runCatching {
            val req = Request.Builder()
                .url(api("cameras/$cameraId/stream/stop?quality=$quality"))
                .header("Authorization", authHeader())
                .post(ByteArray(0).toRequestBody(null))
                .build()
            client.newCall(req).executeAndUse { }
        }
    }

    // ── 事件 ──
    suspend fun getEvents(page: Int = 1, pageSize: Int = 30): PagedEvents {
        // The envelope code is not checked here; a missing or non-object data, or a decode
        // failure, yields an empty page 1 with pageSize 50, not the requested 30.
        val obj = getRawJson(api("events?page=$page&pageSize=$pageSize")) ?: return PagedEvents()
        val data = obj["data"] as? JsonObject ?: return PagedEvents()
        return runCatching { json.decodeFromJsonElement(PagedEvents.serializer(), data) }.getOrElse { PagedEvents() }
    }

    // 语音识别：服务端返回 {"text":"..."}
    suspend fun asr(audio: ByteArray): String {
        // Raw audio bytes are posted as octet-stream; the reply's text field is the result.
        val req = Request.Builder()
            .url(api(""))
            .header("Authorization", authHeader())
            .post(audio.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        return client.newCall(req).executeAndUse { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("语音服务不可用（HTTP ${resp.code}")
            // A blank body, a non-object root or a missing text field all yield an empty string
            // rather than an error.
            if (text.isBlank()) return@executeAndUse ""
            val root = json.parseToJsonElement(text) as? JsonObject ?: return@executeAndUse ""
            root["text"]?.jsonPrimitive?.content.orEmpty()
        }
    }

    // ── 聊天 ── body {"message":"..."}
    suspend fun chat(message: String): ChatMessage? {
        // Building a JsonObject lets the serializer escape quotes and newlines in message.
        val body = json.encodeToString(JsonObject.serializer(),
            JsonObject(mapOf("message" to JsonPrimitive(message))))
        val req = Request.Builder().url(api("chat"))
            .header("Authorization", authHeader()).post(body.toRequestBody(media)).build()
        // Null when the reply body is blank or its data is null.
        return postData(req, ChatMessage.serializer())
    }

    // ── 内部工具 ──
    private suspend fun getRawJson(url: String): JsonObject? {
        // Returns the top-level object without checking code; null for an absent or blank body or
        // a non-object root.
        val req = Request.Builder().url(url).header("Authorization", authHeader()).get().build()
        return client.newCall(req).executeAndUse { resp ->
            if (resp.code == 401) throw IOException("登录已过期，请重新登录")
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val text = resp.body?.string() ?: return@executeAndUse null
            if (text.isBlank()) return@executeAndUse null
            json.parseToJsonElement(text) as? JsonObject
        }
    }

    /**
     * A missing code counts as success, a nonzero code throws with the server message, and data
     * that fails to decode returns null instead of throwing.
     */
    private suspend fun <T> getData(url: String, serializer: KSerializer<T>): T? {
        val req = Request.Builder().url(url).header("Authorization", authHeader()).get().build()
        return client.newCall(req).executeAndUse { resp ->
            if (resp.code == 401) throw IOException("登录已过期，请重新登录")
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val text = resp.body?.string() ?: return@executeAndUse null
            if (text.isBlank()) return@executeAndUse null
            val root = json.parseToJsonElement(text) as? JsonObject ?: return@executeAndUse null
            val code = root["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            if (code != 0) throw IOException(root["message"]?.jsonPrimitive?.content ?: "")
            val data = root["data"] ?: return@executeAndUse null
            runCatching { json.decodeFromJsonElement(serializer, data) }.getOrNull()
        }
    }

    /**
     * data must be a JSON array; elements that fail to decode are skipped, so five entries with
     * one bad one return four.
     */
    private suspend fun <T> getList(url: String, serializer: KSerializer<T>): List<T> {
        val req = Request.Builder().url(url).header("Authorization", authHeader()).get().build()
        return client.newCall(req).executeAndUse { resp ->
            if (resp.code == 401) throw IOException("登录已过期，请重新登录")
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val text = resp.body?.string() ?: return@executeAndUse emptyList()
            if (text.isBlank()) return@executeAndUse emptyList()
            val root = json.parseToJsonElement(text) as? JsonObject ?: return@executeAndUse emptyList()
            val code = root["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            if (code != 0) throw IOException(root["message"]?.jsonPrimitive?.content ?: "")
            val dataArr = root["data"] as? JsonArray ?: return@executeAndUse emptyList()
            dataArr.mapNotNull { elem ->
                runCatching { json.decodeFromJsonElement(serializer, elem) }.getOrNull()
            }
        }
    }

    /**
     * The caller builds the request, so method, headers and body vary; the shared part is status,
     * message and envelope handling.
     */
    private suspend fun <T> postData(req: Request, serializer: KSerializer<T>): T? {
        return client.newCall(req).executeAndUse { resp ->
            if (resp.code == 401) throw IOException("登录已过期，请重新登录")
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching keeps a non-JSON error page from throwing during parsing, so the
                // fallback "HTTP <code>" message is used instead.
                val msg = runCatching {
                    (json.parseToJsonElement(text) as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.content }
                }.getOrNull()
                throw IOException(if (!msg.isNullOrBlank()) msg else "HTTP ${resp.code}")
            }
            if (text.isBlank()) return@executeAndUse null
            // Unlike getData, this decode is not wrapped, so a malformed success body raises a
            // serialization exception.
            val body = json.decodeFromString(ApiResponse.serializer(serializer), text)
            if (body.code != 0) throw IOException(body.message.ifBlank { "" })
            body.data
        }
    }
}

/** 在 IO 调度器上执行请求，并在 block 结束后关闭响应。 */
internal suspend fun <T> Call.executeAndUse(
    block: suspend (Response) -> T,
): T = withContext(Dispatchers.IO) { execute().use { block(it) } }
