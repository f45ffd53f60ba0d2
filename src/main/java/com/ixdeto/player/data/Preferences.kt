package com.ixdeto.player.data

/**
 * Every field defaults, so an empty instance is valid, with resume on.
 */
data class Preferences(
    val source: String = "",
    val refresh: Boolean = false,
    val resume: Boolean = true,
    val managedSource: String = "",
    val managedRevision: Long = 0,
    val managedCode: String = "",
)
