package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/** 登录返回：之后请求都带上这个 token。 */
@Serializable
data class LoginData(val token: String = "")
