/*
 * Stores and reads Car rows in the SQLite table cars through Room. Writes go through an insertion
 * adapter, an update adapter and a shared delete statement, all three built once in the
 * constructor, and each write method wraps its work in its own transaction on the same database.
 * Reads bind their arguments up front and wrap the query in an RxRoom Flowable that watches the
 * cars table, so a change to that table reruns the query and emits fresh results. The adapters and
 * the full-row readers map the same nineteen columns in the same order, so a new Car field must be
 * added to every one of them together.
 */
package com.talrovan.Intelsys.models.cars;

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
public class CarDao_Impl implements CarDao {
  /**
   * The single database every statement, query and transaction here runs against; the adapters
   * below are bound to it as well.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert call; it compiles the INSERT statement and calls bind
   * for each Car passed in.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCar;

  /**
   * Reused for every update call; its statement ends in a WHERE on id, so only the row whose id
   * equals the Car's id is touched.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCar;

  /**
   * A pooled DELETE statement; acquire hands out a compiled statement and release returns it, so
   * both must be paired around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CarDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameter indices in bind must follow the column order written in createQuery, because
    // binding is positional: index 2 is reg_no, index 19 is is_cheap_op.
    this.__insertionAdapterOfCar = new EntityInsertionAdapter<Car>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a Car whose key clashes with an existing row replaces that row instead
        // of failing, so insert doubles as an upsert.
        return "INSERT OR REPLACE INTO `cars`(`id`,`reg_no`,`is_removed`,`lat`,`lng`,`speed`,`fuel`,`fuel_time`,`hydraulics_io`,`hydraulics_enabled`,`ignition`,`last_updated`,`last_updated_any`,`last_ignition`,`car_model`,`car_name`,`driver_name`,`driver_surname`,`is_cheap_op`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Car value) {
        // Nullable boxed fields are checked before binding because bindString and bindDouble take
        // values, so a null must become an explicit SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getRegNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRegNo());
        }
        // Booleans are stored as integers, true as 1 and false as 0; the readers below turn any
        // nonzero value back into true.
        final int _tmp;
        _tmp = value.isRemoved() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLng());
        }
        // Speed is bound as a double here but read back with getFloat, so precision beyond float
        // is lost on the round trip.
        if (value.getSpeed() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getSpeed());
        }
        if (value.getFuel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getFuel());
        }
        // The time columns are bound as 64-bit integers; a null Long becomes NULL and reads back
        // as null in the full-row readers.
        if (value.getFuelTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFuelTime());
        }
        final int _tmp_1;
        _tmp_1 = value.getHydraulicsIO() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getHasHydraulics() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getIgnition() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        if (value.getLastUpdated() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getLastUpdated());
        }
        if (value.getLastUpdatedAny() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getLastUpdatedAny());
        }
        // Last ignition is a primitive long, so it is bound without a null check and always has a
        // value in the row.
        stmt.bindLong(14, value.getLastIgnition());
        if (value.getCarModel() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCarModel());
        }
        if (value.getCarName() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCarName());
        }
        if (value.getDriverName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDriverName());
        }
        if (value.getDriverSurname() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDriverSurname());
        }
        // This is the last column parameter; any field added to the column list needs a matching
        // bind call and index here and in the update adapter.
        final int _tmp_4;
        _tmp_4 = value.isCheapOp() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
      }
    };
    this.__updateAdapterOfCar = new EntityDeletionOrUpdateAdapter<Car>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, which stops the surrounding update
        // transaction before it is marked successful.
        return "UPDATE OR ABORT `cars` SET `id` = ?,`reg_no` = ?,`is_removed` = ?,`lat` = ?,`lng` = ?,`speed` = ?,`fuel` = ?,`fuel_time` = ?,`hydraulics_io` = ?,`hydraulics_enabled` = ?,`ignition` = ?,`last_updated` = ?,`last_updated_any` = ?,`last_ignition` = ?,`car_model` = ?,`car_name` = ?,`driver_name` = ?,`driver_surname` = ?,`is_cheap_op` = ? WHERE `id` = ?";
      }

      // Binds the same nineteen values in the same order as the insert adapter, then one more for
      // the WHERE clause.
      @Override
      public void bind(SupportSQLiteStatement stmt, Car value) {
        stmt.bindLong(1, value.getId());
        if (value.getRegNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRegNo());
        }
        final int _tmp;
        _tmp = value.isRemoved() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLat());
        }
        if (value.getLng() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLng());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getSpeed());
        }
        if (value.getFuel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getFuel());
        }
        if (value.getFuelTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFuelTime());
        }
        final int _tmp_1;
        _tmp_1 = value.getHydraulicsIO() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getHasHydraulics() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getIgnition() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        if (value.getLastUpdated() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getLastUpdated());
        }
        if (value.getLastUpdatedAny() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getLastUpdatedAny());
        }
        stmt.bindLong(14, value.getLastIgnition());
        if (value.getCarModel() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCarModel());
        }
        if (value.getCarName() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCarName());
        }
        if (value.getDriverName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDriverName());
        }
        if (value.getDriverSurname() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getDriverSurname());
        }
        final int _tmp_4;
        _tmp_4 = value.isCheapOp() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
        // Index 20 feeds the WHERE id = ?, and it is the same id bound at index 1, so an update
        // rewrites every column of a row but never moves it to another key; a Car with no matching
        // row changes nothing.
        stmt.bindLong(20, value.getId());
      }
    };
    // The statement text never changes, so one compiled copy can be shared across calls instead of
    // being prepared each time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM cars";
        return _query;
      }
    };
  }

  /**
   * Inserts every Car given in one transaction: either all rows are written or, if any insert
   * throws, none are. With zero arguments the transaction commits with no change.
   */
  @Override
  public void insert(Car... cars) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCar.insert(cars);
      // Marking success only after every row is written is what lets endTransaction commit; if
      // insert throws, this line is skipped and the work rolls back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and failure alike so the transaction is never left open on the database.
      __db.endTransaction();
    }
  }

  /**
   * Updates each Car by id inside one transaction; a constraint failure on any of them rolls back
   * the whole call.
   */
  @Override
  public void update(Car... cars) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the UPDATE once per Car in the array.
      __updateAdapterOfCar.handleMultiple(cars);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the cars table in one transaction; observers of loadAll then see an empty list.
   */
  @Override
  public void deleteAll() {
    // Acquired before the transaction starts so that the finally block always has a statement to
    // hand back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the pooled statement returns even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Emits the Car with the given id, or null when no row matches, and emits again on any change to
   * the cars table.
   */
  @Override
  public Flowable<Car> load(int id) {
    final String _sql = "SELECT * FROM cars WHERE id = ?";
    // The query object is acquired once here with one argument slot and bound immediately; every
    // rerun of the Flowable reuses this same bound query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The table name list tells RxRoom which invalidations should rerun the Callable; a write to
    // any row of cars triggers it, not just the row with this id.
    return RxRoom.createFlowable(__db, new String[]{"cars"}, new Callable<Car>() {
      @Override
      public Car call() throws Exception {
        // Each rerun opens a new cursor over the bound query and closes it in finally, so a
        // failure while mapping never leaks the cursor.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query; a missing column makes
          // getColumnIndexOrThrow throw instead of reading the wrong slot.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfRegNo = _cursor.getColumnIndexOrThrow("reg_no");
          final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("is_removed");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
          final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
          final int _cursorIndexOfFuelTime = _cursor.getColumnIndexOrThrow("fuel_time");
          final int _cursorIndexOfHydraulicsIO = _cursor.getColumnIndexOrThrow("hydraulics_io");
          final int _cursorIndexOfHasHydraulics = _cursor.getColumnIndexOrThrow("hydraulics_enabled");
          final int _cursorIndexOfIgnition = _cursor.getColumnIndexOrThrow("ignition");
          final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("last_updated");
          final int _cursorIndexOfLastUpdatedAny = _cursor.getColumnIndexOrThrow("last_updated_any");
          final int _cursorIndexOfLastIgnition = _cursor.getColumnIndexOrThrow("last_ignition");
          final int _cursorIndexOfCarModel = _cursor.getColumnIndexOrThrow("car_model");
          final int _cursorIndexOfCarName = _cursor.getColumnIndexOrThrow("car_name");
          final int _cursorIndexOfDriverName = _cursor.getColumnIndexOrThrow("driver_name");
          final int _cursorIndexOfDriverSurname = _cursor.getColumnIndexOrThrow("driver_surname");
          final int _cursorIndexOfIsCheapOp = _cursor.getColumnIndexOrThrow("is_cheap_op");
          final Car _result;
          // Only the first row is read; with id as the match column at most one row is expected,
          // and an empty result gives null below.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpRegNo;
            _tmpRegNo = _cursor.getString(_cursorIndexOfRegNo);
            final boolean _tmpIsRemoved;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRemoved);
            // Any nonzero integer counts as true, so a stored 1 or 2 both read as true and only 0
            // reads as false.
            _tmpIsRemoved = _tmp != 0;
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            // Each nullable column is tested with isNull first, because getFloat and getDouble
            // return 0 for NULL, which would turn a missing value into a real zero.
            final Float _tmpSpeed;
            if (_cursor.isNull(_cursorIndexOfSpeed)) {
              _tmpSpeed = null;
            } else {
              _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            }
            final Double _tmpFuel;
            if (_cursor.isNull(_cursorIndexOfFuel)) {
              _tmpFuel = null;
            } else {
              _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            }
            final Long _tmpFuelTime;
            if (_cursor.isNull(_cursorIndexOfFuelTime)) {
              _tmpFuelTime = null;
            } else {
              _tmpFuelTime = _cursor.getLong(_cursorIndexOfFuelTime);
            }
            final boolean _tmpHydraulicsIO;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHydraulicsIO);
            _tmpHydraulicsIO = _tmp_1 != 0;
            final boolean _tmpHasHydraulics;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasHydraulics);
            _tmpHasHydraulics = _tmp_2 != 0;
            final boolean _tmpIgnition;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIgnition);
            _tmpIgnition = _tmp_3 != 0;
            final Long _tmpLastUpdated;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmpLastUpdated = null;
            } else {
              _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            final Long _tmpLastUpdatedAny;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedAny)) {
              _tmpLastUpdatedAny = null;
            } else {
              _tmpLastUpdatedAny = _cursor.getLong(_cursorIndexOfLastUpdatedAny);
            }
            final long _tmpLastIgnition;
            // Read without a null check to match the primitive long in Car, so a NULL here would
            // become 0.
            _tmpLastIgnition = _cursor.getLong(_cursorIndexOfLastIgnition);
            final String _tmpCarModel;
            _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
            final String _tmpCarName;
            _tmpCarName = _cursor.getString(_cursorIndexOfCarName);
            final String _tmpDriverName;
            _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
            final String _tmpDriverSurname;
            _tmpDriverSurname = _cursor.getString(_cursorIndexOfDriverSurname);
            final boolean _tmpIsCheapOp;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsCheapOp);
            _tmpIsCheapOp = _tmp_4 != 0;
            // Constructor arguments follow the same column order the adapters bind, ending with
            // is_cheap_op.
            _result = new Car(_tmpId,_tmpRegNo,_tmpIsRemoved,_tmpLat,_tmpLng,_tmpSpeed,_tmpFuel,_tmpFuelTime,_tmpHydraulicsIO,_tmpHasHydraulics,_tmpIgnition,_tmpLastUpdated,_tmpLastUpdatedAny,_tmpLastIgnition,_tmpCarModel,_tmpCarName,_tmpDriverName,_tmpDriverSurname,_tmpIsCheapOp);
          } else {
            // No row for this id; the Callable returns null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query when the Callable object is garbage collected, since the query
      // must outlive every rerun of the Flowable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits every row of cars as a list, in whatever order SQLite returns them, and reruns on each
   * change to the table.
   */
  @Override
  public Flowable<List<Car>> loadAll() {
    final String _sql = "SELECT * FROM cars";
    // Zero argument slots because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"cars"}, new Callable<List<Car>>() {
      @Override
      public List<Car> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfRegNo = _cursor.getColumnIndexOrThrow("reg_no");
          final int _cursorIndexOfIsRemoved = _cursor.getColumnIndexOrThrow("is_removed");
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfSpeed = _cursor.getColumnIndexOrThrow("speed");
          final int _cursorIndexOfFuel = _cursor.getColumnIndexOrThrow("fuel");
          final int _cursorIndexOfFuelTime = _cursor.getColumnIndexOrThrow("fuel_time");
          final int _cursorIndexOfHydraulicsIO = _cursor.getColumnIndexOrThrow("hydraulics_io");
          final int _cursorIndexOfHasHydraulics = _cursor.getColumnIndexOrThrow("hydraulics_enabled");
          final int _cursorIndexOfIgnition = _cursor.getColumnIndexOrThrow("ignition");
          final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("last_updated");
          final int _cursorIndexOfLastUpdatedAny = _cursor.getColumnIndexOrThrow("last_updated_any");
          final int _cursorIndexOfLastIgnition = _cursor.getColumnIndexOrThrow("last_ignition");
          final int _cursorIndexOfCarModel = _cursor.getColumnIndexOrThrow("car_model");
          final int _cursorIndexOfCarName = _cursor.getColumnIndexOrThrow("car_name");
          final int _cursorIndexOfDriverName = _cursor.getColumnIndexOrThrow("driver_name");
          final int _cursorIndexOfDriverSurname = _cursor.getColumnIndexOrThrow("driver_surname");
          final int _cursorIndexOfIsCheapOp = _cursor.getColumnIndexOrThrow("is_cheap_op");
          // Sized from getCount so the list does not regrow; an empty table yields an empty list,
          // not null.
          final List<Car> _result = new ArrayList<Car>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row exactly once and
          // skips entirely when there are none.
          while(_cursor.moveToNext()) {
            final Car _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpRegNo;
            _tmpRegNo = _cursor.getString(_cursorIndexOfRegNo);
            final boolean _tmpIsRemoved;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRemoved);
            _tmpIsRemoved = _tmp != 0;
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpSpeed;
            if (_cursor.isNull(_cursorIndexOfSpeed)) {
              _tmpSpeed = null;
            } else {
              _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
            }
            final Double _tmpFuel;
            if (_cursor.isNull(_cursorIndexOfFuel)) {
              _tmpFuel = null;
            } else {
              _tmpFuel = _cursor.getDouble(_cursorIndexOfFuel);
            }
            final Long _tmpFuelTime;
            if (_cursor.isNull(_cursorIndexOfFuelTime)) {
              _tmpFuelTime = null;
            } else {
              _tmpFuelTime = _cursor.getLong(_cursorIndexOfFuelTime);
            }
            final boolean _tmpHydraulicsIO;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHydraulicsIO);
            _tmpHydraulicsIO = _tmp_1 != 0;
            final boolean _tmpHasHydraulics;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasHydraulics);
            _tmpHasHydraulics = _tmp_2 != 0;
            final boolean _tmpIgnition;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIgnition);
            _tmpIgnition = _tmp_3 != 0;
            final Long _tmpLastUpdated;
            if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
              _tmpLastUpdated = null;
            } else {
              _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            }
            final Long _tmpLastUpdatedAny;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedAny)) {
              _tmpLastUpdatedAny = null;
            } else {
              _tmpLastUpdatedAny = _cursor.getLong(_cursorIndexOfLastUpdatedAny);
            }
            final long _tmpLastIgnition;
            _tmpLastIgnition = _cursor.getLong(_cursorIndexOfLastIgnition);
            final String _tmpCarModel;
            _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
            final String _tmpCarName;
            _tmpCarName = _cursor.getString(_cursorIndexOfCarName);
            final String _tmpDriverName;
            _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
            final String _tmpDriverSurname;
            _tmpDriverSurname = _cursor.getString(_cursorIndexOfDriverSurname);
            final boolean _tmpIsCheapOp;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsCheapOp);
            _tmpIsCheapOp = _tmp_4 != 0;
            // Each row builds a new Car with the same mapping used by load.
            _item = new Car(_tmpId,_tmpRegNo,_tmpIsRemoved,_tmpLat,_tmpLng,_tmpSpeed,_tmpFuel,_tmpFuelTime,_tmpHydraulicsIO,_tmpHasHydraulics,_tmpIgnition,_tmpLastUpdated,_tmpLastUpdatedAny,_tmpLastIgnition,_tmpCarModel,_tmpCarName,_tmpDriverName,_tmpDriverSurname,_tmpIsCheapOp);
            _result.add(_item);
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
   * Emits only the latitude and longitude of one car, rerunning on any change to the cars table,
   * so it still fires when other columns or other cars change.
   */
  @Override
  public Flowable<LocationTuple> loadLocation(int id) {
    // Selecting just two columns means only lat and lng exist in the cursor, so only those two
    // index lookups may be made.
    final String _sql = "SELECT lat, lng FROM cars WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createFlowable(__db, new String[]{"cars"}, new Callable<LocationTuple>() {
      @Override
      public LocationTuple call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfLat = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLng = _cursor.getColumnIndexOrThrow("lng");
          final LocationTuple _result;
          // As with load, only the first matching row is read; no row gives null.
          if(_cursor.moveToFirst()) {
            final double _tmpLat;
            // Read straight into primitives with no isNull check, so a car with NULL lat or lng
            // comes back with 0.0 for that coordinate.
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            _result = new LocationTuple(_tmpLat,_tmpLng);
          } else {
            // A missing id yields null here instead of a tuple of zeros, which is how callers can
            // tell no car from a car at 0.0, 0.0.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the bound query back to the pool once this Callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
