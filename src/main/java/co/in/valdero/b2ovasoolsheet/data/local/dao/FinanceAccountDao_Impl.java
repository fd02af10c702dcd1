/*
 * Stores and reads FinanceAccountEntity rows in the finance_accounts table of a Room database,
 * implementing FinanceAccountDao with hand-bound SQLite statements. The constructor prepares four
 * reusable write statements: an insert-or-replace, a delete and an update that both match on the
 * pair partyId and accountNumber, and a bulk delete by party. Every write method runs inside its
 * own database transaction that commits only if the statement finishes without throwing. Every
 * read method binds its arguments to a pooled RoomSQLiteQuery, walks the resulting Cursor into
 * entities or a single number, and closes the cursor and releases the query in a finally block.
 * Each overridden method first asserts that the database is not inside a suspending transaction.
 */
package co.in.valdero.b2ovasoolsheet.data.local.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.in.valdero.b2ovasoolsheet.data.local.entity.FinanceAccountEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FinanceAccountDao_Impl implements FinanceAccountDao {
  // Database that compiles every statement below and owns the transactions the write methods open
  // and close.
  private final RoomDatabase __db;

  // Shared by insertAccount and insertAccounts, so single and batch inserts follow the same
  // replace-on-conflict rule.
  private final EntityInsertionAdapter<FinanceAccountEntity> __insertionAdapterOfFinanceAccountEntity;

  // Matches rows only by partyId and accountNumber, so every other field of the entity passed to
  // deleteAccount is ignored.
  private final EntityDeletionOrUpdateAdapter<FinanceAccountEntity> __deletionAdapterOfFinanceAccountEntity;

  // Overwrites all eleven columns of the row matched by partyId and accountNumber.
  private final EntityDeletionOrUpdateAdapter<FinanceAccountEntity> __updateAdapterOfFinanceAccountEntity;

  // Pooled statement for deleteAccountsForParty; each call acquires it, binds one argument and
  // releases it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAccountsForParty;

  // Only builds the adapters and the shared statement; no SQL runs until a DAO method uses them.
  public FinanceAccountDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFinanceAccountEntity = new EntityInsertionAdapter<FinanceAccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven placeholders are filled by position in bind below, so the column list and the
        // bind indexes 1 to 11 must stay in the same order. OR REPLACE makes a row whose key
        // clashes with an existing row replace that row instead of failing.
        return "INSERT OR REPLACE INTO `finance_accounts` (`accountNumber`,`partyId`,`principalAmount`,`docCharge`,`dailyInstallment`,`totalDays`,`completedDays`,`totalCollected`,`balanceDue`,`startDate`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FinanceAccountEntity entity) {
        // bindString does not accept null, so each nullable String column gets an explicit
        // bindNull instead.
        if (entity.getAccountNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountNumber());
        }
        if (entity.getPartyId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPartyId());
        }
        // Numeric fields are primitives, so they are bound directly without a null check; the int
        // day counts go through bindLong.
        statement.bindDouble(3, entity.getPrincipalAmount());
        statement.bindDouble(4, entity.getDocCharge());
        statement.bindDouble(5, entity.getDailyInstallment());
        statement.bindLong(6, entity.getTotalDays());
        statement.bindLong(7, entity.getCompletedDays());
        statement.bindDouble(8, entity.getTotalCollected());
        statement.bindDouble(9, entity.getBalanceDue());
        if (entity.getStartDate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStartDate());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStatus());
        }
      }
    };
    this.__deletionAdapterOfFinanceAccountEntity = new EntityDeletionOrUpdateAdapter<FinanceAccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Parameter 1 is partyId and parameter 2 is accountNumber, matching the bind order below.
        return "DELETE FROM `finance_accounts` WHERE `partyId` = ? AND `accountNumber` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FinanceAccountEntity entity) {
        if (entity.getPartyId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPartyId());
        }
        if (entity.getAccountNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAccountNumber());
        }
      }
    };
    this.__updateAdapterOfFinanceAccountEntity = new EntityDeletionOrUpdateAdapter<FinanceAccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation throw out of handle; updateAccount then skips
        // setTransactionSuccessful, so the transaction is rolled back.
        return "UPDATE OR ABORT `finance_accounts` SET `accountNumber` = ?,`partyId` = ?,`principalAmount` = ?,`docCharge` = ?,`dailyInstallment` = ?,`totalDays` = ?,`completedDays` = ?,`totalCollected` = ?,`balanceDue` = ?,`startDate` = ?,`status` = ? WHERE `partyId` = ? AND `accountNumber` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FinanceAccountEntity entity) {
        // Indexes 1 to 11 supply the new column values, in the same order as the insertion
        // adapter.
        if (entity.getAccountNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAccountNumber());
        }
        if (entity.getPartyId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPartyId());
        }
        statement.bindDouble(3, entity.getPrincipalAmount());
        statement.bindDouble(4, entity.getDocCharge());
        statement.bindDouble(5, entity.getDailyInstallment());
        statement.bindLong(6, entity.getTotalDays());
        statement.bindLong(7, entity.getCompletedDays());
        statement.bindDouble(8, entity.getTotalCollected());
        statement.bindDouble(9, entity.getBalanceDue());
        if (entity.getStartDate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStartDate());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStatus());
        }
        // Indexes 12 and 13 fill the WHERE clause from the same entity as the new values, so the
        // row is found by the entity's current partyId and accountNumber. If either key field was
        // changed in the entity, the update targets a row with the new key, not the row it was
        // read from.
        if (entity.getPartyId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getPartyId());
        }
        if (entity.getAccountNumber() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAccountNumber());
        }
      }
    };
    this.__preparedStmtOfDeleteAccountsForParty = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every account row of one party in a single statement.
        final String _query = "DELETE FROM finance_accounts WHERE partyId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAccount(final FinanceAccountEntity account) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the transaction back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFinanceAccountEntity.insert(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAccounts(final List<FinanceAccountEntity> accounts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so a failure on any element rolls back the elements
      // already inserted. An empty list inserts nothing and the transaction still commits.
      __insertionAdapterOfFinanceAccountEntity.insert(accounts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAccount(final FinanceAccountEntity account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of deleted rows that handle returns is discarded, so deleting an entity that
      // matches no row is silent.
      __deletionAdapterOfFinanceAccountEntity.handle(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAccount(final FinanceAccountEntity account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, the affected-row count is dropped; an entity whose key matches no row
      // leaves the table unchanged without any signal to the caller.
      __updateAdapterOfFinanceAccountEntity.handle(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAccountsForParty(final String partyId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins, and the outer finally releases it
    // back to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAccountsForParty.acquire();
    int _argIndex = 1;
    // A null partyId binds SQL NULL, and partyId = NULL is never true in SQL, so that call deletes
    // nothing.
    if (partyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partyId);
    }
    try {
      __db.beginTransaction();
      try {
        // The returned count of deleted rows is ignored.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAccountsForParty.release(_stmt);
    }
  }

  @Override
  public List<FinanceAccountEntity> getAccountsForParty(final String partyId) {
    // Selects all columns; the column indexes are then resolved by name, so the column order in
    // the table does not matter.
    final String _sql = "SELECT * FROM finance_accounts WHERE partyId = ?";
    // The second argument is the number of bind parameters in the SQL, here the single partyId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (partyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, partyId);
    }
    __db.assertNotSuspendingTransaction();
    // Opens the cursor; the try that follows guarantees it is closed and the query released
    // whatever happens while reading.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once before the loop; getColumnIndexOrThrow throws if the table
      // lacks a named column, instead of reading a wrong column.
      final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
      final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
      final int _cursorIndexOfPrincipalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "principalAmount");
      final int _cursorIndexOfDocCharge = CursorUtil.getColumnIndexOrThrow(_cursor, "docCharge");
      final int _cursorIndexOfDailyInstallment = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyInstallment");
      final int _cursorIndexOfTotalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDays");
      final int _cursorIndexOfCompletedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "completedDays");
      final int _cursorIndexOfTotalCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCollected");
      final int _cursorIndexOfBalanceDue = CursorUtil.getColumnIndexOrThrow(_cursor, "balanceDue");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Sized from the row count; a party with no accounts yields an empty list, never null.
      final List<FinanceAccountEntity> _result = new ArrayList<FinanceAccountEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FinanceAccountEntity _item;
        final String _tmpAccountNumber;
        // The isNull checks carry SQL NULL through to the entity as Java null for the four String
        // columns.
        if (_cursor.isNull(_cursorIndexOfAccountNumber)) {
          _tmpAccountNumber = null;
        } else {
          _tmpAccountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
        }
        final String _tmpPartyId;
        if (_cursor.isNull(_cursorIndexOfPartyId)) {
          _tmpPartyId = null;
        } else {
          _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
        }
        final double _tmpPrincipalAmount;
        // The numeric columns are read without a null check and passed to the entity as
        // primitives.
        _tmpPrincipalAmount = _cursor.getDouble(_cursorIndexOfPrincipalAmount);
        final double _tmpDocCharge;
        _tmpDocCharge = _cursor.getDouble(_cursorIndexOfDocCharge);
        final double _tmpDailyInstallment;
        _tmpDailyInstallment = _cursor.getDouble(_cursorIndexOfDailyInstallment);
        final int _tmpTotalDays;
        _tmpTotalDays = _cursor.getInt(_cursorIndexOfTotalDays);
        final int _tmpCompletedDays;
        _tmpCompletedDays = _cursor.getInt(_cursorIndexOfCompletedDays);
        final double _tmpTotalCollected;
        _tmpTotalCollected = _cursor.getDouble(_cursorIndexOfTotalCollected);
        final double _tmpBalanceDue;
        _tmpBalanceDue = _cursor.getDouble(_cursorIndexOfBalanceDue);
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        // The arguments follow the entity constructor's parameter order, the same order used by
        // the insert and update binds.
        _item = new FinanceAccountEntity(_tmpAccountNumber,_tmpPartyId,_tmpPrincipalAmount,_tmpDocCharge,_tmpDailyInstallment,_tmpTotalDays,_tmpCompletedDays,_tmpTotalCollected,_tmpBalanceDue,_tmpStartDate,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both run in finally, so an exception
      // while mapping rows does not leak either.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FinanceAccountEntity> getAllAccounts() {
    // No WHERE or ORDER BY, so every row is returned in whatever order SQLite yields.
    final String _sql = "SELECT * FROM finance_accounts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
      final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
      final int _cursorIndexOfPrincipalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "principalAmount");
      final int _cursorIndexOfDocCharge = CursorUtil.getColumnIndexOrThrow(_cursor, "docCharge");
      final int _cursorIndexOfDailyInstallment = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyInstallment");
      final int _cursorIndexOfTotalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDays");
      final int _cursorIndexOfCompletedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "completedDays");
      final int _cursorIndexOfTotalCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCollected");
      final int _cursorIndexOfBalanceDue = CursorUtil.getColumnIndexOrThrow(_cursor, "balanceDue");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // An empty table gives an empty list rather than null.
      final List<FinanceAccountEntity> _result = new ArrayList<FinanceAccountEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FinanceAccountEntity _item;
        final String _tmpAccountNumber;
        if (_cursor.isNull(_cursorIndexOfAccountNumber)) {
          _tmpAccountNumber = null;
        } else {
          _tmpAccountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
        }
        final String _tmpPartyId;
        if (_cursor.isNull(_cursorIndexOfPartyId)) {
          _tmpPartyId = null;
        } else {
          _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
        }
        final double _tmpPrincipalAmount;
        _tmpPrincipalAmount = _cursor.getDouble(_cursorIndexOfPrincipalAmount);
        final double _tmpDocCharge;
        _tmpDocCharge = _cursor.getDouble(_cursorIndexOfDocCharge);
        final double _tmpDailyInstallment;
        _tmpDailyInstallment = _cursor.getDouble(_cursorIndexOfDailyInstallment);
        final int _tmpTotalDays;
        _tmpTotalDays = _cursor.getInt(_cursorIndexOfTotalDays);
        final int _tmpCompletedDays;
        _tmpCompletedDays = _cursor.getInt(_cursorIndexOfCompletedDays);
        final double _tmpTotalCollected;
        _tmpTotalCollected = _cursor.getDouble(_cursorIndexOfTotalCollected);
        final double _tmpBalanceDue;
        _tmpBalanceDue = _cursor.getDouble(_cursorIndexOfBalanceDue);
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        // Same mapping as getAccountsForParty; a change to the columns must be made in each read
        // method.
        _item = new FinanceAccountEntity(_tmpAccountNumber,_tmpPartyId,_tmpPrincipalAmount,_tmpDocCharge,_tmpDailyInstallment,_tmpTotalDays,_tmpCompletedDays,_tmpTotalCollected,_tmpBalanceDue,_tmpStartDate,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FinanceAccountEntity getAccountByPartyAndNumber(final String partyId,
      final String accountNumber) {
    // LIMIT 1 stops after the first row matching both keys; the method returns that row or null.
    final String _sql = "SELECT * FROM finance_accounts WHERE partyId = ? AND accountNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (partyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, partyId);
    }
    // The index is reset explicitly so that accountNumber goes to the second placeholder.
    _argIndex = 2;
    if (accountNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
      final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
      final int _cursorIndexOfPrincipalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "principalAmount");
      final int _cursorIndexOfDocCharge = CursorUtil.getColumnIndexOrThrow(_cursor, "docCharge");
      final int _cursorIndexOfDailyInstallment = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyInstallment");
      final int _cursorIndexOfTotalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDays");
      final int _cursorIndexOfCompletedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "completedDays");
      final int _cursorIndexOfTotalCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCollected");
      final int _cursorIndexOfBalanceDue = CursorUtil.getColumnIndexOrThrow(_cursor, "balanceDue");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final FinanceAccountEntity _result;
      // moveToFirst returns false when nothing matched, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final String _tmpAccountNumber;
        if (_cursor.isNull(_cursorIndexOfAccountNumber)) {
          _tmpAccountNumber = null;
        } else {
          _tmpAccountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
        }
        final String _tmpPartyId;
        if (_cursor.isNull(_cursorIndexOfPartyId)) {
          _tmpPartyId = null;
        } else {
          _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
        }
        final double _tmpPrincipalAmount;
        _tmpPrincipalAmount = _cursor.getDouble(_cursorIndexOfPrincipalAmount);
        final double _tmpDocCharge;
        _tmpDocCharge = _cursor.getDouble(_cursorIndexOfDocCharge);
        final double _tmpDailyInstallment;
        _tmpDailyInstallment = _cursor.getDouble(_cursorIndexOfDailyInstallment);
        final int _tmpTotalDays;
        _tmpTotalDays = _cursor.getInt(_cursorIndexOfTotalDays);
        final int _tmpCompletedDays;
        _tmpCompletedDays = _cursor.getInt(_cursorIndexOfCompletedDays);
        final double _tmpTotalCollected;
        _tmpTotalCollected = _cursor.getDouble(_cursorIndexOfTotalCollected);
        final double _tmpBalanceDue;
        _tmpBalanceDue = _cursor.getDouble(_cursorIndexOfBalanceDue);
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        _result = new FinanceAccountEntity(_tmpAccountNumber,_tmpPartyId,_tmpPrincipalAmount,_tmpDocCharge,_tmpDailyInstallment,_tmpTotalDays,_tmpCompletedDays,_tmpTotalCollected,_tmpBalanceDue,_tmpStartDate,_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FinanceAccountEntity getAccountByNumber(final String accountNumber) {
    // Matches on accountNumber alone, so if several parties hold the same number the query, having
    // no ORDER BY, does not fix which row is returned.
    final String _sql = "SELECT * FROM finance_accounts WHERE accountNumber = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null accountNumber binds SQL NULL, which equality never matches, so the method returns
    // null.
    if (accountNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accountNumber");
      final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
      final int _cursorIndexOfPrincipalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "principalAmount");
      final int _cursorIndexOfDocCharge = CursorUtil.getColumnIndexOrThrow(_cursor, "docCharge");
      final int _cursorIndexOfDailyInstallment = CursorUtil.getColumnIndexOrThrow(_cursor, "dailyInstallment");
      final int _cursorIndexOfTotalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDays");
      final int _cursorIndexOfCompletedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "completedDays");
      final int _cursorIndexOfTotalCollected = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCollected");
      final int _cursorIndexOfBalanceDue = CursorUtil.getColumnIndexOrThrow(_cursor, "balanceDue");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final FinanceAccountEntity _result;
      // Returns the first row or null, exactly as getAccountByPartyAndNumber does.
      if (_cursor.moveToFirst()) {
        final String _tmpAccountNumber;
        if (_cursor.isNull(_cursorIndexOfAccountNumber)) {
          _tmpAccountNumber = null;
        } else {
          _tmpAccountNumber = _cursor.getString(_cursorIndexOfAccountNumber);
        }
        final String _tmpPartyId;
        if (_cursor.isNull(_cursorIndexOfPartyId)) {
          _tmpPartyId = null;
        } else {
          _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
        }
        final double _tmpPrincipalAmount;
        _tmpPrincipalAmount = _cursor.getDouble(_cursorIndexOfPrincipalAmount);
        final double _tmpDocCharge;
        _tmpDocCharge = _cursor.getDouble(_cursorIndexOfDocCharge);
        final double _tmpDailyInstallment;
        _tmpDailyInstallment = _cursor.getDouble(_cursorIndexOfDailyInstallment);
        final int _tmpTotalDays;
        _tmpTotalDays = _cursor.getInt(_cursorIndexOfTotalDays);
        final int _tmpCompletedDays;
        _tmpCompletedDays = _cursor.getInt(_cursorIndexOfCompletedDays);
        final double _tmpTotalCollected;
        _tmpTotalCollected = _cursor.getDouble(_cursorIndexOfTotalCollected);
        final double _tmpBalanceDue;
        _tmpBalanceDue = _cursor.getDouble(_cursorIndexOfBalanceDue);
        final String _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        _result = new FinanceAccountEntity(_tmpAccountNumber,_tmpPartyId,_tmpPrincipalAmount,_tmpDocCharge,_tmpDailyInstallment,_tmpTotalDays,_tmpCompletedDays,_tmpTotalCollected,_tmpBalanceDue,_tmpStartDate,_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getActiveAccountsCount() {
    // Counts rows whose status equals the quoted literal or whose balanceDue is positive; a row
    // meeting both conditions is counted once. Example: rows with the literal status and balance
    // 0, another status and balance 50, and another status and balance 0 give a count of 2.
    final String _sql = "SELECT COUNT(*) FROM finance_accounts WHERE status = 'செயலில்' OR balanceDue > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // COUNT(*) returns one row even when nothing matches, so an empty table yields 0 from
        // column 0 here.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public double getTotalOutstandingBalance() {
    // Uses the same filter as getActiveAccountsCount. SUM returns NULL when no row matches, and
    // COALESCE turns that into 0. Example: matching balances of 100 and 50 give 150.0; a row with
    // the literal status and a balance of -20 is also summed, so balances -20 and 50 give 30.0.
    final String _sql = "SELECT COALESCE(SUM(balanceDue), 0) FROM finance_accounts WHERE status = 'செயலில்' OR balanceDue > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final double _result;
      if (_cursor.moveToFirst()) {
        // The aggregate always yields one row, so the else branch returning 0 applies only if the
        // cursor is empty.
        _result = _cursor.getDouble(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
