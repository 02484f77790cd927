/*
 * Declares Room queries over the transactions table: inserts, sync-state updates, observable lists
 * and counts, and per-coin or per-ticket lookups. A sync pass can read pending rows oldest first,
 * flag them with markInflight, then settle them with markSynced or markRetryable. Any status other
 * than SYNCED counts as pending, so INFLIGHT and ERROR rows come back from pending. Flow queries
 * emit again whenever Room sees the table change.
 */
package com.drabenia.nfccoin.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Insert
    suspend fun insert(transaction: TransactionEntity): Long

    /**
     * Zeroes the retry time and clears the error.
     */
    @Query("UPDATE transactions SET sync_status = 'SYNCED', sync_next_attempt_at = 0, sync_error = NULL WHERE id IN (:transactionIds)")
    suspend fun markSynced(transactionIds: List<String>)

    /**
     * Stores the attempt time in sync_next_attempt_at and leaves the previous sync_error in place.
     */
    @Query("UPDATE transactions SET sync_status = 'INFLIGHT', sync_next_attempt_at = :now WHERE id IN (:transactionIds)")
    suspend fun markInflight(transactionIds: List<String>, now: Long)

    /**
     * A null error clears the stored message, which also drops the row from observeErrorCount.
     */
    @Query("UPDATE transactions SET sync_status = 'ERROR', sync_next_attempt_at = 0, sync_error = :error WHERE id IN (:transactionIds)")
    suspend fun markRetryable(transactionIds: List<String>, error: String?)

    /**
     * Leaves sync_next_attempt_at unchanged, and the default null error wipes any stored message.
     */
    @Query("UPDATE transactions SET sync_status = :status, sync_error = :error WHERE id = :transactionId")
    suspend fun updateSyncStatus(transactionId: String, status: SyncStatus, error: String? = null)

    /** Latest transactions of any type, newest first. */
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<TransactionEntity>>

    /** Latest financial transactions, newest first. */
    @Query(
        "SELECT * FROM transactions " +
            "WHERE type IN ('CREDIT','DEBIT','REFUND','ACTIVATE') ORDER BY timestamp DESC LIMIT :limit",
    )
    fun observeFinancial(limit: Int = 200): Flow<List<TransactionEntity>>

    /** Not yet synced, oldest first. */
    @Query("SELECT * FROM transactions WHERE sync_status != 'SYNCED' ORDER BY timestamp ASC LIMIT :limit")
    suspend fun pending(limit: Int = 100): List<TransactionEntity>

    /** Number of transactions not yet synced. */
    @Query("SELECT COUNT(*) FROM transactions WHERE sync_status != 'SYNCED'")
    fun observePendingCount(): Flow<Int>

    /**
     * MIN over no rows is SQL NULL, so the Flow emits null when nothing is pending.
     */
    @Query("SELECT MIN(timestamp) FROM transactions WHERE sync_status != 'SYNCED'")
    fun observeOldestPendingAt(): Flow<Long?>

    /**
     * Aliases match TerminalTotal's field names so Room can map each group; two DEBIT rows of 150
     * and 250 on one terminal give operations 2, totalCents 400.
     */
    @Query(
        "SELECT type, terminal_id AS terminalId, COUNT(*) AS operations, SUM(amount_cents) AS totalCents " +
            "FROM transactions WHERE type IN ('CREDIT','DEBIT','REFUND','ACTIVATE') " +
            "GROUP BY terminal_id, type ORDER BY terminal_id ASC",
    )
    suspend fun terminalTotals(): List<TerminalTotal>

    @Query("SELECT * FROM transactions WHERE terminal_id = :terminalId ORDER BY timestamp DESC LIMIT :limit")
    fun observeForTerminal(terminalId: String, limit: Int = 200): Flow<List<TransactionEntity>>

    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun count(): Int

    /**
     * Counts rows of the event that carry an error, whatever their sync_status.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE event_id = :eventId AND sync_error IS NOT NULL")
    fun observeErrorCount(eventId: Int): Flow<Int>

    /** All transactions of a coin, oldest first. */
    @Query(
        "SELECT * FROM transactions WHERE coin_uid_hex = :uid ORDER BY timestamp ASC",
    )
    suspend fun forCoin(uid: String): List<TransactionEntity>

    @Query(
        "SELECT * FROM transactions WHERE coin_uid_hex = :uid ORDER BY timestamp ASC",
    )
    fun observeForCoin(uid: String): Flow<List<TransactionEntity>>

    /** Highest OTP counter recorded for a coin. */
    @Query(
        "SELECT MAX(otp_counter) FROM transactions WHERE coin_uid_hex = :uid AND otp_counter IS NOT NULL",
    )
    /**
     * Null when the coin has no row with a counter.
     */
    suspend fun maxCounterFor(uid: String): Long?

    /** Number of refunds recorded for a coin. */
    @Query("SELECT COUNT(*) FROM transactions WHERE coin_uid_hex = :uid AND type = 'REFUND'")
    suspend fun refundCountFor(uid: String): Int

    /** Number of entitlements recorded for a ticket. */
    @Query("SELECT COUNT(*) FROM transactions WHERE ticket_code = :ticketCode AND type = 'ENTITLE'")
    suspend fun entitlementCountFor(ticketCode: String): Int

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()
}
