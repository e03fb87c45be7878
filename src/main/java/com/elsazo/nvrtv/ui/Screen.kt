/*
 * Four screen identifiers; any exhaustive when over Screen must handle a newly added one.
 */
package com.elsazo.nvrtv.ui

enum class Screen {
    Grid,
    Player,
    Events,
    Settings,
}
