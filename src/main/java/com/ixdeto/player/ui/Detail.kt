/*
 * Groups a media item with its extras; lists default to empty and the notice to null.
 */
package com.ixdeto.player.ui

import com.ixdeto.player.data.Media

data class Detail(
    val media: Media,
    val description: String = "",
    val episodes: List<Media> = emptyList(),
    val epg: List<String> = emptyList(),
    val notice: String? = null
)
