package com.elsazo.nvrtv.ui

/**
 * Scan progress and result of the settings screen's LAN auto-discovery.
 */
sealed interface ScanState {
    data object Idle : ScanState
    data class Scanning(val done: Int, val total: Int) : ScanState
    data class Found(val hosts: List<String>) : ScanState
    data object Empty : ScanState
}
