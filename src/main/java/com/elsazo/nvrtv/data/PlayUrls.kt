/*
 * Serializable holder of per-protocol stream URLs, each empty when absent.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayUrls(
    val flv: String = "",
    val hls: String = "",
    val webrtc: String = "",
)
