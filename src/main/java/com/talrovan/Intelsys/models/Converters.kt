/*
 * Room type converters that store Date as epoch milliseconds and a list of coordinate pairs as a
 * Gson JSON string. Each read converter undoes its write converter, and a null input gives null
 * back.
 */
package com.talrovan.Intelsys.models

import android.arch.persistence.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let {
            return Date(value)
        }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromLocationList(list: List<Pair<Double, Double>>?): String? {
        return list?.let {
            val gson = Gson()
            gson.toJson(list)
        }
    }

    @TypeConverter
    fun fromSerializedLocationList(serializedLocationList: String?): List<Pair<Double, Double>>? {
        return serializedLocationList?.let {
            // The TypeToken keeps the generic element type, which Gson needs to rebuild
            // Pair<Double, Double> items instead of untyped maps.
            val listType = object : TypeToken<List<Pair<Double, Double>>>() {}.type
            val gson = Gson()
            gson.fromJson(serializedLocationList,  listType)
        }
    }
}
