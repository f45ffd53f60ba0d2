/*
 * Removes a source's media rows, then the source row itself.
 */
package com.ixdeto.player.data

suspend fun Repository.removeEntries(id: String) { dao.run { deleteSourceMedia(id); deleteSource(id) } }
