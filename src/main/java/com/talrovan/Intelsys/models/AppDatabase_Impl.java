/*
 * Builds and opens the SQLite database behind AppDatabase through Room's RoomOpenHelper, with the
 * tables cars and places at schema version 2. On a fresh database createAllTables runs the CREATE
 * statements and stores an identity hash in room_master_table. RoomOpenHelper compares that stored
 * hash with the one passed next to the delegate to tell whether the schema on disk matches. After
 * a migration, validateMigration reads each table's actual shape and throws if it differs from
 * what is expected. onOpen keeps the database handle and starts invalidation tracking for both
 * tables, and the DAO getters create each DAO once per database object.
 */
package com.talrovan.Intelsys.models;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.talrovan.Intelsys.models.cars.CarDao;
import com.talrovan.Intelsys.models.cars.CarDao_Impl;
import com.talrovan.Intelsys.models.places.PlaceDao;
import com.talrovan.Intelsys.models.places.PlaceDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Set on first use by carDao(); volatile so the unlocked null check there sees a fully built
   * instance.
   */
  private volatile CarDao _carDao;

  private volatile PlaceDao _placeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version that RoomOpenHelper uses to choose between creating and
    // migrating. The hash passed as the last argument must match the one inserted into
    // room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cars` (`id` INTEGER NOT NULL, `reg_no` TEXT NOT NULL, `is_removed` INTEGER NOT NULL, `lat` REAL, `lng` REAL, `speed` REAL, `fuel` REAL, `fuel_time` INTEGER, `hydraulics_io` INTEGER NOT NULL, `hydraulics_enabled` INTEGER NOT NULL, `ignition` INTEGER NOT NULL, `last_updated` INTEGER, `last_updated_any` INTEGER, `last_ignition` INTEGER NOT NULL, `car_model` TEXT, `car_name` TEXT, `driver_name` TEXT, `driver_surname` TEXT, `is_cheap_op` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // A non-unique index on reg_no; validateMigration expects it under exactly this name.
        _db.execSQL("CREATE  INDEX `index_cars_reg_no` ON `cars` (`reg_no`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` INTEGER NOT NULL, `name` TEXT, `lat` REAL, `lng` REAL, `group` INTEGER, `description` TEXT, `picturePath` TEXT, PRIMARY KEY(`id`))");
        // room_master_table holds no entity rows: dropAllTables, clearAllTables and the
        // invalidation tracker all leave it out.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8cc67f9acc09fc36ff9e55447570a3e3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `cars`");
        _db.execSQL("DROP TABLE IF EXISTS `places`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the database builder and is null when none were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the invalidation tracker and the user callbacks below see the
        // open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, SQL type, NOT NULL flag and primary-key position (1 for id, 0
        // otherwise). These must mirror the CREATE statement: for example, lat is REAL and
        // nullable, so passing true for it would make every migrated database fail this check.
        final HashMap<String, TableInfo.Column> _cars_columnsCars = new HashMap<String, TableInfo.Column>(19);
        _cars_columnsCars.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _cars_columnsCars.put("reg_no", new TableInfo.Column("reg_no", "TEXT", true, 0));
        _cars_columnsCars.put("is_removed", new TableInfo.Column("is_removed", "INTEGER", true, 0));
        _cars_columnsCars.put("lat", new TableInfo.Column("lat", "REAL", false, 0));
        _cars_columnsCars.put("lng", new TableInfo.Column("lng", "REAL", false, 0));
        _cars_columnsCars.put("speed", new TableInfo.Column("speed", "REAL", false, 0));
        _cars_columnsCars.put("fuel", new TableInfo.Column("fuel", "REAL", false, 0));
        _cars_columnsCars.put("fuel_time", new TableInfo.Column("fuel_time", "INTEGER", false, 0));
        _cars_columnsCars.put("hydraulics_io", new TableInfo.Column("hydraulics_io", "INTEGER", true, 0));
        _cars_columnsCars.put("hydraulics_enabled", new TableInfo.Column("hydraulics_enabled", "INTEGER", true, 0));
        _cars_columnsCars.put("ignition", new TableInfo.Column("ignition", "INTEGER", true, 0));
        _cars_columnsCars.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", false, 0));
        _cars_columnsCars.put("last_updated_any", new TableInfo.Column("last_updated_any", "INTEGER", false, 0));
        _cars_columnsCars.put("last_ignition", new TableInfo.Column("last_ignition", "INTEGER", true, 0));
        _cars_columnsCars.put("car_model", new TableInfo.Column("car_model", "TEXT", false, 0));
        _cars_columnsCars.put("car_name", new TableInfo.Column("car_name", "TEXT", false, 0));
        _cars_columnsCars.put("driver_name", new TableInfo.Column("driver_name", "TEXT", false, 0));
        _cars_columnsCars.put("driver_surname", new TableInfo.Column("driver_surname", "TEXT", false, 0));
        _cars_columnsCars.put("is_cheap_op", new TableInfo.Column("is_cheap_op", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _cars_foreignKeysCars = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _cars_indicesCars = new HashSet<TableInfo.Index>(1);
        _cars_indicesCars.add(new TableInfo.Index("index_cars_reg_no", false, Arrays.asList("reg_no")));
        final TableInfo _cars_infoCars = new TableInfo("cars", _cars_columnsCars, _cars_foreignKeysCars, _cars_indicesCars);
        // TableInfo.read takes the real table's columns, foreign keys and indices. Any difference
        // aborts opening, and the message shows both the expected and the found shape.
        final TableInfo _cars_existingCars = TableInfo.read(_db, "cars");
        if (! _cars_infoCars.equals(_cars_existingCars)) {
          throw new IllegalStateException("Migration didn't properly handle cars(com.talrovan.Intelsys.models.cars.Car).\n"
                  + " Expected:\n" + _cars_infoCars + "\n"
                  + " Found:\n" + _cars_existingCars);
        }
        // places has no index, so its expected index set is empty and an index added by a
        // migration would fail the check.
        final HashMap<String, TableInfo.Column> _places_columnsPlaces = new HashMap<String, TableInfo.Column>(7);
        _places_columnsPlaces.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _places_columnsPlaces.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _places_columnsPlaces.put("lat", new TableInfo.Column("lat", "REAL", false, 0));
        _places_columnsPlaces.put("lng", new TableInfo.Column("lng", "REAL", false, 0));
        _places_columnsPlaces.put("group", new TableInfo.Column("group", "INTEGER", false, 0));
        _places_columnsPlaces.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _places_columnsPlaces.put("picturePath", new TableInfo.Column("picturePath", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _places_foreignKeysPlaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _places_indicesPlaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _places_infoPlaces = new TableInfo("places", _places_columnsPlaces, _places_foreignKeysPlaces, _places_indicesPlaces);
        final TableInfo _places_existingPlaces = TableInfo.read(_db, "places");
        if (! _places_infoPlaces.equals(_places_existingPlaces)) {
          throw new IllegalStateException("Migration didn't properly handle places(com.talrovan.Intelsys.models.places.Place).\n"
                  + " Expected:\n" + _places_infoPlaces + "\n"
                  + " Found:\n" + _places_existingPlaces);
        }
      }
    }, "8cc67f9acc09fc36ff9e55447570a3e3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory from the configuration builds the helper around the callback above, under the
    // configured database name.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Room 1.1's runtime asks for this; it empties both tables in one transaction.
    super.assertNotMainThread();
    // Opening the writable database runs create or migrate first if needed, before the deletes.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction. endTransaction in the finally block rolls back unless
      // setTransactionSuccessful was reached, so a failure leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cars`");
      _db.execSQL("DELETE FROM `places`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to these two tables notify observers; the names must match the entity tables created
    // above.
    return new InvalidationTracker(this, "cars","places");
  }

  @Override
  public CarDao carDao() {
    // Double-checked locking: the fast path skips the lock once _carDao is set, and the second
    // check inside synchronized keeps two threads from each making a CarDao_Impl.
    if (_carDao != null) {
      return _carDao;
    } else {
      synchronized(this) {
        if(_carDao == null) {
          _carDao = new CarDao_Impl(this);
        }
        return _carDao;
      }
    }
  }

  @Override
  public PlaceDao placeDao() {
    // Uses the same lazy, locked creation as carDao() on the same monitor.
    if (_placeDao != null) {
      return _placeDao;
    } else {
      synchronized(this) {
        if(_placeDao == null) {
          _placeDao = new PlaceDao_Impl(this);
        }
        return _placeDao;
      }
    }
  }
}
