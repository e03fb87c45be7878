/*
 * Serializable report payload whose defaults let absent fields decode to empty values.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class AIReport(
    val headline: String = "",
    val brief: Brief = Brief(),
    val error: String = "",
    val events: List<NvrEvent> = emptyList(),
    val cached: Boolean = false,
    val generatedAt: String = "",
    val model: String = "",
) {
    /**
     * True even when error or events are set.
     */
    val isEmpty: Boolean get() = headline.isBlank() && brief.isBlank
}
