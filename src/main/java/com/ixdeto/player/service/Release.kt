/*
 * Holds one release's version and download details, including its expected SHA-256 digest.
 */
package com.ixdeto.player.service

data class Release(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val certificate: String,
    val notes: String
)
