/*
 * Room entity for one tracked vehicle: position, speed, fuel, hydraulics and ignition data. Its
 * helpers derive a display name, whether it is moving, its hydraulics state and when its current
 * standstill began.
 */
package com.talrovan.Intelsys.models.cars

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import org.joda.time.DateTime

@Entity(tableName = "cars")
data class Car(
        @PrimaryKey var id: Int = 0,
        @ColumnInfo(name="reg_no", index = true) var regNo: String,
        @ColumnInfo(name="is_removed") var isRemoved: Boolean,
        var lat: Double? = null,
        var lng: Double? = null,
        var speed: Float? = null,
        var fuel: Double? = null,
        @ColumnInfo(name="fuel_time")
        var fuelTime: Long? = null,
        @ColumnInfo(name="hydraulics_io")
        var hydraulicsIO: Boolean = false,
        @ColumnInfo(name="hydraulics_enabled")
        var hasHydraulics: Boolean = false,
        var ignition: Boolean,
        @ColumnInfo(name="last_updated")
        var lastUpdated: Long? = null,
        @ColumnInfo(name="last_updated_any")
        var lastUpdatedAny: Long? = null,
        @ColumnInfo(name="last_ignition")
        var lastIgnition:Long = 0,
        @ColumnInfo(name="car_model")
        var carModel: String? = null,
        @ColumnInfo(name="car_name")
        var carName: String? = null,
        @ColumnInfo(name="driver_name")
        var driverName: String? = null,
        @ColumnInfo(name="driver_surname")
        var driverSurname: String? = null,
        @ColumnInfo(name="is_cheap_op")
        var isCheapOp: Boolean = false,
) {

        /**
         * Falls back from carName to carModel to regNo, so a car with no name and no model shows
         * its registration number.
         */
        fun getHumanName(): String {
                return carName ?: carModel ?: regNo
        }

        fun isMovementOfADrivingCar(): Boolean {
                // A null speed counts as not moving.
                return speed != null && speed!! >= 1
        }

        fun getHydraulicsState(): Boolean? {
                // Null means the car has no hydraulics, which keeps that case apart from
                // hydraulics switched off.
                return if (hasHydraulics) { hydraulicsIO } else null
        }

        fun getStartTimeOfLastStanding(): DateTime {
                // Timestamps are seconds. For cheap-op cars, lastIgnition wins when lastUpdated is
                // null, or when the car is still, ignition is off, lastIgnition is non-zero and
                // not after lastUpdated. Example: lastUpdated=500, lastIgnition=400, still and off
                // gives 400.
                val seconds: Long = if (isCheapOp) {
                        if (lastUpdated == null || (!isMovementOfADrivingCar() && !ignition && lastIgnition != 0L && lastUpdated!! >= lastIgnition)) {
                                lastIgnition
                        } else {
                                lastUpdated!!
                        }
                } else {
                        if (lastUpdated == null || !ignition) {
                                lastIgnition
                        } else {
                                lastUpdated!!
                        }
                }
                // Seconds times 1000 gives the milliseconds DateTime expects.
                return DateTime(seconds * 1000)
        }
}
