/*
 * Implements TransactionDao for the transactions ledger over the shared DaoQueries helpers, with
 * one insertion adapter for writing whole rows. Sync status is driven in batches: pending()
 * returns every row not SYNCED, markInflight stamps a send start time, and markSynced or
 * markRetryable resets that stamp and sets or clears syncError. Watched queries pass TABLE to
 * DaoQueries.observe or observeFirst. The one-shot reads return counts, per-coin history and
 * per-terminal totals. The FINANCIAL filter is shared by the financial list and the terminal
 * totals, so both count the same set of types.
 */
package com.drabenia.nfccoin.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * The SQL here is what runs. The columns are the TransactionEntity property names, as
 * ShiftClosureDao_Impl reads them; the snake_case names in TransactionDao's @Query text name no
 * column. Rows are addressed by transactionId, the UUID string every caller passes. A retryable row
 * is stored as ERROR with its error text.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TransactionDao_Impl implements TransactionDao {
  private static final String TABLE = "transactions";

  // Only these four types count as financial. ENTITLE rows, which entitlementCountFor counts, and
  // any other type are left out of observeFinancial and terminalTotals.
  private static final String FINANCIAL = "type IN ('CREDIT','DEBIT','REFUND','ACTIVATE')";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TransactionEntity> __insertionAdapterOfTransactionEntity;

  private static final Converters __converters = new Converters();

  public TransactionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTransactionEntity = new EntityInsertionAdapter<TransactionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // 37 columns and 37 placeholders. nullif makes an id of 0 into NULL so SQLite assigns one,
        // and OR ABORT fails the insert on a key conflict.
        return "INSERT OR ABORT INTO `transactions` (`id`,`transactionId`,`uid`,`coinId`,`eventId`,`type`,`amountCents`,`previousBalanceCents`,`newBalanceCents`,`counter`,`timestamp`,`syncStatus`,`syncError`,`slotWritten`,`paymentMethod`,`cashCents`,`cardCents`,`courtesyCents`,`courtesyReason`,`onlineCents`,`voucherId`,`stockBatchId`,`coinFeeCents`,`saleLines`,`terminalId`,`operatorId`,`operatorName`,`companyId`,`signature`,`reissueOfUid`,`syncAttempts`,`lastSyncAttempt`,`degraded`,`previousFlags`,`newFlags`,`consumptionsUsed`,`ticketCode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TransactionEntity entity) {
        // Positional: the array lists the 37 values in the same order as the INSERT column list.
        // Adding a column means adding it in the same place in both.
        DaoQueries.bind(statement, new Object[] {
            entity.getId(), entity.getTransactionId(), entity.getUid(), entity.getCoinId(),
            entity.getEventId(), __converters.fromTransactionType(entity.getType()),
            entity.getAmountCents(), entity.getPreviousBalanceCents(), entity.getNewBalanceCents(),
            entity.getCounter(), entity.getTimestamp(),
            __converters.fromSyncStatus(entity.getSyncStatus()), entity.getSyncError(),
            entity.getSlotWritten(), __converters.fromPaymentMethod(entity.getPaymentMethod()),
            entity.getCashCents(), entity.getCardCents(), entity.getCourtesyCents(),
            entity.getCourtesyReason(), entity.getOnlineCents(), entity.getVoucherId(),
            entity.getStockBatchId(), entity.getCoinFeeCents(), entity.getSaleLines(),
            entity.getTerminalId(), entity.getOperatorId(), entity.getOperatorName(),
            entity.getCompanyId(), entity.getSignature(), entity.getReissueOfUid(),
            entity.getSyncAttempts(), entity.getLastSyncAttempt(), entity.getDegraded(),
            entity.getPreviousFlags(), entity.getNewFlags(), entity.getConsumptionsUsed(),
            entity.getTicketCode()});
      }
    };
  }

  @Override
  public Object insert(final TransactionEntity transaction,
      final Continuation<? super Long> $completion) {
    // Returns the rowid of the inserted row.
    return DaoQueries.write(__db,
        () -> __insertionAdapterOfTransactionEntity.insertAndReturnId(transaction), $completion);
  }

  @Override
  public Object markSynced(final List<String> transactionIds,
      final Continuation<? super Unit> $completion) {
    // Resetting lastSyncAttempt to 0 and syncError to NULL takes the row out of observeErrorCount
    // and drops the in-flight start time.
    final String _sql = DaoQueries.inList("UPDATE transactions SET syncStatus = 'SYNCED', lastSyncAttempt = 0, syncError = NULL WHERE transactionId IN (", transactionIds.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(transactionIds), $completion);
  }

  @Override
  public Object markInflight(final List<String> transactionIds, final long now,
      final Continuation<? super Unit> $completion) {
    // lastSyncAttempt holds the send start time while the rows are in flight.
    final String _sql = DaoQueries.inList("UPDATE transactions SET syncStatus = 'INFLIGHT', lastSyncAttempt = ? WHERE transactionId IN (", transactionIds.size(), ")");
    // The now placeholder comes before the id list in the SQL. syncError is not cleared here, so a
    // row retried after an error still counts in observeErrorCount while in flight.
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(transactionIds, now), $completion);
  }

  @Override
  public Object markRetryable(final List<String> transactionIds, final String error,
      final Continuation<? super Unit> $completion) {
    // Not SYNCED, so pending() hands these rows out again.
    final String _sql = DaoQueries.inList("UPDATE transactions SET syncStatus = 'ERROR', lastSyncAttempt = 0, syncError = ? WHERE transactionId IN (", transactionIds.size(), ")");
    // lastSyncAttempt goes back to 0, as in markSynced, while syncError keeps the new message.
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(transactionIds, error), $completion);
  }

  @Override
  public Object updateSyncStatus(final String transactionId, final SyncStatus status,
      final String error, final Continuation<? super Unit> $completion) {
    // Addresses a single row and leaves lastSyncAttempt as it is, unlike the batch methods. A null
    // error clears syncError.
    return DaoQueries.execute(__db,
        "UPDATE transactions SET syncStatus = ?, syncError = ? WHERE transactionId = ?",
        new Object[] {__converters.fromSyncStatus(status), error, transactionId}, $completion);
  }

  @Override
  public Flow<List<TransactionEntity>> observeRecent(final int limit) {
    // Newest first, across all types.
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM transactions ORDER BY timestamp DESC LIMIT ?", limit), TransactionDao_Impl::entity);
  }

  @Override
  public Flow<List<TransactionEntity>> observeFinancial(final int limit) {
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM transactions WHERE " + FINANCIAL + " ORDER BY timestamp DESC LIMIT ?", limit),
        TransactionDao_Impl::entity);
  }

  @Override
  public Object pending(final int limit,
      final Continuation<? super List<TransactionEntity>> $completion) {
    // Everything not SYNCED, including INFLIGHT rows, is returned oldest first. A batch already
    // marked in flight can therefore come back in the next call.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM transactions WHERE syncStatus != 'SYNCED' ORDER BY timestamp ASC LIMIT ?", limit),
        TransactionDao_Impl::entity, $completion);
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // Counts the same rows pending() returns, with no limit.
    return DaoQueries.observeFirst(__db, TABLE, DaoQueries.query(
        "SELECT COUNT(*) FROM transactions WHERE syncStatus != 'SYNCED'"), c -> c.getInt(0));
  }

  @Override
  public Flow<Long> observeOldestPendingAt() {
    // MIN over no pending rows is NULL, so nullableLong is used and the value is absent when
    // everything is synced.
    return DaoQueries.observeFirst(__db, TABLE, DaoQueries.query(
        "SELECT MIN(timestamp) FROM transactions WHERE syncStatus != 'SYNCED'"), DaoQueries::nullableLong);
  }

  @Override
  public Object terminalTotals(final Continuation<? super List<TerminalTotal>> $completion) {
    // The mapper reads by position, so the SELECT order type, terminalId, operations, totalCents
    // must stay as it is. Three CREDIT rows of 500, 1000 and 250 on one terminal give one
    // TerminalTotal with 3 operations and 1750 cents. Groups are ordered by terminalId only, so
    // the order of types within a terminal is not fixed.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT type, terminalId, COUNT(*) AS operations, SUM(amountCents) AS totalCents FROM transactions WHERE " + FINANCIAL + " GROUP BY terminalId, type ORDER BY terminalId ASC"),
        c -> new TerminalTotal(c.getString(1), __converters.toTransactionType(c.getString(0)),
            c.getInt(2), c.getLong(3)), $completion);
  }

  @Override
  public Flow<List<TransactionEntity>> observeForTerminal(final String terminalId, final int limit) {
    // Rows of one terminal, newest first, capped by limit.
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM transactions WHERE terminalId = ? ORDER BY timestamp DESC LIMIT ?", terminalId, limit),
        TransactionDao_Impl::entity);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query("SELECT COUNT(*) FROM transactions"),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Flow<Integer> observeErrorCount(final int eventId) {
    // Counts rows whose syncError is set. markSynced clears it, markRetryable sets it, and
    // markInflight leaves it, so this count drops only once a retried row is synced.
    return DaoQueries.observeFirst(__db, TABLE, DaoQueries.query(
        "SELECT COUNT(*) FROM transactions WHERE eventId = ? AND syncError IS NOT NULL", eventId),
        c -> c.getInt(0));
  }

  @Override
  public Object forCoin(final String uid,
      final Continuation<? super List<TransactionEntity>> $completion) {
    // Full history of one coin uid, oldest first, with no limit.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM transactions WHERE uid = ? ORDER BY timestamp ASC", uid),
        TransactionDao_Impl::entity, $completion);
  }

  @Override
  public Flow<List<TransactionEntity>> observeForCoin(final String uid) {
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM transactions WHERE uid = ? ORDER BY timestamp ASC", uid),
        TransactionDao_Impl::entity);
  }

  @Override
  public Object maxCounterFor(final String uid, final Continuation<? super Long> $completion) {
    // Rows with a NULL counter are skipped. A uid with no counted rows gives NULL, read through
    // nullableLong.
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT MAX(counter) FROM transactions WHERE uid = ? AND counter IS NOT NULL", uid),
        DaoQueries::nullableLong, $completion);
  }

  @Override
  public Object refundCountFor(final String uid, final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT COUNT(*) FROM transactions WHERE uid = ? AND type = 'REFUND'", uid),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object entitlementCountFor(final String ticketCode,
      final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT COUNT(*) FROM transactions WHERE ticketCode = ? AND type = 'ENTITLE'", ticketCode),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return DaoQueries.execute(__db, "DELETE FROM transactions", new Object[0], $completion);
  }

  /** Reads a row of SELECT * by column name. */
  private static TransactionEntity entity(@NonNull final Cursor c) {
    // Argument order follows the TransactionEntity constructor, not the table's column order. Four
    // longs are read through nullableLong, and degraded is stored as an integer with nonzero read
    // as true.
    return new TransactionEntity(
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "transactionId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "uid")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "coinId")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "eventId")),
        __converters.toTransactionType(c.getString(CursorUtil.getColumnIndexOrThrow(c, "type"))),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "amountCents")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "previousBalanceCents")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "newBalanceCents")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "counter")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "timestamp")),
        __converters.toSyncStatus(c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncStatus"))),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncError")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "slotWritten")),
        __converters.toPaymentMethod(c.getString(CursorUtil.getColumnIndexOrThrow(c, "paymentMethod"))),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "cashCents")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "cardCents")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "courtesyCents")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "courtesyReason")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "onlineCents")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "voucherId")),
        DaoQueries.nullableLong(c, "stockBatchId"),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "coinFeeCents")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "saleLines")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "terminalId")),
        DaoQueries.nullableLong(c, "operatorId"),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "operatorName")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "companyId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "signature")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "reissueOfUid")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "syncAttempts")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastSyncAttempt")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "degraded")) != 0,
        DaoQueries.nullableLong(c, "previousFlags"),
        DaoQueries.nullableLong(c, "newFlags"),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "consumptionsUsed")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "ticketCode")));
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
