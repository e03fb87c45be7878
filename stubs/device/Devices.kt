/*
 * Stand-ins for the TV box's device parts, which Robolectric (the host here) doesn't have: an
 * H.264 video decoder, a video surface for each player on screen, a microphone that hears a short
 * tone, and the system speech recognizer. Used by the start (start/RemoteControl.kt) and the
 * tests. The voice mode (nvrtv.voice: system, record or none) chooses which voice parts exist.
 */
package com.elsazo.nvrtv.device

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.speech.RecognizerIntent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Devices {
    enum class Voice { SYSTEM, RECORD, NONE }

    /** Installs the decoder, and the voice parts of [voice]; call before the activity starts. */
    fun install(voice: Voice = Voice.valueOf(System.getProperty("nvrtv.voice", "system").uppercase())) {
        installDecoder()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, voice != Voice.NONE)
        if (voice == Voice.SYSTEM) {
            pm.addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "android.speech.stand_in"; name = "Recognizer" }
            })
        }
        if (voice == Voice.RECORD) {
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            ShadowAudioRecord.setSource(toneMicrophone())
        }
    }

    /** A decoder that hands each access unit on as a frame, so players reach their first frame. */
    private fun installDecoder() {
        val name = "stand-in.h264.decoder"
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    }

    /** A 440 Hz tone as 16-bit little-endian 16 kHz PCM, endlessly; a read gives up to 100 ms of it and takes as long as that lasts. */
    private fun toneMicrophone() = object : ShadowAudioRecord.AudioRecordSource {
        var sample = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val samples = minOf(sizeInBytes / 2, 1600)
            Thread.sleep(samples / 16L)
            for (i in 0 until samples) {
                val v = (8000 * sin(2 * PI * 440 * sample++ / 16_000)).toInt()
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            return samples * 2
        }
    }

    private val surfaced: MutableSet<Player> = Collections.newSetFromMap(WeakHashMap())

    /** Robolectric's SurfaceView never reports a surface: each player on screen gets one. */
    fun attachSurfaces(activity: Activity) {
        fun visit(v: View) {
            if (v is PlayerView) v.player?.takeIf { surfaced.add(it) }?.setVideoSurface(Surface(SurfaceTexture(false)))
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(activity.window.decorView)
    }

    /** The system recognizer answers the app's pending request with [text]; false if none is pending. */
    fun answerRecognizer(activity: Activity, text: String): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        return true
    }
}
