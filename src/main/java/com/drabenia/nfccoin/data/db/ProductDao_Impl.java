/*
 * Implements ProductDao by hand over Room's adapters and the shared DaoQueries helpers. Inserts,
 * updates and deletes go through three entity adapters built once in the constructor. Each runs
 * inside DaoQueries.write. Reads build a query with DaoQueries.query and turn each cursor row into
 * a ProductEntity through entity(). The watched queries also hand DaoQueries.observe the table
 * name. ProductKind is written and matched as the value Converters.fromProductKind gives, so
 * inserts, filters and deletes by kind all use the same conversion.
 */
package com.drabenia.nfccoin.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductDao_Impl implements ProductDao {
  // Table name handed to DaoQueries.observe alongside each watched query.
  private static final String TABLE = "products";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProductEntity> __insertionAdapterOfProductEntity;

  private final EntityDeletionOrUpdateAdapter<ProductEntity> __deletionAdapterOfProductEntity;

  private final EntityDeletionOrUpdateAdapter<ProductEntity> __updateAdapterOfProductEntity;

  // One shared Converters instance serves every adapter and query. It is static, so all DAO
  // instances use it.
  private static final Converters __converters = new Converters();

  public ProductDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProductEntity = new EntityInsertionAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next rowid: an entity with id 0
        // gets a fresh id, while one with id 7 is stored as 7. OR ABORT makes a duplicate id fail
        // the statement instead of replacing the row.
        return "INSERT OR ABORT INTO `products` (`id`,`name`,`priceCents`,`kind`,`position`,`colorIndex`,`consumptionType`,`category`,`containsAlcohol`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductEntity entity) {
        // The same columns() array feeds this INSERT and the UPDATE below, whose column lists name
        // the nine columns in the same order. Reordering the array or either list shifts values
        // into the wrong columns.
        DaoQueries.bind(statement, columns(entity));
      }
    };
    this.__deletionAdapterOfProductEntity = new EntityDeletionOrUpdateAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `products` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductEntity entity) {
        // Only the key is bound. A row whose id matches nothing is left untouched, and no error is
        // raised.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfProductEntity = new EntityDeletionOrUpdateAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The key appears twice: once in SET, which rewrites id with its own value, and once in
        // WHERE, which picks the row.
        return "UPDATE OR ABORT `products` SET `id` = ?,`name` = ?,`priceCents` = ?,`kind` = ?,`position` = ?,`colorIndex` = ?,`consumptionType` = ?,`category` = ?,`containsAlcohol` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductEntity entity) {
        DaoQueries.bind(statement, columns(entity));
        // Placeholder 10 is the WHERE id, after the nine SET values bound from columns().
        statement.bindLong(10, entity.getId());
      }
    };
  }

  /** The values of every column, in table order. */
  private static Object[] columns(@NonNull final ProductEntity entity) {
    // The id goes in as is, including 0. The INSERT's nullif handles 0, while the UPDATE would set
    // and look up id 0 literally.
    return new Object[] {
        entity.getId(), entity.getName(), entity.getPriceCents(),
        __converters.fromProductKind(entity.getKind()), entity.getPosition(),
        entity.getColorIndex(), entity.getConsumptionType(), entity.getCategory(),
        entity.getContainsAlcohol()};
  }

  @Override
  public Flow<List<ProductEntity>> observeAll() {
    // Rows are sorted by the stored kind text, then position, then id. The id breaks ties between
    // equal positions, so the list order stays stable.
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM products ORDER BY kind, position, id"), ProductDao_Impl::entity);
  }

  @Override
  public Object all(final Continuation<? super List<ProductEntity>> $completion) {
    return DaoQueries.list(__db, DaoQueries.query(
        "SELECT * FROM products ORDER BY kind, position, id"), ProductDao_Impl::entity, $completion);
  }

  @Override
  public Flow<List<ProductEntity>> observeByKind(final ProductKind kind) {
    // The kind is converted with fromProductKind before binding, matching how insert stored it.
    // Otherwise the WHERE would compare against a different representation and find nothing.
    return DaoQueries.observe(__db, TABLE, DaoQueries.query(
        "SELECT * FROM products WHERE kind = ? ORDER BY position, id", __converters.fromProductKind(kind)),
        ProductDao_Impl::entity);
  }

  @Override
  public Object insert(final ProductEntity product, final Continuation<? super Long> $completion) {
    // insertAndReturnId yields the new rowid. This is the id SQLite assigned when the entity's id
    // was 0.
    return DaoQueries.write(__db,
        () -> __insertionAdapterOfProductEntity.insertAndReturnId(product), $completion);
  }

  @Override
  public Object insertAll(final List<ProductEntity> products,
      final Continuation<? super Unit> $completion) {
    return DaoQueries.write(__db, () -> {
      // The whole list goes through one adapter call. A duplicate id aborts at that row.
      __insertionAdapterOfProductEntity.insert(products);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object update(final ProductEntity product, final Continuation<? super Unit> $completion) {
    return DaoQueries.write(__db, () -> {
      __updateAdapterOfProductEntity.handle(product);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object delete(final ProductEntity product, final Continuation<? super Unit> $completion) {
    return DaoQueries.write(__db, () -> {
      __deletionAdapterOfProductEntity.handle(product);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return DaoQueries.execute(__db, "DELETE FROM products", new Object[0], $completion);
  }

  @Override
  public Object deleteKind(final ProductKind kind, final Continuation<? super Unit> $completion) {
    // Only rows of the given kind are removed, using the same converted value that observeByKind
    // filters on.
    return DaoQueries.execute(__db, "DELETE FROM products WHERE kind = ?",
        new Object[] {__converters.fromProductKind(kind)}, $completion);
  }

  @Override
  public Object maxPosition(final ProductKind kind, final Continuation<? super Integer> $completion) {
    // COALESCE turns the NULL that MAX gives for a kind with no rows into -1. An empty kind reads
    // -1, and a kind whose highest position is 4 reads 4.
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT COALESCE(MAX(position), -1) FROM products WHERE kind = ?", __converters.fromProductKind(kind)),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object countByKind(final ProductKind kind, final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query(
        "SELECT COUNT(*) FROM products WHERE kind = ?", __converters.fromProductKind(kind)),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    return DaoQueries.first(__db, DaoQueries.query("SELECT COUNT(*) FROM products"),
        c -> c.getInt(0), $completion);
  }

  @Override
  public Object minId(final Continuation<? super Long> $completion) {
    // MIN over an empty table yields NULL, which is why the value is read with
    // DaoQueries.nullableLong rather than getLong.
    return DaoQueries.first(__db, DaoQueries.query("SELECT MIN(id) FROM products"),
        DaoQueries::nullableLong, $completion);
  }

  @Override
  public Object replaceAll(final List<ProductEntity> products,
      final Continuation<? super Unit> $completion) {
    // The interface's default body runs inside Room's withTransaction. Every call it makes on this
    // DAO therefore commits together, or rolls back together if one throws.
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ProductDao.DefaultImpls.replaceAll(ProductDao_Impl.this, products, __cont), $completion);
  }

  @Override
  public Object updateAll(final List<ProductEntity> products,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> ProductDao.DefaultImpls.updateAll(ProductDao_Impl.this, products, __cont), $completion);
  }

  // Columns are found by name, so the column order of SELECT * does not matter. A missing column
  // makes getColumnIndexOrThrow throw IllegalArgumentException.
  private static ProductEntity entity(@NonNull final Cursor c) {
    // consumptionType is the one nullable int column, so its index is kept for both the isNull
    // check and the read.
    final int consumptionType = CursorUtil.getColumnIndexOrThrow(c, "consumptionType");
    // Argument order follows the ProductEntity constructor. containsAlcohol is stored as an
    // integer, and any nonzero value reads as true.
    return new ProductEntity(
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "name")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "priceCents")),
        __converters.toProductKind(c.getString(CursorUtil.getColumnIndexOrThrow(c, "kind"))),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "position")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "colorIndex")),
        c.isNull(consumptionType) ? null : c.getInt(consumptionType),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "category")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "containsAlcohol")) != 0);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Converters is used directly through the static field above, so no converter types are
    // reported here.
    return Collections.emptyList();
  }
}
