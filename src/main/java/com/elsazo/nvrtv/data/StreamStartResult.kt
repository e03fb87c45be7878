/*
 * Serializable stream-start result; every field has a default, so decoding tolerates missing keys.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class StreamStartResult(
    val cameraId: Long = 0,
    val stream: String = "",
    val quality: String = "main",
    val source: String = "",
    val proxyKey: String = "",
    val playUrls: PlayUrls = PlayUrls()
)
