/*
 * Builds an xtream Source that stores url, user and password as one encrypted JSON string, runs
 * refresh on it and returns its id.
 */
package com.ixdeto.player.data

import java.util.UUID

import org.json.JSONObject

suspend fun Repository.managedSource(previousId: String?, name: String, address: String, user: String, password: String): String {
    // Keep the previous id only while that source is still stored
    val id = previousId?.takeIf { dao.source(it) != null } ?: UUID.randomUUID().toString()
    // Trailing slashes are trimmed from the address.
    val secret = JSONObject().put("url", url(address).toString().trimEnd('/')).put("user", user).put("password", password)
    val encrypted = vault.encrypt(secret.toString())
    val source = Source(id, name, "xtream", encrypted)
    refresh(source)
    return id
}
