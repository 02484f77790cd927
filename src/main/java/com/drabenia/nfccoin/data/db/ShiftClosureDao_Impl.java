/*
 * Persists shift-closure records in the shift_closures table and reads them back, and also sums
 * rows of the transactions table into per-type totals since a given time. Each method takes a
 * Kotlin Continuation and hands its work to CoroutinesRoom.execute. Writes run with the
 * transaction flag set, and each also opens its own transaction inside the Callable. A record goes
 * in through insert, is picked up again by pending while its stored status is PENDING or INFLIGHT,
 * and is changed by updateSyncStatus, which finds it by closureId. All methods share one database,
 * one insertion adapter, one reusable update statement and one Converters instance.
 */
package com.drabenia.nfccoin.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShiftClosureDao_Impl implements ShiftClosureDao {
  // Database shared by every method. It supplies the transactions, the cursors and the compiled
  // statements used below.
  private final RoomDatabase __db;

  // Binds all 30 columns of a ShiftClosureEntity into the insert statement. It is built once in
  // the constructor and reused for every insert call.
  private final EntityInsertionAdapter<ShiftClosureEntity> __insertionAdapterOfShiftClosureEntity;

  // One converter instance is used both to write syncStatus in bind and updateSyncStatus and to
  // read it back in pending and recent, so the enum-to-text mapping matches in both directions. It
  // also maps the type column in the totals queries.
  private final Converters __converters = new Converters();

  // Compiled UPDATE statement that updateSyncStatus borrows with acquire and returns with release,
  // so the SQL is not prepared again on each call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatus;

  // Builds the insert adapter and the shared update statement from the same database. Neither is
  // used until a DAO method runs.
  public ShiftClosureDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShiftClosureEntity = new EntityInsertionAdapter<ShiftClosureEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list and the thirty placeholders must stay in the same order as the bindLong
        // and bindString indexes in bind below. nullif turns an id of 0 into NULL, so id 0 is not
        // stored as 0 while any other id is written as given: id 0 binds NULL, id 7 binds 7. OR
        // ABORT makes a constraint conflict fail this statement with an exception instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `shift_closures` (`id`,`closureId`,`operatorId`,`operatorName`,`role`,`openedAtMs`,`closedAtMs`,`topupCents`,`topups`,`chargeCents`,`charges`,`refundCents`,`refunds`,`topupCashCents`,`topupCardCents`,`refundCashCents`,`refundCardCents`,`topupCourtesyCents`,`topupOnlineCents`,`refundOnlineCents`,`declaredCashCents`,`openingCashCents`,`cashDeskId`,`kind`,`terminalId`,`companyId`,`eventId`,`signature`,`syncStatus`,`syncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShiftClosureEntity entity) {
        // Slot 1 is the nullif placeholder, so the raw id is bound here and the SQL decides
        // whether it becomes NULL.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getClosureId());
        // Nullable columns are checked first and bound with bindNull. Slots 3, 4, 5, 23, 24 and 30
        // follow this pattern; all other slots are bound directly.
        final Long _tmp = entity.getOperatorId();
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        if (entity.getOperatorName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOperatorName());
        }
        if (entity.getRole() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRole());
        }
        statement.bindLong(6, entity.getOpenedAtMs());
        statement.bindLong(7, entity.getClosedAtMs());
        statement.bindLong(8, entity.getTopupCents());
        statement.bindLong(9, entity.getTopups());
        statement.bindLong(10, entity.getChargeCents());
        statement.bindLong(11, entity.getCharges());
        statement.bindLong(12, entity.getRefundCents());
        statement.bindLong(13, entity.getRefunds());
        statement.bindLong(14, entity.getTopupCashCents());
        statement.bindLong(15, entity.getTopupCardCents());
        statement.bindLong(16, entity.getRefundCashCents());
        statement.bindLong(17, entity.getRefundCardCents());
        statement.bindLong(18, entity.getTopupCourtesyCents());
        statement.bindLong(19, entity.getTopupOnlineCents());
        statement.bindLong(20, entity.getRefundOnlineCents());
        statement.bindLong(21, entity.getDeclaredCashCents());
        statement.bindLong(22, entity.getOpeningCashCents());
        final Long _tmp_1 = entity.getCashDeskId();
        if (_tmp_1 == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _tmp_1);
        }
        if (entity.getKind() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getKind());
        }
        // terminalId, signature and closureId are bound without a null check, so the entity must
        // always carry values for them.
        statement.bindString(25, entity.getTerminalId());
        statement.bindLong(26, entity.getCompanyId());
        statement.bindLong(27, entity.getEventId());
        statement.bindString(28, entity.getSignature());
        // The status is stored as the text that __converters produces. The literal 'PENDING' and
        // 'INFLIGHT' checks in pending only match if the converter writes exactly those strings.
        statement.bindString(29, __converters.fromSyncStatus(entity.getSyncStatus()));
        if (entity.getSyncError() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getSyncError());
        }
      }
    };
    this.__preparedStmtOfUpdateSyncStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE shift_closures SET syncStatus = ?, syncError = ? WHERE closureId = ?";
        return _query;
      }
    };
  }

  // Inserts one closure and completes the continuation with the row id that the adapter returns.
  @Override
  public Object insert(final ShiftClosureEntity closure,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If insertAndReturnId throws, for example on an OR ABORT conflict,
        // setTransactionSuccessful is skipped. endTransaction in the finally block then rolls the
        // insert back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          // insertAndReturnId gives back the row id of the new row, which is the value SQLite
          // chose when the id was bound as NULL.
          final Long _result = __insertionAdapterOfShiftClosureEntity.insertAndReturnId(closure);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets syncStatus and syncError on every row whose closureId matches. If no row matches, zero
  // rows change and the call still completes normally without reporting it.
  @Override
  public Object updateSyncStatus(final String closureId, final SyncStatus status,
      final String error, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All three arguments are bound before the transaction opens. The acquired statement is
        // released in the outer finally block whether or not the update succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __converters.fromSyncStatus(status));
        _argIndex = 2;
        // A null error writes SQL NULL. This clears any earlier syncError, which is how a later
        // success can remove an old failure message.
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, error);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, closureId);
        // The release sits outside the transaction's try/finally, so the statement goes back to
        // the shared holder only after endTransaction has run.
        try {
          __db.beginTransaction();
          try {
            // The number of rows affected is ignored, so callers cannot tell an unknown closureId
            // apart from a real update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSyncStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns closures still waiting for sync, in rows whose stored status is PENDING or INFLIGHT.
  // INFLIGHT rows are included, so a record that was being sent when the process stopped is
  // offered again.
  @Override
  public Object pending(final int limit, final Continuation<? super List<ShiftClosureEntity>> $completion) {
    // Ordering by id ASC returns the lowest ids first, so repeated calls with the same limit walk
    // the queue from its front.
    final String _sql = "SELECT * FROM shift_closures WHERE syncStatus IN ('PENDING', 'INFLIGHT') ORDER BY id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // In SQLite a limit of 0 returns no rows, and a negative limit places no upper bound on the
    // result.
    _statement.bindLong(_argIndex, limit);
    // The signal is passed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ShiftClosureEntity>>() {
      @Override
      @NonNull
      public List<ShiftClosureEntity> call() throws Exception {
        // The cursor is closed and the pooled query released in the finally block below, including
        // when column lookup or row mapping throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query uses SELECT *. getColumnIndexOrThrow
          // throws if a column is missing from the table, instead of returning -1.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfClosureId = CursorUtil.getColumnIndexOrThrow(_cursor, "closureId");
          final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorId");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfOpenedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAtMs");
          final int _cursorIndexOfClosedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAtMs");
          final int _cursorIndexOfTopupCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCents");
          final int _cursorIndexOfTopups = CursorUtil.getColumnIndexOrThrow(_cursor, "topups");
          final int _cursorIndexOfChargeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "chargeCents");
          final int _cursorIndexOfCharges = CursorUtil.getColumnIndexOrThrow(_cursor, "charges");
          final int _cursorIndexOfRefundCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCents");
          final int _cursorIndexOfRefunds = CursorUtil.getColumnIndexOrThrow(_cursor, "refunds");
          final int _cursorIndexOfTopupCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCashCents");
          final int _cursorIndexOfTopupCardCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCardCents");
          final int _cursorIndexOfRefundCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCashCents");
          final int _cursorIndexOfRefundCardCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCardCents");
          final int _cursorIndexOfTopupCourtesyCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCourtesyCents");
          final int _cursorIndexOfTopupOnlineCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupOnlineCents");
          final int _cursorIndexOfRefundOnlineCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundOnlineCents");
          final int _cursorIndexOfDeclaredCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "declaredCashCents");
          final int _cursorIndexOfOpeningCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "openingCashCents");
          final int _cursorIndexOfCashDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "cashDeskId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalId");
          final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "companyId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfSyncError = CursorUtil.getColumnIndexOrThrow(_cursor, "syncError");
          // getCount sizes the list up front. An empty result gives an empty list, never null.
          final List<ShiftClosureEntity> _result = new ArrayList<ShiftClosureEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ShiftClosureEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpClosureId;
            _tmpClosureId = _cursor.getString(_cursorIndexOfClosureId);
            final Long _tmpOperatorId;
            // isNull is checked before reading nullable columns because getLong and getString
            // alone cannot tell SQL NULL apart from a value. For example, getLong would return 0
            // for a NULL operatorId.
            if (_cursor.isNull(_cursorIndexOfOperatorId)) {
              _tmpOperatorId = null;
            } else {
              _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final long _tmpOpenedAtMs;
            _tmpOpenedAtMs = _cursor.getLong(_cursorIndexOfOpenedAtMs);
            final long _tmpClosedAtMs;
            _tmpClosedAtMs = _cursor.getLong(_cursorIndexOfClosedAtMs);
            final long _tmpTopupCents;
            _tmpTopupCents = _cursor.getLong(_cursorIndexOfTopupCents);
            final int _tmpTopups;
            _tmpTopups = _cursor.getInt(_cursorIndexOfTopups);
            final long _tmpChargeCents;
            _tmpChargeCents = _cursor.getLong(_cursorIndexOfChargeCents);
            final int _tmpCharges;
            _tmpCharges = _cursor.getInt(_cursorIndexOfCharges);
            final long _tmpRefundCents;
            _tmpRefundCents = _cursor.getLong(_cursorIndexOfRefundCents);
            final int _tmpRefunds;
            _tmpRefunds = _cursor.getInt(_cursorIndexOfRefunds);
            final long _tmpTopupCashCents;
            _tmpTopupCashCents = _cursor.getLong(_cursorIndexOfTopupCashCents);
            final long _tmpTopupCardCents;
            _tmpTopupCardCents = _cursor.getLong(_cursorIndexOfTopupCardCents);
            final long _tmpRefundCashCents;
            _tmpRefundCashCents = _cursor.getLong(_cursorIndexOfRefundCashCents);
            final long _tmpRefundCardCents;
            _tmpRefundCardCents = _cursor.getLong(_cursorIndexOfRefundCardCents);
            final long _tmpTopupCourtesyCents;
            _tmpTopupCourtesyCents = _cursor.getLong(_cursorIndexOfTopupCourtesyCents);
            final long _tmpTopupOnlineCents;
            _tmpTopupOnlineCents = _cursor.getLong(_cursorIndexOfTopupOnlineCents);
            final long _tmpRefundOnlineCents;
            _tmpRefundOnlineCents = _cursor.getLong(_cursorIndexOfRefundOnlineCents);
            final long _tmpDeclaredCashCents;
            _tmpDeclaredCashCents = _cursor.getLong(_cursorIndexOfDeclaredCashCents);
            final long _tmpOpeningCashCents;
            _tmpOpeningCashCents = _cursor.getLong(_cursorIndexOfOpeningCashCents);
            final Long _tmpCashDeskId;
            if (_cursor.isNull(_cursorIndexOfCashDeskId)) {
              _tmpCashDeskId = null;
            } else {
              _tmpCashDeskId = _cursor.getLong(_cursorIndexOfCashDeskId);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
            final String _tmpTerminalId;
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
            final long _tmpCompanyId;
            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
            final int _tmpEventId;
            _tmpEventId = _cursor.getInt(_cursorIndexOfEventId);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final SyncStatus _tmpSyncStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSyncStatus);
            // The stored text goes back through the same converter that wrote it in bind and
            // updateSyncStatus.
            _tmpSyncStatus = __converters.toSyncStatus(_tmp);
            final String _tmpSyncError;
            if (_cursor.isNull(_cursorIndexOfSyncError)) {
              _tmpSyncError = null;
            } else {
              _tmpSyncError = _cursor.getString(_cursorIndexOfSyncError);
            }
            // The arguments are positional and must follow the entity constructor's parameter
            // order. This matches the column order of the INSERT statement.
            _item = new ShiftClosureEntity(_tmpId,_tmpClosureId,_tmpOperatorId,_tmpOperatorName,_tmpRole,_tmpOpenedAtMs,_tmpClosedAtMs,_tmpTopupCents,_tmpTopups,_tmpChargeCents,_tmpCharges,_tmpRefundCents,_tmpRefunds,_tmpTopupCashCents,_tmpTopupCardCents,_tmpRefundCashCents,_tmpRefundCardCents,_tmpTopupCourtesyCents,_tmpTopupOnlineCents,_tmpRefundOnlineCents,_tmpDeclaredCashCents,_tmpOpeningCashCents,_tmpCashDeskId,_tmpKind,_tmpTerminalId,_tmpCompanyId,_tmpEventId,_tmpSignature,_tmpSyncStatus,_tmpSyncError);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor comes before release, which returns the bound RoomSQLiteQuery to
          // its pool for reuse.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the latest closures regardless of sync status. The row mapping below is the same as in
  // pending.
  @Override
  public Object recent(final int limit,
      final Continuation<? super List<ShiftClosureEntity>> $completion) {
    // Sorting by closedAtMs DESC puts the newest close time first. Rows with equal closedAtMs come
    // back in no guaranteed order, and the limit behaves as in pending.
    final String _sql = "SELECT * FROM shift_closures ORDER BY closedAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ShiftClosureEntity>>() {
      @Override
      @NonNull
      public List<ShiftClosureEntity> call() throws Exception {
        // The cursor is mapped column by column exactly as in pending, so a schema change must be
        // reflected in both loops.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfClosureId = CursorUtil.getColumnIndexOrThrow(_cursor, "closureId");
          final int _cursorIndexOfOperatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorId");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfOpenedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAtMs");
          final int _cursorIndexOfClosedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAtMs");
          final int _cursorIndexOfTopupCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCents");
          final int _cursorIndexOfTopups = CursorUtil.getColumnIndexOrThrow(_cursor, "topups");
          final int _cursorIndexOfChargeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "chargeCents");
          final int _cursorIndexOfCharges = CursorUtil.getColumnIndexOrThrow(_cursor, "charges");
          final int _cursorIndexOfRefundCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCents");
          final int _cursorIndexOfRefunds = CursorUtil.getColumnIndexOrThrow(_cursor, "refunds");
          final int _cursorIndexOfTopupCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCashCents");
          final int _cursorIndexOfTopupCardCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCardCents");
          final int _cursorIndexOfRefundCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCashCents");
          final int _cursorIndexOfRefundCardCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundCardCents");
          final int _cursorIndexOfTopupCourtesyCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupCourtesyCents");
          final int _cursorIndexOfTopupOnlineCents = CursorUtil.getColumnIndexOrThrow(_cursor, "topupOnlineCents");
          final int _cursorIndexOfRefundOnlineCents = CursorUtil.getColumnIndexOrThrow(_cursor, "refundOnlineCents");
          final int _cursorIndexOfDeclaredCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "declaredCashCents");
          final int _cursorIndexOfOpeningCashCents = CursorUtil.getColumnIndexOrThrow(_cursor, "openingCashCents");
          final int _cursorIndexOfCashDeskId = CursorUtil.getColumnIndexOrThrow(_cursor, "cashDeskId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalId");
          final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "companyId");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfSyncError = CursorUtil.getColumnIndexOrThrow(_cursor, "syncError");
          final List<ShiftClosureEntity> _result = new ArrayList<ShiftClosureEntity>(_cursor.getCount());
          // Each row becomes one ShiftClosureEntity, with nullable columns read through isNull
          // first.
          while (_cursor.moveToNext()) {
            final ShiftClosureEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpClosureId;
            _tmpClosureId = _cursor.getString(_cursorIndexOfClosureId);
            final Long _tmpOperatorId;
            if (_cursor.isNull(_cursorIndexOfOperatorId)) {
              _tmpOperatorId = null;
            } else {
              _tmpOperatorId = _cursor.getLong(_cursorIndexOfOperatorId);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpRole;
            if (_cursor.isNull(_cursorIndexOfRole)) {
              _tmpRole = null;
            } else {
              _tmpRole = _cursor.getString(_cursorIndexOfRole);
            }
            final long _tmpOpenedAtMs;
            _tmpOpenedAtMs = _cursor.getLong(_cursorIndexOfOpenedAtMs);
            final long _tmpClosedAtMs;
            _tmpClosedAtMs = _cursor.getLong(_cursorIndexOfClosedAtMs);
            final long _tmpTopupCents;
            _tmpTopupCents = _cursor.getLong(_cursorIndexOfTopupCents);
            final int _tmpTopups;
            _tmpTopups = _cursor.getInt(_cursorIndexOfTopups);
            final long _tmpChargeCents;
            _tmpChargeCents = _cursor.getLong(_cursorIndexOfChargeCents);
            final int _tmpCharges;
            _tmpCharges = _cursor.getInt(_cursorIndexOfCharges);
            final long _tmpRefundCents;
            _tmpRefundCents = _cursor.getLong(_cursorIndexOfRefundCents);
            final int _tmpRefunds;
            _tmpRefunds = _cursor.getInt(_cursorIndexOfRefunds);
            final long _tmpTopupCashCents;
            _tmpTopupCashCents = _cursor.getLong(_cursorIndexOfTopupCashCents);
            final long _tmpTopupCardCents;
            _tmpTopupCardCents = _cursor.getLong(_cursorIndexOfTopupCardCents);
            final long _tmpRefundCashCents;
            _tmpRefundCashCents = _cursor.getLong(_cursorIndexOfRefundCashCents);
            final long _tmpRefundCardCents;
            _tmpRefundCardCents = _cursor.getLong(_cursorIndexOfRefundCardCents);
            final long _tmpTopupCourtesyCents;
            _tmpTopupCourtesyCents = _cursor.getLong(_cursorIndexOfTopupCourtesyCents);
            final long _tmpTopupOnlineCents;
            _tmpTopupOnlineCents = _cursor.getLong(_cursorIndexOfTopupOnlineCents);
            final long _tmpRefundOnlineCents;
            _tmpRefundOnlineCents = _cursor.getLong(_cursorIndexOfRefundOnlineCents);
            final long _tmpDeclaredCashCents;
            _tmpDeclaredCashCents = _cursor.getLong(_cursorIndexOfDeclaredCashCents);
            final long _tmpOpeningCashCents;
            _tmpOpeningCashCents = _cursor.getLong(_cursorIndexOfOpeningCashCents);
            final Long _tmpCashDeskId;
            if (_cursor.isNull(_cursorIndexOfCashDeskId)) {
              _tmpCashDeskId = null;
            } else {
              _tmpCashDeskId = _cursor.getLong(_cursorIndexOfCashDeskId);
            }
            final String _tmpKind;
            if (_cursor.isNull(_cursorIndexOfKind)) {
              _tmpKind = null;
            } else {
              _tmpKind = _cursor.getString(_cursorIndexOfKind);
            }
            final String _tmpTerminalId;
            _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
            final long _tmpCompanyId;
            _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
            final int _tmpEventId;
            _tmpEventId = _cursor.getInt(_cursorIndexOfEventId);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final SyncStatus _tmpSyncStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSyncStatus);
            _tmpSyncStatus = __converters.toSyncStatus(_tmp);
            final String _tmpSyncError;
            if (_cursor.isNull(_cursorIndexOfSyncError)) {
              _tmpSyncError = null;
            } else {
              _tmpSyncError = _cursor.getString(_cursorIndexOfSyncError);
            }
            _item = new ShiftClosureEntity(_tmpId,_tmpClosureId,_tmpOperatorId,_tmpOperatorName,_tmpRole,_tmpOpenedAtMs,_tmpClosedAtMs,_tmpTopupCents,_tmpTopups,_tmpChargeCents,_tmpCharges,_tmpRefundCents,_tmpRefunds,_tmpTopupCashCents,_tmpTopupCardCents,_tmpRefundCashCents,_tmpRefundCardCents,_tmpTopupCourtesyCents,_tmpTopupOnlineCents,_tmpRefundOnlineCents,_tmpDeclaredCashCents,_tmpOpeningCashCents,_tmpCashDeskId,_tmpKind,_tmpTerminalId,_tmpCompanyId,_tmpEventId,_tmpSignature,_tmpSyncStatus,_tmpSyncError);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Aggregates one operator's transactions from sinceMs onward into one ShiftTotal per transaction
  // type. This is the operator-scoped form of shiftTotalsAnyOperator.
  @Override
  public Object shiftTotals(final long operatorId, final long sinceMs,
      final Continuation<? super List<ShiftTotal>> $completion) {
    // Only CREDIT, DEBIT, REFUND and ACTIVATE rows count, and timestamp >= sinceMs makes the start
    // inclusive. NULL flags are treated as 0 before the two flag values are ORed, so a row is
    // dropped only if either one carries the 524288 bit. With newFlags 524288 and previousFlags
    // NULL, the row is excluded; with newFlags 3 and previousFlags NULL, it is kept. GROUP BY type
    // yields at most four rows, and a type with no matching rows is absent rather than returned as
    // zero.
    final String _sql = "SELECT type, COUNT(*) AS operations, SUM(amountCents) AS totalCents, SUM(cashCents) AS cashCents, SUM(cardCents) AS cardCents, SUM(courtesyCents) AS courtesyCents, SUM(onlineCents) AS onlineCents FROM transactions WHERE timestamp >= ? AND operatorId = ? AND type IN ('CREDIT', 'DEBIT', 'REFUND', 'ACTIVATE') AND ((COALESCE(newFlags, 0) | COALESCE(previousFlags, 0)) & 524288) = 0 GROUP BY type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding follows placeholder order in the SQL, where timestamp comes before operatorId.
    // Swapping these two binds would filter on the wrong values.
    _statement.bindLong(_argIndex, sinceMs);
    _argIndex = 2;
    _statement.bindLong(_argIndex, operatorId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ShiftTotal>>() {
      @Override
      @NonNull
      public List<ShiftTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The rows are read by position, not by name: indexes 0 to 6 follow the SELECT list
          // order type, operations, totalCents, cashCents, cardCents, courtesyCents, onlineCents.
          final List<ShiftTotal> _result = new ArrayList<ShiftTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ShiftTotal _item;
            final TransactionType _tmpType;
            final String _tmp;
            // The type text is turned back into a TransactionType through the same converter used
            // elsewhere.
            _tmp = _cursor.getString(0);
            _tmpType = __converters.toTransactionType(_tmp);
            final int _tmpOperations;
            _tmpOperations = _cursor.getInt(1);
            final long _tmpTotalCents;
            // A group always has at least one row, but SUM over a column that is NULL in every row
            // of the group is NULL. getLong on that NULL reads as 0.
            _tmpTotalCents = _cursor.getLong(2);
            final long _tmpCashCents;
            _tmpCashCents = _cursor.getLong(3);
            final long _tmpCardCents;
            _tmpCardCents = _cursor.getLong(4);
            final long _tmpCourtesyCents;
            _tmpCourtesyCents = _cursor.getLong(5);
            final long _tmpOnlineCents;
            _tmpOnlineCents = _cursor.getLong(6);
            // The constructor arguments are positional and must match the SELECT order above.
            _item = new ShiftTotal(_tmpType,_tmpOperations,_tmpTotalCents,_tmpCashCents,_tmpCardCents,_tmpCourtesyCents,_tmpOnlineCents);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same totals as shiftTotals, but across every operator. The only difference is that the
  // operatorId condition and its bind are dropped.
  @Override
  public Object shiftTotalsAnyOperator(final long sinceMs,
      final Continuation<? super List<ShiftTotal>> $completion) {
    // The filters, grouping and column order are identical to shiftTotals, so the positional reads
    // below stay in step with that method.
    final String _sql = "SELECT type, COUNT(*) AS operations, SUM(amountCents) AS totalCents, SUM(cashCents) AS cashCents, SUM(cardCents) AS cardCents, SUM(courtesyCents) AS courtesyCents, SUM(onlineCents) AS onlineCents FROM transactions WHERE timestamp >= ? AND type IN ('CREDIT', 'DEBIT', 'REFUND', 'ACTIVATE') AND ((COALESCE(newFlags, 0) | COALESCE(previousFlags, 0)) & 524288) = 0 GROUP BY type";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sinceMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ShiftTotal>>() {
      @Override
      @NonNull
      public List<ShiftTotal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ShiftTotal> _result = new ArrayList<ShiftTotal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ShiftTotal _item;
            final TransactionType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(0);
            _tmpType = __converters.toTransactionType(_tmp);
            final int _tmpOperations;
            _tmpOperations = _cursor.getInt(1);
            final long _tmpTotalCents;
            _tmpTotalCents = _cursor.getLong(2);
            final long _tmpCashCents;
            _tmpCashCents = _cursor.getLong(3);
            final long _tmpCardCents;
            _tmpCardCents = _cursor.getLong(4);
            final long _tmpCourtesyCents;
            _tmpCourtesyCents = _cursor.getLong(5);
            final long _tmpOnlineCents;
            _tmpOnlineCents = _cursor.getLong(6);
            _item = new ShiftTotal(_tmpType,_tmpOperations,_tmpTotalCents,_tmpCashCents,_tmpCardCents,_tmpCourtesyCents,_tmpOnlineCents);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports no converter classes that must be supplied from outside. This class builds its own
  // Converters instance in __converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
