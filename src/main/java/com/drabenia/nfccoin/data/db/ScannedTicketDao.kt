package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScannedTicketDao {

    @Insert
    suspend fun insert(scan: ScannedTicketEntity): Long

    /** FIFO oldest first - drained in scan order. */
    @Query("SELECT * FROM scanned_tickets WHERE sync_status IN ('PENDING', 'ERROR') ORDER BY scanned_at ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<ScannedTicketEntity>

    /**
     * INFLIGHT rows drop out of pending(), so a second drain does not pick them up again.
     * sync_error is cleared for the new attempt.
     */
    @Query("UPDATE scanned_tickets SET sync_status = 'INFLIGHT', sync_error = NULL WHERE client_scan_id IN (:ids)")
    suspend fun markInflight(ids: List<String>)

    @Query("UPDATE scanned_tickets SET sync_status = 'SYNCED' WHERE client_scan_id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    /**
     * ERROR rows go back into pending() in their original scanned_at order.
     */
    @Query("UPDATE scanned_tickets SET sync_status = 'ERROR', sync_error = :error WHERE client_scan_id IN (:ids)")
    suspend fun markRetryable(ids: List<String>, error: String)

    /**
     * Counts INFLIGHT as well, so rows still being sent show as unsynced.
     */
    @Query("SELECT COUNT(*) FROM scanned_tickets WHERE sync_status IN ('PENDING', 'INFLIGHT', 'ERROR')")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM scanned_tickets")
    suspend fun count(): Int

    /**
     * Returns the most recent scan for a ticket code. Null when the
     * ticket has never been scanned.
     */
    @Query(
        "SELECT * FROM scanned_tickets " +
            "WHERE code = :code " +
            "ORDER BY scanned_at DESC " +
            "LIMIT 1"
    )
    /**
     * Uses the code index. The newest scan wins.
     */
    suspend fun latestByCode(code: String): ScannedTicketEntity?
}
