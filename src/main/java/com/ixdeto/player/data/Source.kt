/*
 * Room row for the sources table, keyed by id. The updated timestamp defaults to 0, and addedAt
 * defaults to the epoch milliseconds at construction.
 */
package com.ixdeto.player.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sources")
data class Source(@PrimaryKey val id: String, val name: String, val type: String, val secret: String, val updated: Long = 0, val addedAt: Long = System.currentTimeMillis())
