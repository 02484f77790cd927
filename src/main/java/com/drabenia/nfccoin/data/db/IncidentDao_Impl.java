/*
 * Stores incidents and moves each one through a sync cycle. insert writes a row; pending() fetches
 * up to limit rows marked PENDING or ERROR, oldest first; markInflight tags a batch by incidentId
 * while it is sent; markSynced or markRetryable then settles it. The observe methods return flows
 * that run their query again whenever the incidents table changes, giving recent rows, a count
 * since a given time and the count still unsynced. Every read and write goes through DaoQueries,
 * which binds the arguments and runs each write in its own transaction.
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
 * A retryable incident is stored as ERROR with its error text; pending() picks ERROR rows up again.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IncidentDao_Impl implements IncidentDao {
  // The observe flows watch this name. It must match the name used in createAllTables and
  // AppDatabase_Impl.TABLES, or the flows never refresh.
  private static final String TABLE = "incidents";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IncidentEntity> __insertionAdapterOfIncidentEntity;

  // Static because Converters keeps no state; it writes enum names on insert and parses them back
  // when reading.
  private static final Converters __converters = new Converters();

  public IncidentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIncidentEntity = new EntityInsertionAdapter<IncidentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id,
        // while a nonzero id is stored as given. Under OR ABORT, a clash on an existing id fails
        // the insert.
        return "INSERT OR ABORT INTO `incidents` (`id`,`incidentId`,`type`,`uid`,`detail`,`timestamp`,`terminalId`,`companyId`,`eventId`,`degraded`,`syncStatus`,`syncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final IncidentEntity entity) {
        // The array order must follow the column list above, because the nth value binds the nth
        // placeholder. The Boolean degraded binds as 1 or 0, and a null syncError binds as NULL.
        DaoQueries.bind(statement, new Object[] {
            entity.getId(), entity.getIncidentId(), __converters.fromIncidentType(entity.getType()),
            entity.getUid(), entity.getDetail(), entity.getTimestamp(), entity.getTerminalId(),
            entity.getCompanyId(), entity.getEventId(), entity.getDegraded(),
            __converters.fromSyncStatus(entity.getSyncStatus()), entity.getSyncError()});
      }
    };
  }

  @Override
  public Object insert(final IncidentEntity incident, final Continuation<? super Long> $completion) {
    // Returns the rowid of the new row, which is the id assigned through nullif.
    return DaoQueries.write(__db,
        () -> __insertionAdapterOfIncidentEntity.insertAndReturnId(incident), $completion);
  }

  @Override
  public Flow<List<IncidentEntity>> observeRecent(final int limit) {
    // Newest first, capped at limit. Any write to incidents runs the query again and the flow
    // emits the fresh list.
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM incidents ORDER BY timestamp DESC LIMIT ?", limit), IncidentDao_Impl::entity);
  }

  @Override
  public Object pending(final int limit, final Continuation<? super List<IncidentEntity>> $completion) {
    // INFLIGHT rows are left out, so a batch already being sent is not fetched twice, while ERROR
    // rows return alongside PENDING ones. For example, limit 50 with 80 unsent rows returns the 50
    // with the oldest timestamps.
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM incidents WHERE syncStatus IN ('PENDING', 'ERROR') ORDER BY timestamp ASC LIMIT ?", limit),
        IncidentDao_Impl::entity, $completion);
  }

  @Override
  public Object markInflight(final List<String> ids, final Continuation<? super Unit> $completion) {
    // One placeholder per id, so three ids give IN (?,?,?). Marking a row INFLIGHT also clears any
    // earlier error text.
    final String _sql = DaoQueries.inList("UPDATE incidents SET syncStatus = 'INFLIGHT', syncError = NULL WHERE incidentId IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids), $completion);
  }

  @Override
  public Object markSynced(final List<String> ids, final Continuation<? super Unit> $completion) {
    final String _sql = DaoQueries.inList("UPDATE incidents SET syncStatus = 'SYNCED', syncError = NULL WHERE incidentId IN (", ids.size(), ")");
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids), $completion);
  }

  @Override
  public Object markRetryable(final List<String> ids, final String error,
      final Continuation<? super Unit> $completion) {
    final String _sql = DaoQueries.inList("UPDATE incidents SET syncStatus = 'ERROR', syncError = ? WHERE incidentId IN (", ids.size(), ")");
    // error comes first in the bound values because its placeholder precedes the IN list, and
    // withIds places leading values ahead of the ids.
    return DaoQueries.execute(__db, _sql, DaoQueries.withIds(ids, error), $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, so this never completes with null.
    return DaoQueries.first(__db, DaoQueries.query("SELECT COUNT(*) FROM incidents"),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Flow<Integer> observeCountSince(final long since) {
    // The comparison is inclusive: a row whose timestamp equals since is counted.
    return DaoQueries.observeFirst(__db, TABLE, DaoQueries.query(
        "SELECT COUNT(*) FROM incidents WHERE timestamp >= ?", since), c -> c.getInt(0));
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // Counts PENDING, ERROR and INFLIGHT rows, so a batch that is still being sent stays in the
    // count, unlike the rows returned by pending().
    return DaoQueries.observeFirst(__db, TABLE, DaoQueries.query(
        "SELECT COUNT(*) FROM incidents WHERE syncStatus IN ('PENDING', 'ERROR', 'INFLIGHT')"),
        c -> c.getInt(0));
  }

  private static IncidentEntity entity(@NonNull final Cursor c) {
    // Columns are looked up by name, so the column order of SELECT * does not matter. A type or
    // syncStatus text that names no constant makes valueOf throw and fails the whole read.
    return new IncidentEntity(
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "incidentId")),
        __converters.toIncidentType(c.getString(CursorUtil.getColumnIndexOrThrow(c, "type"))),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "uid")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "detail")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "timestamp")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "terminalId")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "companyId")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "eventId")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "degraded")) != 0,
        __converters.toSyncStatus(c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncStatus"))),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "syncError")));
  }

  // An empty list: the DAO builds its own Converters instead of taking any from outside.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
