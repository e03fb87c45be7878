/*
 * Holds a serializable brief as four string lists that each default to empty. sections() pairs
 * each list with a fixed label in a set order and drops the empty ones.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

/**
 * 简报分栏模型，共 4 个字段；为空的字段不展示对应 section。
 */
@Serializable
data class Brief(
    val people: List<String> = emptyList(),
    val activity: List<String> = emptyList(),
    val anomaly: List<String> = emptyList(),
    val pattern: List<String> = emptyList(),
) {
    /**
     * True only when all four lists are empty, which is exactly when sections() returns an empty
     * list.
     */
    val isBlank: Boolean
        get() = people.isEmpty() && activity.isEmpty() && anomaly.isEmpty() && pattern.isEmpty()

    /** 供 UI 循环渲染的有序非空分节。 */
    fun sections(): List<Pair<String, List<String>>> = listOf(
        "人员" to people,
        "活动" to activity,
        "异常" to anomaly,
        "规律" to pattern,
    ).filter { it.second.isNotEmpty() }
}
