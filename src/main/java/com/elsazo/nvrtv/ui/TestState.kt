/*
 * Status of a test run: idle, testing, passed, or failed with a reason.
 */
package com.elsazo.nvrtv.ui

sealed interface TestState {
    data object Idle : TestState
    data object Testing : TestState
    data object Ok : TestState
    data class Bad(val reason: String) : TestState
}
