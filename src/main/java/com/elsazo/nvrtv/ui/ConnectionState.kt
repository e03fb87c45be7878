/*
 * Connection check status: untested, in progress, succeeded, or failed with a message.
 */
package com.elsazo.nvrtv.ui

sealed interface ConnectionState {
    data object Unknown : ConnectionState
    data object Checking : ConnectionState
    data object Ok : ConnectionState
    data class Failed(val reason: String) : ConnectionState
}
