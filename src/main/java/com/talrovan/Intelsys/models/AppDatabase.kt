/*
 * Room database that holds the cars and places tables, with Converters registered for column types
 * Room cannot store directly; each table is reached through its abstract DAO accessor.
 */
package com.talrovan.Intelsys.models

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.cars.CarDao
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.models.places.PlaceDao

/**
 * exportSchema = false stops Room from writing a schema JSON file at build time.
 */
@Database(version = 2, entities = [Car::class, Place::class], exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase: RoomDatabase() {

    companion object {
        const val NAME = "skyfms.db"
    }

    abstract fun carDao(): CarDao
    abstract fun placeDao(): PlaceDao
}
