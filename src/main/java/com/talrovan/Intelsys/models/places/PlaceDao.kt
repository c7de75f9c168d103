/*
 * Room data access for the "places" table. Reads return Flowables, which emit again whenever the
 * table changes.
 */
package com.talrovan.Intelsys.models.places

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import io.reactivex.Flowable

@Dao
interface PlaceDao {
    @Query("DELETE FROM places")
    fun deleteAllPlaces()

    @Query("SELECT * FROM places")
    fun getAllPlaces(): Flowable<List<Place>>

    /**
     * A Flowable of a single row emits nothing while no place has this id.
     */
    @Query("SELECT * FROM places WHERE id = :id")
    fun getPlace(id: Int): Flowable<Place>

    /**
     * REPLACE overwrites any stored place with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaces(vararg places: Place)

    @Update
    fun updatePlaces(vararg places: Place)
}
