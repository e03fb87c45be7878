/*
 * Holds one camera recording's metadata as a serializable value; every property has a default, so
 * input lacking some fields still decodes.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/**
 * Start and end times stay plain strings, unparsed.
 */
@Serializable
data class Recording(
    val id: Long = 0,
    val cameraId: Long = 0,
    val cameraName: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val filePath: String = "",
    val fileSize: Long = 0,
    val codec: String = "",
    val resolution: String = "",
    val fps: Int = 0,
    val segmentCount: Int = 0,
    val hasMotion: Boolean = false,
    val eventCount: Int = 0,
)
