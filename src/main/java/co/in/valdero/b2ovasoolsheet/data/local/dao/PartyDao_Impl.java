/*
 * Runs the party queries of PartyDao against the Room database given to the constructor. Inserts
 * replace any row with the same id, while the update and delete adapters find their row by the
 * entity's id; deletePartyById does the same delete from a bare id through a reusable statement.
 * Each write runs in its own transaction, so a failure rolls back only that call. Reads turn each
 * cursor row into a PartyEntity, or into a plain area string, keep NULL columns as null, and close
 * the cursor and release the query on every path.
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

import co.in.valdero.b2ovasoolsheet.data.local.entity.PartyEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PartyDao_Impl implements PartyDao {
  // The database that every adapter, statement and transaction here is tied to.
  private final RoomDatabase __db;

  // INSERT OR REPLACE writer used by insertParty and insertParties.
  private final EntityInsertionAdapter<PartyEntity> __insertionAdapterOfPartyEntity;

  // Deletes by id only; the other fields of the entity passed in are ignored.
  private final EntityDeletionOrUpdateAdapter<PartyEntity> __deletionAdapterOfPartyEntity;

  // UPDATE writer that rewrites all nine columns of the row with the entity's id.
  private final EntityDeletionOrUpdateAdapter<PartyEntity> __updateAdapterOfPartyEntity;

  // Compiled on first acquire and reused; each use must release it so the cached statement can be
  // handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeletePartyById;

  // Only builds the adapters and the statement; no SQL is compiled or run until a method first
  // uses them.
  public PartyDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPartyEntity = new EntityInsertionAdapter<PartyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A party with an id already stored is replaced in full. Its accounts live in another
        // table and are not touched.
        return "INSERT OR REPLACE INTO `parties` (`id`,`name`,`phone`,`area`,`address`,`landmark`,`guarantorName`,`guarantorPhone`,`status`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Binds the nine columns in the order of the INSERT list. A null id breaks id NOT NULL, so
      // that insert fails with a constraint error.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartyEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPhone());
        }
        if (entity.getArea() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArea());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAddress());
        }
        if (entity.getLandmark() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLandmark());
        }
        if (entity.getGuarantorName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getGuarantorName());
        }
        if (entity.getGuarantorPhone() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getGuarantorPhone());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getStatus());
        }
      }
    };
    this.__deletionAdapterOfPartyEntity = new EntityDeletionOrUpdateAdapter<PartyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `parties` WHERE `id` = ?";
      }

      // Parameter 1 is the id; a null id binds NULL and deletes nothing, since id = NULL is never
      // true.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartyEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfPartyEntity = new EntityDeletionOrUpdateAdapter<PartyEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT: a constraint failure undoes this statement's change and throws, and the
        // surrounding transaction then rolls back.
        return "UPDATE OR ABORT `parties` SET `id` = ?,`name` = ?,`phone` = ?,`area` = ?,`address` = ?,`landmark` = ?,`guarantorName` = ?,`guarantorPhone` = ?,`status` = ? WHERE `id` = ?";
      }

      // Parameters 1 to 9 follow the SET list in order. With a null id, both parameter 1 and
      // parameter 10 are NULL, the WHERE matches no row and the update changes nothing.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartyEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPhone());
        }
        if (entity.getArea() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArea());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAddress());
        }
        if (entity.getLandmark() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLandmark());
        }
        if (entity.getGuarantorName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getGuarantorName());
        }
        if (entity.getGuarantorPhone() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getGuarantorPhone());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getStatus());
        }
        // Parameter 10 selects the row by the entity's own id, so an update never renames a key.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getId());
        }
      }
    };
    // Same DELETE as the deletion adapter, for callers that hold only the id.
    this.__preparedStmtOfDeletePartyById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM parties WHERE id = ?";
        return _query;
      }
    };
  }

  // Replacing an existing id overwrites all nine columns, so any field the new entity leaves null
  // becomes NULL in the stored row.
  @Override
  public void insertParty(final PartyEntity party) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPartyEntity.insert(party);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // With a repeated id in the list, each copy replaces the one before and the last one stays; an
  // empty list writes nothing.
  @Override
  public void insertParties(final List<PartyEntity> parties) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list: a failing row discards all of them.
      __insertionAdapterOfPartyEntity.insert(parties);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of the stored party with the same id; fields left null in the entity
  // become NULL in the row.
  @Override
  public void updateParty(final PartyEntity party) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updating an id that is not stored changes nothing and reports nothing.
      __updateAdapterOfPartyEntity.handle(party);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose id equals the entity's id, inside a transaction; a party that is not
  // stored leaves the table as it was.
  @Override
  public void deleteParty(final PartyEntity party) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPartyEntity.handle(party);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // A null id binds NULL and matches no row. The statement is released in the outer finally even
  // if the delete throws.
  @Override
  public void deletePartyById(final String partyId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePartyById.acquire();
    int _argIndex = 1;
    if (partyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partyId);
    }
    try {
      __db.beginTransaction();
      try {
        // Only the party row goes. The caller removes its accounts and records separately.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeletePartyById.release(_stmt);
    }
  }

  @Override
  public List<PartyEntity> getAllParties() {
    // No ORDER BY: the repository sorts parties by their numeric id itself.
    final String _sql = "SELECT * FROM parties";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "landmark");
      final int _cursorIndexOfGuarantorName = CursorUtil.getColumnIndexOrThrow(_cursor, "guarantorName");
      final int _cursorIndexOfGuarantorPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "guarantorPhone");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Returns an empty list, not null, when no party is stored.
      final List<PartyEntity> _result = new ArrayList<PartyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PartyEntity _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpArea;
        if (_cursor.isNull(_cursorIndexOfArea)) {
          _tmpArea = null;
        } else {
          _tmpArea = _cursor.getString(_cursorIndexOfArea);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmpLandmark;
        if (_cursor.isNull(_cursorIndexOfLandmark)) {
          _tmpLandmark = null;
        } else {
          _tmpLandmark = _cursor.getString(_cursorIndexOfLandmark);
        }
        final String _tmpGuarantorName;
        if (_cursor.isNull(_cursorIndexOfGuarantorName)) {
          _tmpGuarantorName = null;
        } else {
          _tmpGuarantorName = _cursor.getString(_cursorIndexOfGuarantorName);
        }
        final String _tmpGuarantorPhone;
        if (_cursor.isNull(_cursorIndexOfGuarantorPhone)) {
          _tmpGuarantorPhone = null;
        } else {
          _tmpGuarantorPhone = _cursor.getString(_cursorIndexOfGuarantorPhone);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        // Constructor arguments follow the table's column order.
        _item = new PartyEntity(_tmpId,_tmpName,_tmpPhone,_tmpArea,_tmpAddress,_tmpLandmark,_tmpGuarantorName,_tmpGuarantorPhone,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // id is the primary key, so at most one row matches and LIMIT 1 stops the read there; a null id
  // binds NULL, finds nothing and gives null.
  @Override
  public PartyEntity getPartyById(final String partyId) {
    final String _sql = "SELECT * FROM parties WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (partyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, partyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "landmark");
      final int _cursorIndexOfGuarantorName = CursorUtil.getColumnIndexOrThrow(_cursor, "guarantorName");
      final int _cursorIndexOfGuarantorPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "guarantorPhone");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final PartyEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpArea;
        if (_cursor.isNull(_cursorIndexOfArea)) {
          _tmpArea = null;
        } else {
          _tmpArea = _cursor.getString(_cursorIndexOfArea);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmpLandmark;
        if (_cursor.isNull(_cursorIndexOfLandmark)) {
          _tmpLandmark = null;
        } else {
          _tmpLandmark = _cursor.getString(_cursorIndexOfLandmark);
        }
        final String _tmpGuarantorName;
        if (_cursor.isNull(_cursorIndexOfGuarantorName)) {
          _tmpGuarantorName = null;
        } else {
          _tmpGuarantorName = _cursor.getString(_cursorIndexOfGuarantorName);
        }
        final String _tmpGuarantorPhone;
        if (_cursor.isNull(_cursorIndexOfGuarantorPhone)) {
          _tmpGuarantorPhone = null;
        } else {
          _tmpGuarantorPhone = _cursor.getString(_cursorIndexOfGuarantorPhone);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        _result = new PartyEntity(_tmpId,_tmpName,_tmpPhone,_tmpArea,_tmpAddress,_tmpLandmark,_tmpGuarantorName,_tmpGuarantorPhone,_tmpStatus);
      } else {
        // A missing party is reported as null, not as an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // COUNT(*) returns one row even on an empty table, so an empty table gives 0.
  @Override
  public int getPartyCount() {
    final String _sql = "SELECT COUNT(*) FROM parties";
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

  @Override
  public List<String> getAllAreas() {
    // Each stored area once, in alphabetical order. NULL and blank areas are left out.
    final String _sql = "SELECT DISTINCT area FROM parties WHERE area IS NOT NULL AND TRIM(area) != '' ORDER BY area";
    // Example: stored areas "North", "East", "   ", NULL and "North" give ["East", "North"]. ORDER
    // BY uses SQLite's default case-sensitive comparison, so "east" would come after "North", and
    // "North " with a trailing space stays separate from "North" because TRIM applies only to the
    // filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // The WHERE clause already drops NULL areas; this check only guards the cursor read.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty: every party column is plain text, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
