package com.elsazo.nvrtv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

/** 在 IO 调度器上执行请求，并在 block 结束后关闭响应。 */
internal suspend fun <T> Call.executeAndUse(
    block: suspend (Response) -> T,
): T = withContext(Dispatchers.IO) { execute().use { block(it) } }
