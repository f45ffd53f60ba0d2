package com.ixdeto.player.data

/**
 * updated defaults to 0 when not given; equality compares every field, secret included.
 */
data class Source(val id: String, val name: String, val type: String, val secret: String, val updated: Long = 0)
