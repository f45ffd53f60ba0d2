/*
 * Holds small helpers: single-line Base64 encoding, hex output for byte arrays, and
 * trustedTransport. trustedTransport accepts any https URL that has a host and no user info. It
 * also accepts plain http to localhost or to private IPv4 addresses, but only in debug builds.
 */
package com.ixdeto.player.service

import android.net.Uri
import android.util.Base64
import com.ixdeto.player.BuildConfig

fun encode(bytes: ByteArray): String {
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}

fun ByteArray.hex(): String {
    return joinToString("") { byte -> "".format(byte) }
}

internal fun trustedTransport(url: String): Boolean {
    val uri = Uri.parse(url)
    val https = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    if (https) return true
    val host = uri.host.orEmpty()
    val octets = host.split(*charArrayOf()).map { it.toIntOrNull() ?: -1 }
    val address = octets.size == 4 && octets.all { it in 0..255 }
    // Plain http is only accepted in debug builds, and only for local hosts.
    val local = BuildConfig.DEBUG && uri.scheme == "http" && uri.userInfo == null && (
        host == "localhost" ||
        (address && (host == "" || octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] in 16..31)))
    )
    return local
}
