/*
 * Holds one serializable event record whose fields all have defaults, and derives display strings
 * from it: local time and month-day from the timestamp, the best available text, and a severity
 * label.
 */
package com.elsazo.nvrtv.data

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class NvrEvent(
    val id: Long = 0,
    val cameraId: Long = 0,
    val cameraName: String = "",
    val timestamp: String = "",
    val type: String = "",
    val severity: String = "",
    val label: String = "",
    val confidence: Double = 0.0,
    val description: String = "",
    val snapshotUrl: String = "",
    val clipUrl: String = "",
    val llmSummary: String = "",
    val status: String = "unread",
) {
    /**
     * Empty when the timestamp has no 'T'.
     */
    private val time: String get() = timestamp.substringAfter('T', "")
    // Local HH:mm; falls back to the raw time part when the timestamp is not an ISO instant
    val timeText: String get() = if (time.length >= 5) {
        runCatching {
            val z = Instant.parse(timestamp).atZone(ZoneId.systemDefault())
            "%02d:%02d".format(z.hour, z.minute)
        }.getOrDefault(time.substring(0, 5))
    } else timestamp
    /**
     * A failed parse shows the first ten raw characters instead.
     */
    val dayText: String get() = runCatching {
        val z = Instant.parse(timestamp).atZone(ZoneId.systemDefault())
        "%02d-%02d".format(z.monthValue, z.dayOfMonth)
    }.getOrDefault(timestamp.take(10))
    /**
     * Prefers the summary, then the label, then the description.
     */
    val displayText: String get() = llmSummary.ifBlank { label.ifBlank { description } }
    /**
     * Matching ignores case; unknown values are shown as given.
     */
    val severityLabel: String get() = when (severity.lowercase()) {
        "critical" -> "紧急"
        "warning" -> "注意"
        "info" -> "提示"
        else -> severity.ifBlank { "事件" }
    }
}
