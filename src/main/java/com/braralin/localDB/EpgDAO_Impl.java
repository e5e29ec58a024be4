/*
 * Stores, reads and deletes EPG rows in the `epg` table through a shared RoomDatabase. Every write
 * runs inside its own transaction: begin, do the work, mark it successful, then end in a finally
 * block. Every read takes a pooled RoomSQLiteQuery, binds its arguments and runs it. It then
 * copies the cursor rows into EPG objects and, in finally, closes the cursor and releases the
 * query back to the pool. The two channel lookups compare a caller-supplied time against the
 * stored start and end columns, and they return null when nothing matches.
 */
package com.braralin.localDB;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class EpgDAO_Impl implements EpgDAO {
  private final RoomDatabase __db;

  /**
   * Compiled once per DAO and reused for every insert, so insertAll does not rebuild the SQL on
   * each call.
   */
  private final EntityInsertionAdapter<EPG> __insertionAdapterOfEPG;

  private final EntityDeletionOrUpdateAdapter<EPG> __deletionAdapterOfEPG;

  /**
   * Pooled statement for clearAll; each acquire must be paired with a release, or the pooled
   * statement is never handed back.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public EpgDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEPG = new EntityInsertionAdapter<EPG>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is inserted
        // without an explicit key. INSERT OR REPLACE overwrites any existing row whose key
        // collides rather than failing.
        return "INSERT OR REPLACE INTO `epg`(`id`,`epgProgram`,`epgChannelID`,`epgStart`,`epgEnd`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EPG value) {
        // Placeholder positions follow the column list above: 1 id, 2 program, 3 channel, 4 start,
        // 5 end.
        stmt.bindLong(1, value.getId());
        // Strings are bound only when non-null, and a null field is written as SQL NULL. The same
        // pattern applies to start and end below.
        if (value.getProgram() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProgram());
        }
        stmt.bindLong(3, value.getChannelID());
        if (value.getStart() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStart());
        }
        if (value.getEnd() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEnd());
        }
      }
    };
    this.__deletionAdapterOfEPG = new EntityDeletionOrUpdateAdapter<EPG>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `epg` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EPG value) {
        // Only the id is bound, so deletion matches on the key alone and ignores every other field
        // of the passed entity.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM epg";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final EPG... epgs) {
    // The whole batch shares one transaction: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEPG.insert(epgs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<EPG> epgs) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfEPG.insert(epgs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final EPG epg) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfEPG.handle(epg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // The statement is acquired before the transaction begins and released only after it ends, in
    // finally, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<EPG> getAll() {
    final String _sql = "SELECT * FROM epg";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if the table lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      // Pre-sized to the row count; an empty table yields an empty list, not null.
      final List<EPG> _result = new ArrayList<EPG>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EPG _item;
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        // The constructor takes no id, so the key is applied afterwards with setId.
        _item = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countEPGs() {
    final String _sql = "SELECT COUNT(*) from epg";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always returns one row; the 0 fallback only covers a cursor that unexpectedly has
      // none.
      if(_cursor.moveToFirst()) {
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
  public EPG findNowByChannel(final int channelId, final long time) {
    // The same time is bound to both comparisons, so the query selects a program running at that
    // moment: start strictly before it and end strictly after. For example, at time 1000 the rows
    // (900–1100) and (950–1200) both match, and ORDER BY epgEnd picks 900–1100. A program starting
    // exactly at 1000 is not matched.
    final String _sql = "SELECT * FROM epg where epgChannelID = ? AND epgEnd > ? AND epgStart < ? ORDER BY epgEnd ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, time);
    _argIndex = 3;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      final EPG _result;
      if(_cursor.moveToFirst()) {
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        _result = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        // No row for that channel and time gives null, so callers must handle a missing entry.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EPG findNextByChannel(final int channelId, final long time) {
    // Matches programs whose start lies strictly between time and time+43400, in the same units as
    // time. The result is the one that ends first, not the one that starts first. For example, at
    // time 1000, rows (1200–2000) and (1500–1800) both qualify, and 1500–1800 is returned.
    final String _sql = "SELECT * FROM epg where epgChannelID = ? AND epgStart > ? AND epgStart < ?+43400 ORDER BY epgEnd ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, time);
    _argIndex = 3;
    // The third argument is the same time again; the 43400 offset is added inside the SQL.
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProgram = _cursor.getColumnIndexOrThrow("epgProgram");
      final int _cursorIndexOfChannelID = _cursor.getColumnIndexOrThrow("epgChannelID");
      final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("epgStart");
      final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("epgEnd");
      final EPG _result;
      if(_cursor.moveToFirst()) {
        final String _tmpProgram;
        _tmpProgram = _cursor.getString(_cursorIndexOfProgram);
        final int _tmpChannelID;
        _tmpChannelID = _cursor.getInt(_cursorIndexOfChannelID);
        final String _tmpStart;
        _tmpStart = _cursor.getString(_cursorIndexOfStart);
        final String _tmpEnd;
        _tmpEnd = _cursor.getString(_cursorIndexOfEnd);
        _result = new EPG(_tmpProgram,_tmpChannelID,_tmpStart,_tmpEnd);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
