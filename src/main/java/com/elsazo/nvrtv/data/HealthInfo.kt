package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/** 网关健康状态；degraded 为 true 时存储已降级。 */
@Serializable
data class HealthInfo(
    val status: String = "",
    val degraded: Boolean = false,
)
