/*
 * Room DAO for the cars table. Reads return RxJava Flowables that emit again when the table
 * changes, while the write methods run as plain blocking calls.
 */
package com.talrovan.Intelsys.models.cars

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import io.reactivex.Flowable

@Dao
interface CarDao {

    @Query("SELECT * FROM cars")
    fun loadAll(): Flowable<List<Car>>

    @Query("SELECT * FROM cars WHERE id = :id")
    fun load(id: Int): Flowable<Car>

    /**
     * REPLACE overwrites any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg cars: Car)

    @Update
    fun update(vararg cars: Car)

    @Query("SELECT lat, lng FROM cars WHERE id = :id")
    fun loadLocation(id: Int): Flowable<LocationTuple>

    @Query("DELETE FROM cars")
    fun deleteAll()
}
