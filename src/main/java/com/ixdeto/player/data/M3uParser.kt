/*
 * Turns M3U playlist text into a lazy sequence of entries. An #EXTINF line sets the pending title,
 * attributes and group, and an #EXTGRP line overrides the group. The next non-comment line is
 * taken as the URL and consumes that pending state. Because the result is a sequence, the reader
 * is consumed only while the caller iterates, so it must stay open until then. `checkActive` runs
 * before each line, which lets the caller stop parsing by throwing from it.
 */
package com.ixdeto.player.data

import java.io.BufferedReader
import java.net.URI

object M3uParser {
    /**
     * Matches key="value" pairs; keys may contain letters, digits, underscores and hyphens.
     */
    private val attributes = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(reader: BufferedReader, base: String? = null, checkActive: () -> Unit = {}) = sequence {
        var title = ""; var attrs = emptyMap<String, String>(); var group = ""; var unnamed = 0
        reader.lineSequence().forEach { raw ->
            checkActive()
            // A byte order mark is stripped after trimming, so the first line still matches
            // "#EXTINF:" or "#EXTGRP:".
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.startsWith("#EXTINF:", true) -> {
                    attrs = attributes.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    // The title follows the first comma that is not inside a quoted attribute value
                    val comma = line.indices.firstOrNull { i ->
                        var quoted = false
                        // Counts quotes up to position i. For `#EXTINF:-1 group-title="A,B",News`
                        // the comma inside "A,B" is skipped and the title becomes "News".
                        for (p in 0..i) if (line[p] == '"') quoted = !quoted
                        line[i] == ',' && !quoted
                    } ?: -1
                    title = if (comma >= 0) line.substring(comma + 1).trim() else attrs["tvg-name"].orEmpty()
                    group = attrs["group-title"].orEmpty()
                }
                // Applies only until the next URL line; a later #EXTINF replaces it with that
                // line's group-title.
                line.startsWith("#EXTGRP:", true) -> group = line.substringAfter(':').trim()
                line.isBlank() || line.startsWith('#') -> Unit
                else -> {
                    // Relative lines resolve against `base`, and text that is not a valid URI
                    // becomes null and is skipped.
                    val url = runCatching { (if (base != null) URI(base).resolve(line) else URI(line)).toString() }
                        .getOrNull()
                    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                        // A type attribute of movie or vod, in any case, gives "movie"; anything
                        // else, including no type, gives "live".
                        val kind = if (attrs["type"]?.lowercase() in listOf("movie", "vod")) "movie" else "live"
                        yield(
                            PlaylistEntry(
                                title.ifBlank { "Canal ${++unnamed}" }, url,
                                group.ifBlank { "Geral" }, attrs["tvg-logo"].orEmpty(), kind
                            )
                        )
                    }
                    // Reset after every URL line, kept or rejected, so one entry's metadata never
                    // carries over to the next.
                    title = ""; attrs = emptyMap(); group = ""
                }
            }
        }
    }
}
