/*
 * Generic serializable envelope of code, message and payload; data stays null when absent.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null,
)
