package com.fast.voicevpn.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.fast.voicevpn.db.entity.Server

@Dao
interface ServerDao {
    @Query("SELECT * FROM servers ORDER BY id ASC")
    suspend fun getAll(): List<Server>

    @Query("SELECT * FROM servers ORDER BY id ASC LIMIT 1")
    suspend fun getFirst(): Server?

    /** First row whose [Server.name] is not in [excludeNames]. */
    @Query("SELECT * FROM servers WHERE name NOT IN (:excludeNames) ORDER BY id ASC LIMIT 1")
    suspend fun getFirstExcluding(excludeNames: List<String>): Server?

    /** First row whose [Server.name] is not [excludeName]. */
    @Query("SELECT * FROM servers WHERE name != :excludeName ORDER BY id ASC LIMIT 1")
    suspend fun getFirstExcluding(excludeName: String): Server?

    @Insert
    suspend fun insert(server: Server): Long

    /** Looks up a server by its name. */
    @Query("SELECT * FROM servers WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): Server?

    /** Same lookup as [findByName]. */
    @Query("SELECT * FROM servers WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Server?
}
