package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/** 摄像头统计。 */
@Serializable
data class CameraStats(
    val total: Int = 0,
    val online: Int = 0,
    val recording: Int = 0,
    val offline: Int = 0,
)
