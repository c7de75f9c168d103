package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Gson fills fields by reflection, so a key missing from the JSON can leave a non-null String here
 * as null at runtime.
 */
data class Car(
        // Reg. number
        @SerializedName("reg_no") val regNo: String,

        @SerializedName("on_cheap_op") val onCheapOp: Boolean,

        // lasttime_anydata Date
        @SerializedName("lasttime_anydata") val lastTimeAnyData: Date? = null,

        // System type
        @SerializedName("system_type") val systemType: String,

        // User object (car) id
        @SerializedName("base_object_id") val baseObjectId: Int? = null,

        // Full display name
        @SerializedName("display_name_full") val displayName: String,

        // Whether the device was removed
        @SerializedName("device_removed") val isRemoved: Boolean
)
