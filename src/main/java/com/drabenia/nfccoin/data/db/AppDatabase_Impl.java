/*
 * Builds and opens the SQLite schema behind AppDatabase and hands out one DAO of each kind.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the six tables and their indexes
 * on a new file, drops them on a destructive migration, and on open records the database and
 * starts invalidation tracking before any callback runs. The one TABLES array drives dropping,
 * clearing and the invalidation tracker, so a new table must be added there as well as to
 * createAllTables. Each DAO getter builds its implementation lazily under this object's lock, and
 * every DAO shares this database.
 */
package com.drabenia.nfccoin.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Tables and columns are named as the entities' Kotlin properties unless an @ColumnInfo says
 * otherwise; enums are stored by name (Converters).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The tracker uses these names to tell observing flows that a table changed, so a table left out
  // here would never refresh its Flow queries, and clearAllTables and dropAllTables would skip its
  // rows.
  private static final String[] TABLES = {"transactions", "incidents", "products", "shift_closures",
      "scanned_tickets", "pending_direct_sales"};

  // Volatile so that the unlocked null check in the getter sees an instance fully built by another
  // thread; the field is assigned only inside the synchronized block, at most once.
  private volatile TransactionDao _transactionDao;

  private volatile IncidentDao _incidentDao;

  private volatile ProductDao _productDao;

  private volatile ShiftClosureDao _shiftClosureDao;

  private volatile ScannedTicketDao _scannedTicketDao;

  private volatile PendingDirectSaleDao _pendingDirectSaleDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1, the same number as the @Database annotation; the
    // trailing string is the identity hash that RoomOpenHelper writes into a new file and compares
    // on each later open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Nullable Kotlin properties become columns without NOT NULL, such as syncError,
        // paymentMethod and operatorId. Enum columns such as type, syncStatus and paymentMethod
        // are TEXT holding the constant name, and Booleans such as degraded are INTEGER 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionId` TEXT NOT NULL, `uid` TEXT NOT NULL, `coinId` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `type` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `previousBalanceCents` INTEGER NOT NULL, `newBalanceCents` INTEGER NOT NULL, `counter` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `syncError` TEXT, `slotWritten` TEXT, `paymentMethod` TEXT, `cashCents` INTEGER NOT NULL, `cardCents` INTEGER NOT NULL, `courtesyCents` INTEGER NOT NULL, `courtesyReason` TEXT, `onlineCents` INTEGER NOT NULL, `voucherId` TEXT, `stockBatchId` INTEGER, `coinFeeCents` INTEGER NOT NULL, `saleLines` TEXT NOT NULL, `terminalId` TEXT NOT NULL, `operatorId` INTEGER, `operatorName` TEXT, `companyId` INTEGER NOT NULL, `signature` TEXT NOT NULL, `reissueOfUid` TEXT NOT NULL, `syncAttempts` INTEGER NOT NULL, `lastSyncAttempt` INTEGER NOT NULL, `degraded` INTEGER NOT NULL, `previousFlags` INTEGER, `newFlags` INTEGER, `consumptionsUsed` TEXT, `ticketCode` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `incidents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `incidentId` TEXT NOT NULL, `type` TEXT NOT NULL, `uid` TEXT NOT NULL, `detail` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `terminalId` TEXT NOT NULL, `companyId` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `degraded` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `syncError` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `priceCents` INTEGER NOT NULL, `kind` TEXT NOT NULL, `position` INTEGER NOT NULL, `colorIndex` INTEGER NOT NULL, `consumptionType` INTEGER, `category` TEXT, `containsAlcohol` INTEGER NOT NULL)");
        // An index on (kind, position) lets SQLite filter by kind and return rows already ordered
        // by position.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_kind_position` ON `products` (`kind`, `position`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `shift_closures` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `closureId` TEXT NOT NULL, `operatorId` INTEGER, `operatorName` TEXT, `role` TEXT, `openedAtMs` INTEGER NOT NULL, `closedAtMs` INTEGER NOT NULL, `topupCents` INTEGER NOT NULL, `topups` INTEGER NOT NULL, `chargeCents` INTEGER NOT NULL, `charges` INTEGER NOT NULL, `refundCents` INTEGER NOT NULL, `refunds` INTEGER NOT NULL, `topupCashCents` INTEGER NOT NULL, `topupCardCents` INTEGER NOT NULL, `refundCashCents` INTEGER NOT NULL, `refundCardCents` INTEGER NOT NULL, `topupCourtesyCents` INTEGER NOT NULL, `topupOnlineCents` INTEGER NOT NULL, `refundOnlineCents` INTEGER NOT NULL, `declaredCashCents` INTEGER NOT NULL, `openingCashCents` INTEGER NOT NULL, `cashDeskId` INTEGER, `kind` TEXT, `terminalId` TEXT NOT NULL, `companyId` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `signature` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `syncError` TEXT)");
        // This table alone uses snake_case names for client_scan_id, scanned_at, sync_status and
        // sync_error, which come from @ColumnInfo on the entity. Any SQL against this table must
        // use those names.
        db.execSQL("CREATE TABLE IF NOT EXISTS `scanned_tickets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_scan_id` TEXT NOT NULL, `code` TEXT NOT NULL, `qr` TEXT NOT NULL, `operatorId` INTEGER, `scanned_at` INTEGER NOT NULL, `grantedOffline` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `sync_status` TEXT NOT NULL, `sync_error` TEXT)");
        // The (sync_status, scanned_at) index suits a lookup by status ordered by scan time; code
        // has its own index for lookups by ticket code.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_scanned_tickets_sync_status_scanned_at` ON `scanned_tickets` (`sync_status`, `scanned_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_scanned_tickets_code` ON `scanned_tickets` (`code`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_direct_sales` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientSaleId` TEXT NOT NULL, `saleLines` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `cashCents` INTEGER NOT NULL, `cardCents` INTEGER NOT NULL, `operatorId` INTEGER, `operatorName` TEXT, `timestamp` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `syncError` TEXT)");
        // This unique index is what makes the INSERT OR IGNORE in PendingDirectSaleDao_Impl skip a
        // second sale stored under the same clientSaleId.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_direct_sales_clientSaleId` ON `pending_direct_sales` (`clientSaleId`)");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Dropping each table also drops its indexes, so the loop over TABLES is enough to clear
        // the schema.
        for (String _table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        // mCallbacks is read once into a local, so the null check and the loop both see the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks are told about the lost data only after every table is gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // RoomOpenHelper calls this after createAllTables on a new file, so callbacks already
            // find every table in place.
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker starts and before any callback runs, so an onOpen
        // callback already sees a usable database. Without the tracker, the observe and
        // observeFirst flows in the DAOs would never run their queries again after a write.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Version 1 is the only schema; there is no migration to check.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0a1d5e8f2b34e6f9a7c1b2d3e4f5a61");
    // The file opens under config.name, which AppDatabase.get sets to nfccoin.db, through the
    // factory chosen by the builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty and the tracker watches
    // only the six TABLES.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allows main-thread queries, because the deletes,
    // the checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Every DELETE commits together; if one fails, none of the tables lose rows.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the deletions into the main file.
      // VACUUM, which SQLite refuses inside a transaction, then shrinks the file; the
      // inTransaction check skips it while an outer transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Every getter follows the same double-checked pattern: the first call builds the DAO while
  // holding this database's lock, and later calls return it without locking. All six getters lock
  // on the same object.
  @Override
  public TransactionDao transactionDao() {
    if (_transactionDao == null) {
      synchronized (this) {
        if (_transactionDao == null) {
          _transactionDao = new TransactionDao_Impl(this);
        }
      }
    }
    return _transactionDao;
  }

  @Override
  public IncidentDao incidentDao() {
    if (_incidentDao == null) {
      synchronized (this) {
        if (_incidentDao == null) {
          _incidentDao = new IncidentDao_Impl(this);
        }
      }
    }
    return _incidentDao;
  }

  @Override
  public ProductDao productDao() {
    if (_productDao == null) {
      synchronized (this) {
        if (_productDao == null) {
          _productDao = new ProductDao_Impl(this);
        }
      }
    }
    return _productDao;
  }

  @Override
  public ShiftClosureDao shiftClosureDao() {
    if (_shiftClosureDao == null) {
      synchronized (this) {
        if (_shiftClosureDao == null) {
          _shiftClosureDao = new ShiftClosureDao_Impl(this);
        }
      }
    }
    return _shiftClosureDao;
  }

  @Override
  public ScannedTicketDao scannedTicketDao() {
    if (_scannedTicketDao == null) {
      synchronized (this) {
        if (_scannedTicketDao == null) {
          _scannedTicketDao = new ScannedTicketDao_Impl(this);
        }
      }
    }
    return _scannedTicketDao;
  }

  // The same pattern applies here, so every caller shares a single PendingDirectSaleDao_Impl.
  @Override
  public PendingDirectSaleDao pendingDirectSaleDao() {
    if (_pendingDirectSaleDao == null) {
      synchronized (this) {
        if (_pendingDirectSaleDao == null) {
          _pendingDirectSaleDao = new PendingDirectSaleDao_Impl(this);
        }
      }
    }
    return _pendingDirectSaleDao;
  }
}
