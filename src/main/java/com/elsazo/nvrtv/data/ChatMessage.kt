package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/** 后端对话接口的回复。 */
@Serializable
data class ChatMessage(val content: String = "")
