package com.drabenia.nfccoin.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * The steps every hand-written DAO implementation repeats, done the way Room's generated code does
 * them: values are bound as parameters, reads run on Room's query executor, writes in a transaction.
 */
@SuppressWarnings("deprecation")
final class DaoQueries {
  private DaoQueries() {
  }

  /** Maps the cursor's current row. */
  interface Row<T> {
    T read(@NonNull Cursor cursor);
  }

  /** Binds Strings as text, Numbers and Booleans as integers and null as NULL, from index 1. */
  static void bind(@NonNull final SupportSQLiteProgram program, @NonNull final Object[] args) {
    for (int i = 0; i < args.length; i++) {
      final Object arg = args[i];
      if (arg == null) {
        program.bindNull(i + 1);
      } else if (arg instanceof String) {
        program.bindString(i + 1, (String) arg);
      } else if (arg instanceof Boolean) {
        program.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
      } else {
        program.bindLong(i + 1, ((Number) arg).longValue());
      }
    }
  }

  static RoomSQLiteQuery query(@NonNull final String sql, @NonNull final Object... args) {
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
    bind(statement, args);
    return statement;
  }

  /** head + one placeholder per id + tail, for an IN list. */
  static String inList(@NonNull final String head, final int count, @NonNull final String tail) {
    final StringBuilder builder = StringUtil.newStringBuilder();
    builder.append(head);
    StringUtil.appendPlaceholders(builder, count);
    builder.append(tail);
    return builder.toString();
  }

  /** The leading values followed by the ids, in placeholder order. */
  static Object[] withIds(@NonNull final List<String> ids, @NonNull final Object... leading) {
    final Object[] args = new Object[leading.length + ids.size()];
    System.arraycopy(leading, 0, args, 0, leading.length);
    for (int i = 0; i < ids.size(); i++) {
      args[leading.length + i] = ids.get(i);
    }
    return args;
  }

  static <T> List<T> readAll(@NonNull final RoomDatabase db, @NonNull final RoomSQLiteQuery statement,
      @NonNull final Row<T> row) {
    final Cursor cursor = DBUtil.query(db, statement, false, null);
    try {
      final List<T> result = new ArrayList<T>(cursor.getCount());
      while (cursor.moveToNext()) {
        result.add(row.read(cursor));
      }
      return result;
    } finally {
      cursor.close();
    }
  }

  /** All rows, read once; the statement is released afterwards. */
  static <T> Object list(@NonNull final RoomDatabase db, @NonNull final RoomSQLiteQuery statement,
      @NonNull final Row<T> row, @NonNull final Continuation<? super List<T>> $completion) {
    final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, cancellationSignal, () -> {
      try {
        return readAll(db, statement, row);
      } finally {
        statement.release();
      }
    }, $completion);
  }

  /** The first row, or null when there is none. */
  static <T> Object first(@NonNull final RoomDatabase db, @NonNull final RoomSQLiteQuery statement,
      @NonNull final Row<T> row, @NonNull final Continuation<? super T> $completion) {
    final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, cancellationSignal, () -> {
      try {
        final List<T> rows = readAll(db, statement, row);
        return rows.isEmpty() ? null : rows.get(0);
      } finally {
        statement.release();
      }
    }, $completion);
  }

  /** All rows, read again whenever one of the tables changes. */
  static <T> Flow<List<T>> observe(@NonNull final RoomDatabase db, @NonNull final String table,
      @NonNull final RoomSQLiteQuery statement, @NonNull final Row<T> row) {
    return CoroutinesRoom.createFlow(db, false, new String[] {table}, new Callable<List<T>>() {
      @Override
      public List<T> call() {
        return readAll(db, statement, row);
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /** The first row, read again whenever the table changes; null when there is none. */
  static <T> Flow<T> observeFirst(@NonNull final RoomDatabase db, @NonNull final String table,
      @NonNull final RoomSQLiteQuery statement, @NonNull final Row<T> row) {
    return CoroutinesRoom.createFlow(db, false, new String[] {table}, new Callable<T>() {
      @Override
      public T call() {
        final List<T> rows = readAll(db, statement, row);
        return rows.isEmpty() ? null : rows.get(0);
      }

      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  /** First column as a nullable Long: MIN and MAX over no rows give NULL. */
  static Long nullableLong(@NonNull final Cursor cursor) {
    return cursor.isNull(0) ? null : cursor.getLong(0);
  }

  /** A nullable INTEGER column as a Long. */
  static Long nullableLong(@NonNull final Cursor cursor, @NonNull final String column) {
    final int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  /** An UPDATE or DELETE run in its own transaction. */
  static Object execute(@NonNull final RoomDatabase db, @NonNull final String sql,
      @NonNull final Object[] args, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, () -> {
      final SupportSQLiteStatement statement = db.compileStatement(sql);
      bind(statement, args);
      db.beginTransaction();
      try {
        statement.executeUpdateDelete();
        db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        db.endTransaction();
        statement.close();
      }
    }, $completion);
  }

  /** Runs the call in a transaction, as the generated insert, update and delete methods do. */
  static <T> Object write(@NonNull final RoomDatabase db, @NonNull final Callable<T> call,
      @NonNull final Continuation<? super T> $completion) {
    return CoroutinesRoom.execute(db, true, () -> {
      db.beginTransaction();
      try {
        final T result = call.call();
        db.setTransactionSuccessful();
        return result;
      } finally {
        db.endTransaction();
      }
    }, $completion);
  }
}
