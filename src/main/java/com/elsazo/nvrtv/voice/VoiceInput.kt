/*
 * Decides which voice-input mode the device supports and records raw audio for the mode that has
 * no system recognizer. availability combines the microphone feature with
 * systemRecognizerAvailable, which probes for any activity handling the same free-form speech
 * intent that systemRecognizerIntent builds. recordPcm switches to the IO dispatcher, reads from
 * an AudioRecord at SAMPLE_RATE until a deadline, and reports every failure as IOException.
 */
package com.elsazo.nvrtv.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.speech.RecognizerIntent
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 语音输入能力探测 + 录音。
 */
object VoiceInput {

    enum class Availability(val label: String, val hint: String) {
        SYSTEM("系统语音", "按语音键即可说话"),
        RECORD_ONLY("录音识别", "按住语音键说话，松手后上传识别"),
        UNAVAILABLE("不可用", "本机没有可用的麦克风输入，请用遥控器操作"),
    }

    fun availability(context: Context): Availability {
        val hasMic = context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val hasSystemPanel = systemRecognizerAvailable(context)
        // SYSTEM needs both a resolvable recognizer and a microphone, so a recognizer without a
        // mic falls through to UNAVAILABLE.
        return when {
            hasSystemPanel && hasMic -> Availability.SYSTEM
            hasMic -> Availability.RECORD_ONLY
            else -> Availability.UNAVAILABLE
        }
    }

    /** 是否能 resolve 一条 RecognizerIntent（不保证 Google 套件真的能联网出结果）。 */
    fun systemRecognizerAvailable(context: Context): Boolean {
        return runCatching {
            val probe = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            probe.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            context.packageManager.queryIntentActivities(probe, 0).isNotEmpty()
        }.getOrDefault(false)
    }

    /**
     * 构造系统 RecognizerIntent。
     */
    fun systemRecognizerIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出设备名称，例如「客厅」")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
    }

    // ---- fallback 录音（AudioRecord）----

    const val SAMPLE_RATE = 16000

    /**
     * 录一段 16-bit mono PCM（16kHz 小端 s16le），持续 [durationMs] 毫秒。
     * 这是在后台线程跑的阻塞录音。
     */
    suspend fun recordPcm(context: Context, durationMs: Int): ByteArray = withContext(Dispatchers.IO) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw IOException("没有麦克风权限")
        }
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive size means the format is unsupported or the query failed, so no recorder
        // is created.
        if (minBuf <= 0) {
            throw IOException("本机不支持 16kHz 单声道录音")
        }
        // Each read uses a chunk of at least 4096 bytes, about 128 ms at 16 kHz mono 16-bit (32000
        // bytes per second), and the recorder's own buffer is twice that chunk.
        val bufSize = max(minBuf, 4096)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize * 2,
        )
        // A recorder that failed to initialize is released here, because the finally below only
        // guards the recording path.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { recorder.release() }
            throw IOException("麦克风不可用（可能被其他应用占用）")
        }
        val out = ByteArrayOutputStream()
        try {
            recorder.startRecording()
            val buf = ByteArray(bufSize)
            // This is a wall-clock deadline, and the last blocking read can overrun it by up to
            // one chunk.
            val endMs = System.currentTimeMillis() + durationMs
            while (System.currentTimeMillis() < endMs) {
                val n = recorder.read(buf, 0, buf.size)
                // Zero-length reads loop again, while a negative result is an error code that ends
                // recording early with what was captured.
                if (n > 0) out.write(buf, 0, n) else if (n < 0) break
            }
        } finally {
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
        }
        val pcm = out.toByteArray()
        // An empty capture, such as when durationMs is zero or the first read fails, is reported
        // as an error rather than returned.
        if (pcm.isEmpty()) throw IOException("没录到声音")
        pcm
    }
}
