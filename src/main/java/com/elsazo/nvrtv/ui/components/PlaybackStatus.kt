/*
 * Four playback states; retrying carries an attempt number and reason, failure carries a reason.
 */
package com.elsazo.nvrtv.ui.components

/**
 * 播放状态：连接中、播放中、重试中（第几次 + 原因）、失败（原因）。
 */
sealed interface PlaybackStatus {
    data object Connecting : PlaybackStatus
    data object Playing : PlaybackStatus
    data class Retrying(val attempt: Int, val reason: String) : PlaybackStatus
    data class Failed(val reason: String) : PlaybackStatus
}
