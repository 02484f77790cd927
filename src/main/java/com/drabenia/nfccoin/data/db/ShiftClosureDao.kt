/*
 * Room access for shift_closures: stores closure rows and sums them by product and price since a
 * start time, for one operator or for all operators. It also serves a sync queue that pending
 * reads oldest first, and updateSyncStatus marks rows by closure_id with a status and an error.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ShiftClosureDao {

    @Insert
    suspend fun insert(closure: ShiftClosureEntity): Long

    /**
     * One row per product and price, so closures at 300 and 350 stay two rows and each price times
     * its quantity is what was charged.
     */
    @Query(
        """
        SELECT
            product_name      AS productName,
            price_cents       AS unitPriceCents,
            SUM(quantity)     AS totalQuantity,
            COUNT(*)          AS closureCount
          FROM shift_closures
         WHERE started_at >= :sinceMs
           AND operator_id = :operatorId
         GROUP BY product_name, price_cents
         ORDER BY product_name ASC
        """,
    )
    /**
     * sinceMs is inclusive, so a closure that started exactly then is counted; two closures with
     * quantities 2 and 3 at 300 cents give one row with totalQuantity 5 and closureCount 2.
     */
    suspend fun shiftTotals(operatorId: Long, sinceMs: Long): List<ShiftTotal>

    @Query(
        """
        SELECT
            product_name      AS productName,
            price_cents       AS unitPriceCents,
            SUM(quantity)     AS totalQuantity,
            COUNT(*)          AS closureCount
          FROM shift_closures
         WHERE started_at >= :sinceMs
         GROUP BY product_name, price_cents
         ORDER BY product_name ASC
        """,
    )
    /**
     * Same grouping and order as shiftTotals, but rows from every operator are summed together.
     */
    suspend fun shiftTotalsAnyOperator(sinceMs: Long): List<ShiftTotal>

    /**
     * Newest closed_at first, at most limit rows.
     */
    @Query("SELECT * FROM shift_closures ORDER BY closed_at DESC LIMIT :limit")
    suspend fun recent(limit: Int = 20): List<ShiftClosureEntity>

    /**
     * Only PENDING and RETRYABLE rows are read, oldest closed_at first, so a row that
     * updateSyncStatus sets to any other status leaves the queue.
     */
    @Query(
        "SELECT * FROM shift_closures WHERE sync_status IN ('PENDING', 'RETRYABLE') " +
            "ORDER BY closed_at ASC LIMIT :limit",
    )
    suspend fun pending(limit: Int = 20): List<ShiftClosureEntity>

    @Query(
        "UPDATE shift_closures SET sync_status = :status, sync_error = :error " +
            "WHERE closure_id = :closureId",
    )
    /**
     * Status and error are written together, so passing a null error clears an earlier one; a
     * closureId with no stored row updates nothing.
     */
    suspend fun updateSyncStatus(closureId: String, status: SyncStatus, error: String?)
}
