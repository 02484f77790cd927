/*
 * Room DAO for the incidents table. Incidents are inserted, listed newest first for display, and
 * moved through sync states for upload: PENDING or ERROR, then INFLIGHT, then SYNCED or back to
 * ERROR.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface IncidentDao {
    @Insert
    suspend fun insert(incident: IncidentEntity): Long

    @Query("SELECT * FROM incidents ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<IncidentEntity>>

    /**
     * Rows already marked INFLIGHT are not returned, so a batch stays out of later fetches until
     * markSynced or markRetryable changes its status.
     */
    @Query("SELECT * FROM incidents WHERE syncStatus IN ('PENDING', 'ERROR') ORDER BY timestamp ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<IncidentEntity>

    @Query("UPDATE incidents SET syncStatus = 'INFLIGHT', syncError = NULL WHERE incidentId IN (:ids)")
    suspend fun markInflight(ids: List<String>)

    @Query("UPDATE incidents SET syncStatus = 'SYNCED', syncError = NULL WHERE incidentId IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    /**
     * ERROR rows come back through pending(), so a failed batch is sent again.
     */
    @Query("UPDATE incidents SET syncStatus = 'ERROR', syncError = :error WHERE incidentId IN (:ids)")
    suspend fun markRetryable(ids: List<String>, error: String)

    @Query("SELECT COUNT(*) FROM incidents")
    suspend fun count(): Int

    /**
     * The lower bound is inclusive, so an incident stamped exactly at since is counted.
     */
    @Query("SELECT COUNT(*) FROM incidents WHERE timestamp >= :since")
    fun observeCountSince(since: Long): Flow<Int>

    /**
     * INFLIGHT is counted as well, so rows that are still uploading show as pending.
     */
    @Query("SELECT COUNT(*) FROM incidents WHERE syncStatus IN ('PENDING', 'ERROR', 'INFLIGHT')")
    fun observePendingCount(): Flow<Int>
}
