/*
 * Immutable value holding one playlist item's title, URL, group, logo and kind.
 */
package com.ixdeto.player.data

data class PlaylistEntry(
    val title: String,
    val url: String,
    val group: String,
    val logo: String,
    val kind: String,
)
