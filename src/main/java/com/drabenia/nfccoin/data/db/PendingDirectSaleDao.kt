/*
 * Room DAO for direct sales waiting to upload. Rows are inserted and listed newest first, then
 * fetched oldest first for sync. A fetched batch is marked INFLIGHT together, and each sale is
 * then marked SYNCED or ERROR on its own by clientSaleId.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingDirectSaleDao {
    /**
     * Because clientSaleId has a unique index, inserting an existing clientSaleId is skipped and
     * returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(sale: PendingDirectSaleEntity): Long

    @Query("SELECT * FROM pending_direct_sales ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int = 20): Flow<List<PendingDirectSaleEntity>>

    /**
     * PENDING and ERROR rows are fetched, oldest first, so a sale that failed to upload is sent
     * again.
     */
    @Query("SELECT * FROM pending_direct_sales WHERE syncStatus IN ('PENDING', 'ERROR') ORDER BY timestamp ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<PendingDirectSaleEntity>

    /**
     * Clears syncError, and INFLIGHT rows are left out of pending(), so a batch in upload is not
     * fetched twice.
     */
    @Query("UPDATE pending_direct_sales SET syncStatus = 'INFLIGHT', syncError = NULL WHERE clientSaleId IN (:ids)")
    suspend fun markInflight(ids: List<String>)

    @Query("UPDATE pending_direct_sales SET syncStatus = 'SYNCED', syncError = NULL WHERE clientSaleId = :clientSaleId")
    suspend fun markSynced(clientSaleId: String)

    /**
     * Stores the error text and returns the row to pending().
     */
    @Query("UPDATE pending_direct_sales SET syncStatus = 'ERROR', syncError = :error WHERE clientSaleId = :clientSaleId")
    suspend fun markRetryable(clientSaleId: String, error: String)
}
