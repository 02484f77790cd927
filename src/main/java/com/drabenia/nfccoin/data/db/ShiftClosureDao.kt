package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ShiftClosureDao {

    @Insert
    suspend fun insert(closure: ShiftClosureEntity): Long

    /**
     * Groups by name only, so several prices in the window collapse into one row at the highest
     * price. Closures at 300 and 350 report unitPriceCents 350, and that times totalQuantity can
     * differ from the sum actually charged.
     */
    @Query(
        """
        SELECT
            product_name      AS productName,
            MAX(price_cents)  AS unitPriceCents,
            SUM(quantity)     AS totalQuantity,
            COUNT(*)          AS closureCount
          FROM shift_closures
         WHERE started_at >= :sinceMs
           AND operator_id = :operatorId
         GROUP BY product_name
         ORDER BY product_name ASC
        """,
    )
    /**
     * sinceMs is inclusive on started_at.
     */
    suspend fun shiftTotals(operatorId: Long, sinceMs: Long): List<ShiftTotal>

    @Query(
        """
        SELECT
            product_name      AS productName,
            MAX(price_cents)  AS unitPriceCents,
            SUM(quantity)     AS totalQuantity,
            COUNT(*)          AS closureCount
          FROM shift_closures
         WHERE started_at >= :sinceMs
         GROUP BY product_name
         ORDER BY product_name ASC
        """,
    )
    /**
     * Same totals as shiftTotals, but for every operator.
     */
    suspend fun shiftTotalsAnyOperator(sinceMs: Long): List<ShiftTotal>

    @Query("SELECT * FROM shift_closures ORDER BY closed_at DESC LIMIT :limit")
    suspend fun recent(limit: Int = 20): List<ShiftClosureEntity>

    @Query(
        "SELECT * FROM shift_closures WHERE sync_status IN ('PENDING', 'RETRYABLE') " +
            "ORDER BY closed_at ASC LIMIT :limit",
    )
    /**
     * Oldest closures are sent first.
     */
    suspend fun pending(limit: Int = 20): List<ShiftClosureEntity>

    @Query(
        "UPDATE shift_closures SET sync_status = :status, sync_error = :error " +
            "WHERE closure_id = :closureId",
    )
    /**
     * Pass a null error to clear the previous one.
     */
    suspend fun updateSyncStatus(closureId: String, status: SyncStatus, error: String?)
}
