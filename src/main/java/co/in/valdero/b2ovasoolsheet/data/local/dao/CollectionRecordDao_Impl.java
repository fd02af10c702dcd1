/*
 * Runs the receipt queries of CollectionRecordDao against the Room database given to the
 * constructor. The constructor builds one insert adapter and five reusable statements. Each write
 * method acquires its statement, binds the parameters, runs it in its own transaction and releases
 * it in a finally block. Read methods take a pooled RoomSQLiteQuery, turn the cursor into entities
 * or a single number, and close the cursor and release the query on every path. Null strings are
 * bound as SQL NULL throughout.
 */
package co.in.valdero.b2ovasoolsheet.data.local.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.in.valdero.b2ovasoolsheet.data.local.entity.CollectionRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionRecordDao_Impl implements CollectionRecordDao {
  // Every statement, query and transaction of this DAO runs on this database.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE for one entity or a list.
  private final EntityInsertionAdapter<CollectionRecordEntity> __insertionAdapterOfCollectionRecordEntity;

  // Each shared statement is compiled on first acquire and reused; if acquire() is not paired with
  // release(), later calls get a new statement each time instead of the cached one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByReceiptNo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRecordsForParty;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePartyInfoInRecords;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllSynced;

  private final SharedSQLiteStatement __preparedStmtOfCleanLegacyTimeStrings;

  public CollectionRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollectionRecordEntity = new EntityInsertionAdapter<CollectionRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A receipt number already stored is replaced in full, so restoring a backup over
        // existing records rewrites them instead of failing.
        return "INSERT OR REPLACE INTO `collection_records` (`receiptNo`,`partyId`,`partyName`,`area`,`amount`,`time`,`date`,`allocationSummary`,`synced`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Binds the nine columns in the order of the INSERT list. A null receipt number breaks
      // receiptNo NOT NULL, and the insert fails with a constraint error instead of storing a row.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CollectionRecordEntity entity) {
        if (entity.getReceiptNo() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getReceiptNo());
        }
        if (entity.getPartyId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPartyId());
        }
        if (entity.getPartyName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPartyName());
        }
        if (entity.getArea() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArea());
        }
        // amount is a primitive double, so it is bound directly with no null branch.
        statement.bindDouble(5, entity.getAmount());
        if (entity.getTime() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTime());
        }
        if (entity.getDate() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDate());
        }
        if (entity.getAllocationSummary() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAllocationSummary());
        }
        // The boolean is stored as INTEGER 1 or 0.
        final int _tmp;
        _tmp = entity.isSynced() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.__preparedStmtOfDeleteByReceiptNo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM collection_records WHERE receiptNo = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRecordsForParty = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM collection_records WHERE partyId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePartyInfoInRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE collection_records SET partyName = ?, area = ? WHERE partyId = ?";
        return _query;
      }
    };
    // Only rows still at 0 are written, so already synced rows are not rewritten and a second call
    // right after finds nothing to change.
    this.__preparedStmtOfMarkAllSynced = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE collection_records SET synced = 1 WHERE synced = 0";
        return _query;
      }
    };
    this.__preparedStmtOfCleanLegacyTimeStrings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Older builds stored the display text ("இன்று 10:30 AM", "நேற்று 10:30 AM") as the time.
        // Both words are dropped the same way the history and today screens drop them when they
        // show a time, leaving the plain clock time. Rows without either prefix are not touched.
        final String _query = "UPDATE collection_records SET time = TRIM(REPLACE(REPLACE(time, 'இன்று ', ''), 'நேற்று ', '')) WHERE time LIKE 'இன்று %' OR time LIKE 'நேற்று %'";
        return _query;
      }
    };
  }

  // The adapter's insert runs inside a transaction: if it throws, endTransaction rolls back and
  // the exception reaches the caller.
  @Override
  public void insertRecord(final CollectionRecordEntity record) {
    // Throws when reached from inside a suspending Room transaction; every method of this class
    // starts with this check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollectionRecordEntity.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // An empty list still opens and commits a transaction, with no rows written.
  @Override
  public void insertRecords(final List<CollectionRecordEntity> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list. A repeated receipt number keeps the last copy.
      __insertionAdapterOfCollectionRecordEntity.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes at most one row, since receiptNo is the primary key. A receipt that is not stored
  // deletes nothing and reports nothing; a null argument binds NULL, and receiptNo = NULL matches
  // no row.
  @Override
  public void deleteByReceiptNo(final String receiptNo) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByReceiptNo.acquire();
    int _argIndex = 1;
    if (receiptNo == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, receiptNo);
    }
    // The release sits in the outer finally, so the statement goes back for reuse even when the
    // delete or the transaction throws.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByReceiptNo.release(_stmt);
    }
  }

  // Removes every receipt of one party in a single statement. A null partyId matches nothing, so
  // receipts stored with a NULL partyId are never removed by this call.
  @Override
  public void deleteRecordsForParty(final String partyId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecordsForParty.acquire();
    int _argIndex = 1;
    if (partyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partyId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteRecordsForParty.release(_stmt);
    }
  }

  @Override
  public List<CollectionRecordEntity> getAllRecords() {
    // Newest first, the order the in-memory history keeps. date is dd/MM/yyyy text, which does not
    // sort as written, so it is ordered by year, month and day taken out of it. time is 12-hour
    // "hh:mm a" text, which does not sort either, so within a day the receipt number decides:
    // receipts are numbered REC-1001 upwards in the order they are issued. rowid (the order rows
    // were written) only breaks ties that both leave, because a restore writes the newest record
    // first and several writes of one collection may run on different executor threads.
    final String _sql = "SELECT * FROM collection_records ORDER BY SUBSTR(date, 7, 4) DESC, SUBSTR(date, 4, 2) DESC, SUBSTR(date, 1, 2) DESC, CAST(SUBSTR(receiptNo, 5) AS INTEGER) DESC, rowid DESC";
    // Worked ordering: for a date in dd/MM/yyyy, SUBSTR(date, 7, 4) takes characters 7 to 10 (the
    // year), SUBSTR(date, 4, 2) the month and SUBSTR(date, 1, 2) the day. On the same day,
    // REC-10000 and REC-1001 give 10000 and 1001 after SUBSTR(receiptNo, 5), so REC-10000 comes
    // first, where as text "10000" would sort below "1001". A suffix with no leading digits casts
    // to 0 and sorts last within its day.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly (false) and the query cannot be cancelled (null signal).
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
      final int _cursorIndexOfPartyId = CursorUtil.getColumnIndexOrThrow(_cursor, "partyId");
      final int _cursorIndexOfPartyName = CursorUtil.getColumnIndexOrThrow(_cursor, "partyName");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfAllocationSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "allocationSummary");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      // Sized from the cursor's row count; an empty table gives an empty list, never null.
      final List<CollectionRecordEntity> _result = new ArrayList<CollectionRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CollectionRecordEntity _item;
        final String _tmpReceiptNo;
        if (_cursor.isNull(_cursorIndexOfReceiptNo)) {
          _tmpReceiptNo = null;
        } else {
          _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
        }
        final String _tmpPartyId;
        if (_cursor.isNull(_cursorIndexOfPartyId)) {
          _tmpPartyId = null;
        } else {
          _tmpPartyId = _cursor.getString(_cursorIndexOfPartyId);
        }
        final String _tmpPartyName;
        if (_cursor.isNull(_cursorIndexOfPartyName)) {
          _tmpPartyName = null;
        } else {
          _tmpPartyName = _cursor.getString(_cursorIndexOfPartyName);
        }
        final String _tmpArea;
        if (_cursor.isNull(_cursorIndexOfArea)) {
          _tmpArea = null;
        } else {
          _tmpArea = _cursor.getString(_cursorIndexOfArea);
        }
        final double _tmpAmount;
        // amount is NOT NULL in the table, so it is read without a null check.
        _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpAllocationSummary;
        if (_cursor.isNull(_cursorIndexOfAllocationSummary)) {
          _tmpAllocationSummary = null;
        } else {
          _tmpAllocationSummary = _cursor.getString(_cursorIndexOfAllocationSummary);
        }
        final boolean _tmpSynced;
        final int _tmp;
        // Any nonzero value reads as synced; only 0 reads as not synced.
        _tmp = _cursor.getInt(_cursorIndexOfSynced);
        _tmpSynced = _tmp != 0;
        // Arguments follow the entity constructor's order, which matches the column order of the
        // table.
        _item = new CollectionRecordEntity(_tmpReceiptNo,_tmpPartyId,_tmpPartyName,_tmpArea,_tmpAmount,_tmpTime,_tmpDate,_tmpAllocationSummary,_tmpSynced);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every path, including an exception while reading rows, so the cursor is closed and
      // the pooled query returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public double getCollectedTotalForDate(final String date) {
    // The date is matched as exact text. COALESCE turns the NULL that SUM gives over no rows into 0.
    final String _sql = "SELECT COALESCE(SUM(amount), 0) FROM collection_records WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final double _result;
      // An aggregate query yields one row, so the 0 branch is only a fallback. Example: receipts
      // of 100, 250.5 and 49.5 on that date give 400.0; a null date binds NULL, matches nothing
      // and gives 0.
      if (_cursor.moveToFirst()) {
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

  // Receipts keep their own copy of the party name and area; this rewrites that copy in every
  // receipt of the given party in one transaction. Amount, time, date and sync flag stay as they
  // are, and a party with no receipts changes nothing.
  @Override
  public void updatePartyInfoInRecords(final String partyId, final String partyName,
      final String area) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePartyInfoInRecords.acquire();
    // Bind indexes follow the order of the ? marks: name, area, then the party id.
    int _argIndex = 1;
    if (partyName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partyName);
    }
    _argIndex = 2;
    if (area == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, area);
    }
    _argIndex = 3;
    if (partyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partyId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdatePartyInfoInRecords.release(_stmt);
    }
  }

  // Flags every pending receipt as synced in one transaction; with none pending, nothing is
  // written.
  @Override
  public void markAllSynced() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllSynced.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkAllSynced.release(_stmt);
    }
  }

  // COUNT(*) returns one row, so an empty table or no pending receipts gives 0.
  @Override
  public int getUnsyncedCount() {
    final String _sql = "SELECT COUNT(*) FROM collection_records WHERE synced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  // Running it again changes nothing: once the prefix is stripped, the time no longer matches
  // either LIKE pattern.
  @Override
  public void cleanLegacyTimeStrings() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanLegacyTimeStrings.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfCleanLegacyTimeStrings.release(_stmt);
    }
  }

  // This DAO needs no type converters; AppDatabase_Impl records the empty list for
  // CollectionRecordDao.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
