/*
 * Room database with the source and media tables, exposing the catalog queries.
 */
package com.ixdeto.player.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Source::class, Media::class], version = 1, exportSchema = false)
abstract class LumoDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
}
