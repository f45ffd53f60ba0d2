/*
 * Room queries for the `sources` and `media` tables, as used by the repository and the refresh
 * job. The list queries return Flows that emit again when the tables change. Single reads and
 * writes are suspend functions. Deleting a source and deleting its media are separate calls keyed
 * on the same id.
 */
package com.ixdeto.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    @Query("SELECT * FROM sources ORDER BY addedAt ASC")
    fun sources(): Flow<List<Source>>

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun source(id: String): Source?

    @Query("SELECT * FROM sources")
    suspend fun allSources(): List<Source>

    /**
     * REPLACE lets the same call both add a source and overwrite one with an existing primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSource(source: Source)

    @Query("DELETE FROM media WHERE sourceId = :id")
    suspend fun deleteSourceMedia(id: String)

    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun deleteSource(id: String)

    @SkipQueryVerification // Room then reads the first column into each String.
    @Query("SELECT kind, COUNT(*) FROM media WHERE sourceId = :source GROUP BY kind ORDER BY kind")
    fun kinds(source: String): Flow<List<String>>

    @SkipQueryVerification // Room then reads the first column into each String.
    @Query("SELECT category, COUNT(*) FROM media WHERE sourceId = :source AND kind = :kind GROUP BY category ORDER BY category")
    fun categories(source: String, kind: String): Flow<List<String>>

    /**
     * With history=1 the source filter is dropped. History and favorites both set gives no rows.
     * Favorites lifts the kind filter. With kind 'series' and neither flag, only rows whose
     * episodeId is empty pass. An empty category or empty search matches everything. For example,
     * source "a", kind "series", category "", search "", both flags 0: the series rows of "a"
     * without an episodeId, ordered by sortOrder, category, title.
     */
    @Query(
        "SELECT * FROM media WHERE(:history OR sourceId = :source)AND(:favorites = 0 OR :history = 0) " +
            "AND kind = CASE WHEN :favorites = 0 THEN :kind ELSE kind END " +
            "AND(:kind <> 'series' OR :favorites = 1 OR episodeId = '') " +
            "AND(:category = '' OR category = :category)AND title LIKE '%' || :search || '%' COLLATE NOCASE " +
            "ORDER BY CASE WHEN :history = 1 THEN lastPlayedAt END DESC,CASE WHEN :history = 1 THEN lastPlayedAt END DESC," +
            "sortOrder,category,title LIMIT :limit"
    )
    fun media(
        source: String, kind: String, category: String, search: String,
        favorites: Boolean, history: Boolean, limit: Int
    ): Flow<List<Media>>

    @Query("SELECT * FROM media WHERE id IN (:ids)")
    suspend fun byIds(ids: List<String>): List<Media>

    @Query("SELECT * FROM media WHERE id = :id")
    suspend fun item(id: String): Media?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(items: List<Media>)

    /**
     * Deletes the source's rows whose lastSeen is not the given generation, meaning rows not
     * stamped during the current import.
     */
    @Query("DELETE FROM media WHERE sourceId = :source AND lastSeen <> :generation")
    suspend fun prune(source: String, generation: Long)

    /**
     * Flips the flag in SQL, so no read is needed first, and two calls restore the original value.
     */
    @Query("UPDATE media SET favorite = NOT favorite WHERE id = :id")
    suspend fun toggle(id: String)

    @Query("UPDATE media SET position = :position, lastPlayedAt = :time WHERE id = :id")
    suspend fun progress(id: String, position: Long, time: Long)

    /**
     * Played rows are kept in the table and only their playback fields are zeroed, which also
     * drops them from the lastPlayedAt > 0 history filter.
     */
    @Query("UPDATE media SET position = 0, duration = 0, lastPlayedAt = 0 WHERE lastPlayedAt > 0")
    suspend fun clearHistory()

    @Query("UPDATE media SET favorite = 0 WHERE favorite = 1")
    suspend fun clearFavorites()

    @Query("DELETE FROM media WHERE id = :id")
    suspend fun deleteMedia(id: String)

    /**
     * Titles of every kind: with history, the played items of every source, newest first; with
     * favorites, the source's favorites; otherwise the source's titles without episodes. Search as in media().
     */
    @Query(
        "SELECT * FROM media WHERE(:history OR sourceId = :source)AND(:history = 0 OR lastPlayedAt > 0)AND(:favorites = 0 OR favorite = 1)" +
            "AND(:history OR :favorites OR episodeId = '') " +
            "AND title LIKE '%' || :search || '%' COLLATE NOCASE ORDER BY CASE WHEN :history = 1 THEN lastPlayedAt END DESC,sortOrder,category,title LIMIT :limit"
    )
    /**
     * For example, history and favorites both true returns favorite rows with lastPlayedAt > 0
     * from all sources, newest play first.
     */
    fun everyKind(source: String, search: String, history: Boolean, favorites: Boolean, limit: Int): Flow<List<Media>>
}
