/*
 * Parses a JSON source entry into either a removal marker or an xtream source with a base address
 * and credentials.
 */
package com.ixdeto.player.service

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

data class ManagedSource(
    val revision: Long,
    val removed: Boolean,
    val name: String = "",
    val address: String = "",
    val user: String = "",
    val password: String = ""
) {
    // Leaves the source details and credentials out of the string form.
    override fun toString(): String {
        return "ManagedSource(revision=$revision, removed=$removed)"
    }

    companion object {
        /**
         * Null input gives null, while a failed require or a missing key throws instead.
         */
        fun parse(data: JSONObject?): ManagedSource? {
            if (data == null) return null
            val revision = data.optLong("revision")
            require(revision > 0L)
            // A removal keeps only its revision, and the other fields stay empty.
            if (data.optBoolean("removed")) return ManagedSource(revision, true)
            require(data.getString("type") == "xtream")
            val base = data.getString("url").toHttpUrl()
            // The address may carry no user info, query or fragment.
            require(base.username.isEmpty() && base.password.isEmpty() && base.query == null && base.fragment == null)
            val name = data.getString("name")
            val user = data.getString("user")
            val password = data.getString("password")
            require(name.isNotBlank() && user.isNotBlank() && password.isNotEmpty())
            // Trailing slashes are trimmed, so a bare host is stored without one.
            return ManagedSource(revision, false, name, base.toString().trimEnd('/'), user, password)
        }
    }
}
