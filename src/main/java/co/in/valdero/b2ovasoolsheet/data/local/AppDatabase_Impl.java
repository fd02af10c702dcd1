/*
 * Backs the app's Room database with three tables: parties, finance_accounts and
 * collection_records. createOpenHelper hands Room a helper whose delegate creates the tables on a
 * new file, drops them when the file must be rebuilt, checks their shape, and passes each event on
 * to any registered callbacks. createInvalidationTracker names the same three tables so observers
 * hear of writes to them. clearAllTables empties all three in one transaction, and each DAO
 * accessor builds its DAO once, on first call, bound to this database.
 */
package co.in.valdero.b2ovasoolsheet.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import co.in.valdero.b2ovasoolsheet.data.local.dao.CollectionRecordDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.CollectionRecordDao_Impl;
import co.in.valdero.b2ovasoolsheet.data.local.dao.FinanceAccountDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.FinanceAccountDao_Impl;
import co.in.valdero.b2ovasoolsheet.data.local.dao.PartyDao;
import co.in.valdero.b2ovasoolsheet.data.local.dao.PartyDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room calls createOpenHelper and createInvalidationTracker while it sets this object up, so both
 * are in place before a DAO accessor is first called.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Null until partyDao() is first called; from then on every call returns this one instance.
  private volatile PartyDao _partyDao;

  // Stays null until financeAccountDao() first runs, then holds the single instance it returns.
  private volatile FinanceAccountDao _financeAccountDao;

  // Stays null until collectionRecordDao() first runs, then holds the single instance it returns.
  private volatile CollectionRecordDao _collectionRecordDao;

  // The result wraps the delegate below in a RoomOpenHelper together with two hash strings, then
  // asks the configured factory for the SQLite helper under configuration.name. Nothing is opened
  // here: the file is opened, created or upgraded the first time a readable or writable database
  // is requested.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Version 5 with the schema below. A file at another version, with no migration given, is
    // dropped and created again (fallbackToDestructiveMigration in AppDatabase.getInstance).
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      // IF NOT EXISTS keeps a repeat run from failing on tables that are already there. No foreign
      // keys are declared, so rows in one table never delete or block rows in another.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is the only NOT NULL text column and the sole primary key; every other party field
        // may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `parties` (`id` TEXT NOT NULL, `name` TEXT, `phone` TEXT, `area` TEXT, `address` TEXT, `landmark` TEXT, `guarantorName` TEXT, `guarantorPhone` TEXT, `status` TEXT, PRIMARY KEY(`id`))");
        // The key is the pair (partyId, accountNumber), so one account number can appear under two
        // parties, while the same pair stored twice is a conflict. Money columns are REAL and day
        // counts INTEGER, all NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `finance_accounts` (`accountNumber` TEXT NOT NULL, `partyId` TEXT NOT NULL, `principalAmount` REAL NOT NULL, `docCharge` REAL NOT NULL, `dailyInstallment` REAL NOT NULL, `totalDays` INTEGER NOT NULL, `completedDays` INTEGER NOT NULL, `totalCollected` REAL NOT NULL, `balanceDue` REAL NOT NULL, `startDate` TEXT, `status` TEXT, PRIMARY KEY(`partyId`, `accountNumber`))");
        // synced is an INTEGER NOT NULL flag written as 0 or 1. partyId here is plain text with no
        // link to parties, and partyName and area are copies kept in each receipt.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `collection_records` (`receiptNo` TEXT NOT NULL, `partyId` TEXT, `partyName` TEXT, `area` TEXT, `amount` REAL NOT NULL, `time` TEXT, `date` TEXT, `allocationSummary` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`receiptNo`))");
        // The identity hash stands for this schema. On every open RoomOpenHelper compares it with
        // the one stored here and refuses a file written with another schema at the same version.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row in room_master_table even when the tables are
        // created again over an older file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e7066a37c90a10c9c3e679a586cbb515')");
      }

      // Used when the file is rebuilt instead of migrated: all three tables are dropped, then each
      // registered callback receives onDestructiveMigration so it learns the stored data is gone.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `parties`");
        _db.execSQL("DROP TABLE IF EXISTS `finance_accounts`");
        _db.execSQL("DROP TABLE IF EXISTS `collection_records`");
        // mCallbacks may be null, so each callback loop checks it before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a newly made file; registered callbacks get onCreate with
      // the tables in place and no rows yet.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is set and the invalidation tracker started before the callbacks run, so a
      // callback that reads or writes here already works on an assigned, tracked database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before migration steps and removes any of Room's FTS content-sync triggers, so they
      // do not fire while tables are being changed.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to do after a migration: none of the three tables needs follow-up work.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Called by RoomOpenHelper to check the tables. Each expected TableInfo is compared with
      // TableInfo.read of the live table, in the order parties, finance_accounts,
      // collection_records, and the first mismatch ends the check. A missing table reads back with
      // no columns and so also fails.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table read back from the file must match the entity's columns: name, type, NOT NULL
        // and primary key position.
        final HashMap<String, TableInfo.Column> _columnsParties = new HashMap<String, TableInfo.Column>(9);
        // Primary key position 1 with no other key column means id alone is the key; position 0
        // marks a column outside the key.
        _columnsParties.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("area", new TableInfo.Column("area", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("landmark", new TableInfo.Column("landmark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("guarantorName", new TableInfo.Column("guarantorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("guarantorPhone", new TableInfo.Column("guarantorPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParties.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets, not null: a live table carrying an extra foreign key or index no longer
        // equals the expected one and fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysParties = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParties = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoParties = new TableInfo("parties", _columnsParties, _foreignKeysParties, _indicesParties);
        final TableInfo _existingParties = TableInfo.read(_db, "parties");
        // On mismatch the result carries false and a message naming the table and entity, with the
        // expected and found layouts printed one after the other; Room raises it as an error
        // instead of using the file.
        if (! _infoParties.equals(_existingParties)) {
          return new RoomOpenHelper.ValidationResult(false, "parties(co.in.valdero.b2ovasoolsheet.data.local.entity.PartyEntity).\n"
                  + " Expected:\n" + _infoParties + "\n"
                  + " Found:\n" + _existingParties);
        }
        final HashMap<String, TableInfo.Column> _columnsFinanceAccounts = new HashMap<String, TableInfo.Column>(11);
        // Position 2 here and 1 for partyId match PRIMARY KEY(`partyId`, `accountNumber`);
        // swapping them would make the check fail against a file made by createAllTables.
        _columnsFinanceAccounts.put("accountNumber", new TableInfo.Column("accountNumber", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("partyId", new TableInfo.Column("partyId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("principalAmount", new TableInfo.Column("principalAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("docCharge", new TableInfo.Column("docCharge", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("dailyInstallment", new TableInfo.Column("dailyInstallment", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("totalDays", new TableInfo.Column("totalDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("completedDays", new TableInfo.Column("completedDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("totalCollected", new TableInfo.Column("totalCollected", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("balanceDue", new TableInfo.Column("balanceDue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFinanceAccounts.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFinanceAccounts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFinanceAccounts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFinanceAccounts = new TableInfo("finance_accounts", _columnsFinanceAccounts, _foreignKeysFinanceAccounts, _indicesFinanceAccounts);
        final TableInfo _existingFinanceAccounts = TableInfo.read(_db, "finance_accounts");
        if (! _infoFinanceAccounts.equals(_existingFinanceAccounts)) {
          return new RoomOpenHelper.ValidationResult(false, "finance_accounts(co.in.valdero.b2ovasoolsheet.data.local.entity.FinanceAccountEntity).\n"
                  + " Expected:\n" + _infoFinanceAccounts + "\n"
                  + " Found:\n" + _existingFinanceAccounts);
        }
        final HashMap<String, TableInfo.Column> _columnsCollectionRecords = new HashMap<String, TableInfo.Column>(9);
        _columnsCollectionRecords.put("receiptNo", new TableInfo.Column("receiptNo", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("partyId", new TableInfo.Column("partyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("partyName", new TableInfo.Column("partyName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("area", new TableInfo.Column("area", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionRecords.put("allocationSummary", new TableInfo.Column("allocationSummary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // synced is expected as INTEGER NOT NULL; a file holding it with another type or allowing
        // NULL fails here.
        _columnsCollectionRecords.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionRecords = new TableInfo("collection_records", _columnsCollectionRecords, _foreignKeysCollectionRecords, _indicesCollectionRecords);
        final TableInfo _existingCollectionRecords = TableInfo.read(_db, "collection_records");
        if (! _infoCollectionRecords.equals(_existingCollectionRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_records(co.in.valdero.b2ovasoolsheet.data.local.entity.CollectionRecordEntity).\n"
                  + " Expected:\n" + _infoCollectionRecords + "\n"
                  + " Found:\n" + _existingCollectionRecords);
        }
        // All three tables matched; a passing result carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e7066a37c90a10c9c3e679a586cbb515", "c230ec4fca4719d22bcbc7d3b7d40911");
    // Only the context, the file name and the callback are set; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No FTS shadow tables and no views, so both maps are empty; writes to any of the three listed
  // tables are reported to observers of that table.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "parties","finance_accounts","collection_records");
  }

  // Deletes every row of the three tables and keeps the tables themselves. The call throws on the
  // main thread, and the three deletes commit or roll back together.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `parties`");
      _db.execSQL("DELETE FROM `finance_accounts`");
      _db.execSQL("DELETE FROM `collection_records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages into the main file,
      // and the cursor is closed at once since only the side effect counts. VACUUM then shrinks
      // the file, but only outside a transaction, since SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Each DAO interface is mapped to the converters its implementation needs; PartyDao_Impl and
  // CollectionRecordDao_Impl both return an empty list.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PartyDao.class, PartyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FinanceAccountDao.class, FinanceAccountDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollectionRecordDao.class, CollectionRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PartyDao partyDao() {
    // Created once on first use. The volatile field and the lock keep two threads from making two.
    if (_partyDao != null) {
      return _partyDao;
    } else {
      // This one lock on the database object guards all three accessors, so a first call to one
      // waits while another is creating its DAO.
      synchronized(this) {
        // Checked again inside the lock: another thread may have created the DAO between the outer
        // check and taking the lock.
        if(_partyDao == null) {
          _partyDao = new PartyDao_Impl(this);
        }
        return _partyDao;
      }
    }
  }

  // Lazy single instance, built the same way as partyDao().
  @Override
  public FinanceAccountDao financeAccountDao() {
    if (_financeAccountDao != null) {
      return _financeAccountDao;
    } else {
      synchronized(this) {
        if(_financeAccountDao == null) {
          _financeAccountDao = new FinanceAccountDao_Impl(this);
        }
        return _financeAccountDao;
      }
    }
  }

  // Lazy single instance as above, sharing the same lock.
  @Override
  public CollectionRecordDao collectionRecordDao() {
    if (_collectionRecordDao != null) {
      return _collectionRecordDao;
    } else {
      synchronized(this) {
        if(_collectionRecordDao == null) {
          _collectionRecordDao = new CollectionRecordDao_Impl(this);
        }
        return _collectionRecordDao;
      }
    }
  }
}
