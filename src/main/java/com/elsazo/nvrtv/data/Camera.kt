/*
 * Describes one camera as a serializable data class whose derived flags read its status strings
 * and sub-stream URL.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding succeeds when other keys are absent.
 */
@Serializable
data class Camera(
    val id: Long,
    val name: String = "",
    val vendor: String = "",
    val model: String = "",
    val ip: String = "",
    val port: Int = 0,
    val protocol: String = "",
    val streamUrl: String = "",
    val subStreamUrl: String = "",
    val status: String = "offline",
    val streamStatus: String = "offline",
    val resolution: String = "",
    val codec: String = "",
    val fps: Int = 0,
    val location: String = "",
    val ptzSupported: Boolean = false
) {
    /**
     * Case-insensitive, so "ONLINE" counts; the default "offline" gives false.
     */
    val isOnline: Boolean get() = status.equals("online", ignoreCase = true)
    val isRecording: Boolean get() = streamStatus.equals("recording", ignoreCase = true)
    /**
     * A whitespace-only URL counts as no sub-stream.
     */
    val hasSubStream: Boolean get() = subStreamUrl.isNotBlank()
}
