package com.ixdeto.player.data

/**
 * Only identity, kind, title and category are required; every other field defaults.
 */
data class Media(
    val id: String,
    val sourceId: String,
    val remoteId: String,
    val kind: String,
    val title: String,
    val category: String, val artwork: String = "", val stream: String = "", val description: String = "", val favorite: Boolean = false, val position: Long = 0,
    val watched: Long = 0, val generation: Long = 0)
