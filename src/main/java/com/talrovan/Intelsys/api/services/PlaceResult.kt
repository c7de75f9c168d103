/*
 * Holds one map object from the places JSON, which Gson reads into this class.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the JSON keys `obj_id`, `lon`, `group_id` and `picture_path` onto these differently
 * named properties.
 */
data class PlaceResult(@SerializedName("obj_id") val id: Int,
                             val lat: Double,
                             @SerializedName("lon") val lng: Double,
                             var name: String,
                             @SerializedName("group_id") var groupId: Int,
                             @SerializedName("picture_path") var picturePath: String?,
                             var description: String?)
