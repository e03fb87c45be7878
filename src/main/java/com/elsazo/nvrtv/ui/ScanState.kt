package com.elsazo.nvrtv.ui

/**
 * Private at top level, so Kotlin limits this type to this file.
 */
private sealed interface ScanState {
    data object Idle : ScanState
    data class Scanning(val done: Int, val total: Int) : ScanState
    data class Found(val hosts: List<String>) : ScanState
    data object Empty : ScanState
}
