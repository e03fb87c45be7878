/*
 * Voice interaction stages: idle, listening, recognizing, then done with the heard text and reply,
 * or failed with a reason.
 */
package com.elsazo.nvrtv.ui

sealed interface VoiceState {
    data object Idle : VoiceState
    data object Listening : VoiceState
    data object Recognizing : VoiceState
    data class Done(val heard: String, val reply: String) : VoiceState
    data class Failed(val reason: String) : VoiceState
}
