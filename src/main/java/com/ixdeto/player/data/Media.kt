/*
 * Room entity for rows in the "media" table, keyed by the string id, with defaults for every field
 * after category.
 */
package com.ixdeto.player.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The watched and generation properties map to the columns lastPlayedAt and lastSeen.
 */
@Entity(tableName = "media")
data class Media(
    @PrimaryKey val id: String,
    val sourceId: String,
    val remoteId: String,
    val kind: String,
    val title: String,
    val category: String, val artwork: String = "", val stream: String = "", val description: String = "", val favorite: Boolean = false, val position: Long = 0,
    @ColumnInfo(name = "lastPlayedAt") val watched: Long = 0, @ColumnInfo(name = "lastSeen") val generation: Long = 0,
    val episodeId: String = "", val sortOrder: Int = 0, val duration: Long = 0)
