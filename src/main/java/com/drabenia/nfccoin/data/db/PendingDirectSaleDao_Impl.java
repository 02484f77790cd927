/*
 * Queues direct sales for upload and tracks each one by its syncStatus. insert adds a sale keyed
 * by clientSaleId and silently drops a second sale with the same key. pending() picks unsent sales
 * oldest first, markInflight tags a batch, and markSynced or markRetryable settles one sale at a
 * time. observeRecent returns a flow that re-reads the newest rows after any change to the table.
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
 * A retryable sale is stored as ERROR with its error text; pending() fetches it again.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingDirectSaleDao_Impl implements PendingDirectSaleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PendingDirectSaleEntity> __insertionAdapterOfPendingDirectSaleEntity;

  // Used here only to convert syncStatus to its stored name and back.
  private static final Converters __converters = new Converters();

  public PendingDirectSaleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingDirectSaleEntity = new EntityInsertionAdapter<PendingDirectSaleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Together with the unique index on clientSaleId, OR IGNORE makes a repeated insert of the
        // same sale do nothing, so a retried save cannot queue a sale twice. nullif(?, 0) lets an
        // id of 0 take the next AUTOINCREMENT value.
        return "INSERT OR IGNORE INTO `pending_direct_sales` (`id`,`clientSaleId`,`saleLines`,`amountCents`,`cashCents`,`cardCents`,`operatorId`,`operatorName`,`timestamp`,`syncStatus`,`syncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingDirectSaleEntity entity) {
        // The values follow the column order above. A null operatorId or syncError binds as NULL.
        DaoQueries.bind(statement, new Object[] {
            entity.getId(), entity.getClientSaleId(), entity.getSaleLines(), entity.getAmountCents(),
            entity.getCashCents(), entity.getCardCents(), entity.getOperatorId(),
            entity.getOperatorName(), entity.getTimestamp(),
            __converters.fromSyncStatus(entity.getSyncStatus()), entity.getSyncError()});
      }
    };
  }

  @Override
  public Object insert(final PendingDirectSaleEntity sale, final Continuation<? super Long> $completion) {
    // An ignored duplicate makes insertAndReturnId return -1.
    return DaoQueries.write(__db,
        () -> __insertionAdapterOfPendingDirectSaleEntity.insertAndReturnId(sale), $completion);
  }

  @Override
  public Flow<List<PendingDirectSaleEntity>> observeRecent(final int limit) {
    // The table name is written out here and must match the entry in AppDatabase_Impl.TABLES for
    // the flow to refresh.
    return DaoQueries.observe(__db, "pending_direct_sales", DaoQueries.query(
        "SELECT * FROM pending_direct_sales ORDER BY timestamp DESC LIMIT ?", limit),
        PendingDirectSaleDao_Impl::entity);
  }

  @Override
  public Object pending(final int limit,
      final Continuation<? super List<PendingDirectSaleEntity>> $completion) {
    // INFLIGHT and SYNCED sales are excluded, so a sale currently being sent is not picked up
    // again; ERROR sales are retried in timestamp order.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM pending_direct_sales WHERE syncStatus IN ('PENDING', 'ERROR') ORDER BY timestamp ASC LIMIT ?", limit),
        PendingDirectSaleDao_Impl::entity, $completion);
  }

  @Override
  public Object markInflight(final List<String> ids, final Continuation<? super Unit> $completion) {
    // Marks a whole batch with one statement: two ids give IN (?,?). Any earlier error text is
    // cleared.
    final String _sql = DaoQueries.inList("UPDATE pending_direct_sales SET syncStatus = 'INFLIGHT', syncError = NULL WHERE clientSaleId IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids), $completion);
  }

  @Override
  public Object markSynced(final String clientSaleId, final Continuation<? super Unit> $completion) {
    // Settles one sale by its key; a clientSaleId with no matching row changes nothing.
    return DaoQueries.execute(__db,
        "UPDATE pending_direct_sales SET syncStatus = 'SYNCED', syncError = NULL WHERE clientSaleId = ?",
        new Object[] {clientSaleId}, $completion);
  }

  @Override
  public Object markRetryable(final String clientSaleId, final String error,
      final Continuation<? super Unit> $completion) {
    // error binds before clientSaleId, matching the order of the placeholders; pending() picks the
    // row up again later.
    return DaoQueries.execute(__db,
        "UPDATE pending_direct_sales SET syncStatus = 'ERROR', syncError = ? WHERE clientSaleId = ?",
        new Object[] {error, clientSaleId}, $completion);
  }

  private static PendingDirectSaleEntity entity(@NonNull final Cursor c) {
    // The amounts are read as Int, and operatorId is read through nullableLong so that a NULL
    // column stays null.
    return new PendingDirectSaleEntity(
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "clientSaleId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "saleLines")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "amountCents")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "cashCents")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "cardCents")),
        DaoQueries.nullableLong(c, "operatorId"),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "operatorName")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "timestamp")),
        __converters.toSyncStatus(c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncStatus"))),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncError")));
  }

  // An empty list: the DAO creates its own Converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
