/*
 * Page of events, defaulting to an empty page 1 of size 50.
 */
package com.elsazo.nvrtv.data

import kotlinx.serialization.Serializable

@Serializable
data class PagedEvents(
    val items: List<NvrEvent> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 50,
)
