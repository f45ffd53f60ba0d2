/*
 * Holds listing criteria, which by default are the home page, unfiltered, with a limit of 80.
 */
package com.ixdeto.player.ui

data class Filter(
    val page: String = "home",
    val search: String = "",
    val category: String = "",
    val limit: Int = 80
)
