/*
 * Implements PlaceDao on Room. It writes Place rows into the places table and reads them back as
 * Flowables that run their query again whenever that table changes. The constructor prepares three
 * reusable statements on the shared database: an upsert, an update by id and a clear. Each write
 * method runs its statement inside its own transaction. Reads take a pooled query object, run it
 * on each emission through RxRoom, and turn every cursor row into a Place with one shared
 * converter. Columns are bound and read by the seven names of the places table.
 */
package com.talrovan.Intelsys.models.places;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class PlaceDao_Impl implements PlaceDao {
  /**
   * Every statement, query and transaction here runs on this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPlace;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlace;

  /**
   * Compiled once; acquire hands it out and release lets the next call reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaces;

  public PlaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlace = new EntityInsertionAdapter<Place>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes a row whose id already exists and writes the new one, so
        // inserting a known place overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `places`(`id`,`name`,`lat`,`lng`,`group`,`description`,`picturePath`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Place value) {
        // Bind indexes start at 1 and follow the column order of the query: id 1, name 2, lat 3,
        // lng 4, group 5, description 6, picturePath 7.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Lat is a boxed Double. A null lat is bound as SQL NULL, because unboxing it into
        // bindDouble would throw. A value of 48.2 is bound as a double.
        if (value.getLat() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLng());
        }
        if (value.getGroup() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getGroup());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getPicturePath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPicturePath());
        }
      }
    };
    // Binds the same seven columns, then the id again for the WHERE clause.
    this.__updateAdapterOfPlace = new EntityDeletionOrUpdateAdapter<Place>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT fails the statement on a constraint conflict. A Place whose id matches
        // no row updates nothing and raises no error.
        return "UPDATE OR ABORT `places` SET `id` = ?,`name` = ?,`lat` = ?,`lng` = ?,`group` = ?,`description` = ?,`picturePath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Place value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getLat() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLng());
        }
        if (value.getGroup() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getGroup());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getPicturePath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPicturePath());
        }
        // Parameter 8 comes from the same getId as parameter 1, so an update never gives a row a
        // different id.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllPlaces = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so this removes every row of places.
        final String _query = "DELETE FROM places";
        return _query;
      }
    };
  }

  @Override
  public void insertPlaces(Place... places) {
    // One transaction covers the whole array, so a failure on any place rolls back all of them.
    // endTransaction in finally commits only if setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlace.insert(places);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePlaces(Place... places) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once for each place. An empty array opens and commits an
      // empty transaction.
      __updateAdapterOfPlace.handleMultiple(places);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllPlaces() {
    // The statement is taken before the transaction and released in finally after it ends, so it
    // goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaces.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPlaces.release(_stmt);
    }
  }

  @Override
  public Flowable<List<Place>> getAllPlaces() {
    final String _sql = "SELECT * FROM places";
    // Pooled query with no arguments. The callable's finalize returns it to the pool once the
    // callable is garbage-collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"places"}, new Callable<List<Place>>() {
      @Override
      public List<Place> call() throws Exception {
        // Runs on the first emission and again after each change to places, building a fresh list
        // every time.
        final Cursor _cursor = __db.query(_statement);
        try {
          // The cursor count sizes the list. An empty table gives an empty list, which is emitted,
          // unlike the null in getPlace.
          final List<Place> _result = new ArrayList<Place>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_Place(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<Place> getPlace(int id) {
    final String _sql = "SELECT * FROM places WHERE id = ?";
    // One argument slot. The id is bound once here and reused by every later run of the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createFlowable(__db, new String[]{"places"}, new Callable<Place>() {
      @Override
      public Place call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Place _result;
          // With no row for this id the callable returns null, which RxRoom does not emit.
          if(_cursor.moveToFirst()) {
            // Only the first row is read.
            _result = __entityCursorConverter_Place(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Place has a no-arg constructor, so each column is set through its setter.
   */
  private Place __entityCursorConverter_Place(Cursor cursor) {
    final Place _entity;
    // Column indexes are looked up by name, so the column order of SELECT * does not matter. A
    // missing column throws IllegalArgumentException.
    final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfName = cursor.getColumnIndexOrThrow("name");
    final int _cursorIndexOfLat = cursor.getColumnIndexOrThrow("lat");
    final int _cursorIndexOfLng = cursor.getColumnIndexOrThrow("lng");
    final int _cursorIndexOfGroup = cursor.getColumnIndexOrThrow("group");
    final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
    final int _cursorIndexOfPicturePath = cursor.getColumnIndexOrThrow("picturePath");
    _entity = new Place();
    // Id and the strings are read without a null check: getString returns null for a NULL cell,
    // and getInt returns 0.
    _entity.setId(cursor.getInt(_cursorIndexOfId));
    _entity.setName(cursor.getString(_cursorIndexOfName));
    // Nullable numbers are tested with isNull first, because getDouble and getInt would turn NULL
    // into 0 and a missing coordinate could not be told from 0.0.
    _entity.setLat(cursor.isNull(_cursorIndexOfLat) ? null : cursor.getDouble(_cursorIndexOfLat));
    _entity.setLng(cursor.isNull(_cursorIndexOfLng) ? null : cursor.getDouble(_cursorIndexOfLng));
    _entity.setGroup(cursor.isNull(_cursorIndexOfGroup) ? null : cursor.getInt(_cursorIndexOfGroup));
    _entity.setDescription(cursor.getString(_cursorIndexOfDescription));
    _entity.setPicturePath(cursor.getString(_cursorIndexOfPicturePath));
    return _entity;
  }
}
