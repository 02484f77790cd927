/*
 * Stores NFC or QR scans and carries them through a sync cycle. Each row's sync_status moves
 * through a fixed set of values. pending() hands out PENDING and ERROR rows, oldest first.
 * markInflight moves a batch to INFLIGHT, where pending() no longer returns it. markSynced or
 * markRetryable then ends the round. Batch updates address rows by client_scan_id, while inserts
 * go through the single insertion adapter.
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
 * Columns as ScannedTicketEntity's @ColumnInfo names them. A retryable scan is stored as ERROR with
 * its error text; pending() picks ERROR rows up again in scanned_at order.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScannedTicketDao_Impl implements ScannedTicketDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScannedTicketEntity> __insertionAdapterOfScannedTicketEntity;

  // Converts SyncStatus on write and read, so the text in sync_status matches the literals in the
  // SQL below.
  private static final Converters __converters = new Converters();

  public ScannedTicketDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScannedTicketEntity = new EntityInsertionAdapter<ScannedTicketEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif maps an id of 0 to NULL, so SQLite assigns the next rowid. A repeated nonzero id
        // aborts the insert.
        return "INSERT OR ABORT INTO `scanned_tickets` (`id`,`client_scan_id`,`code`,`qr`,`operatorId`,`scanned_at`,`grantedOffline`,`eventId`,`sync_status`,`sync_error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ScannedTicketEntity entity) {
        // The ten values follow the INSERT column list one to one. Only sync_status goes through a
        // converter.
        DaoQueries.bind(statement, new Object[] {
            entity.getId(), entity.getClientScanId(), entity.getCode(), entity.getQr(),
            entity.getOperatorId(), entity.getScannedAtMs(), entity.getGrantedOffline(),
            entity.getEventId(), __converters.fromSyncStatus(entity.getSyncStatus()),
            entity.getSyncError()});
      }
    };
  }

  @Override
  public Object insert(final ScannedTicketEntity scan, final Continuation<? super Long> $completion) {
    return DaoQueries.write(__db,
        () -> __insertionAdapterOfScannedTicketEntity.insertAndReturnId(scan), $completion);
  }

  @Override
  public Object pending(final int limit,
      final Continuation<? super List<ScannedTicketEntity>> $completion) {
    // INFLIGHT rows are left out, so a batch already being sent is not handed out twice. LIMIT
    // caps the batch: with limit 50 and 80 waiting rows, the 50 oldest by scanned_at come back.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM scanned_tickets WHERE sync_status IN ('PENDING', 'ERROR') ORDER BY scanned_at ASC LIMIT ?", limit),
        ScannedTicketDao_Impl::entity, $completion);
  }

  @Override
  public Object markInflight(final List<String> ids, final Continuation<? super Unit> $completion) {
    // Clearing sync_error here means a row retried after ERROR no longer carries its old message
    // while in flight.
    final String _sql = DaoQueries.inList("UPDATE scanned_tickets SET sync_status = 'INFLIGHT', sync_error = NULL WHERE client_scan_id IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids), $completion);
  }

  @Override
  public Object markSynced(final List<String> ids, final Continuation<? super Unit> $completion) {
    // sync_error is not touched here. markInflight has already cleared it for rows that went
    // through it.
    final String _sql = DaoQueries.inList("UPDATE scanned_tickets SET sync_status = 'SYNCED' WHERE client_scan_id IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids), $completion);
  }

  @Override
  public Object markRetryable(final List<String> ids, final String error,
      final Continuation<? super Unit> $completion) {
    // The error placeholder comes before the id list in the SQL, so it is the first parameter and
    // the ids follow it.
    final String _sql = DaoQueries.inList("UPDATE scanned_tickets SET sync_status = 'ERROR', sync_error = ? WHERE client_scan_id IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids, error), $completion);
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // Unlike pending(), this count includes INFLIGHT, so a batch being sent still counts as
    // outstanding until markSynced runs.
    return DaoQueries.observeFirst(__db, "scanned_tickets", DaoQueries.query(
        "SELECT COUNT(*) FROM scanned_tickets WHERE sync_status IN ('PENDING', 'INFLIGHT', 'ERROR')"),
        c -> c.getInt(0));
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query("SELECT COUNT(*) FROM scanned_tickets"),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object latestByCode(final String code,
      final Continuation<? super ScannedTicketEntity> $completion) {
    // Returns the newest scan of a code by scanned_at. Two scans with the same scanned_at have no
    // defined order between them.
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT * FROM scanned_tickets WHERE code = ? ORDER BY scanned_at DESC LIMIT 1", code),
        ScannedTicketDao_Impl::entity, $completion);
  }

  // Columns are read by name. operatorId is the one nullable long, and grantedOffline is stored as
  // an integer, with nonzero read as true.
  private static ScannedTicketEntity entity(@NonNull final Cursor c) {
    return new ScannedTicketEntity(
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "client_scan_id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "code")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "qr")),
        DaoQueries.nullableLong(c, "operatorId"),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "scanned_at")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "grantedOffline")) != 0,
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "eventId")),
        __converters.toSyncStatus(c.getString(CursorUtil.getColumnIndexOrThrow(c, "sync_status"))),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "sync_error")));
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
