/*
 * Holds one fence read from JSON: its name, group_id, and nested lists of ApiLatLng points.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiFence(
        val name: String,
        @SerializedName("group_id") val groupId: Int,
        val coords: List<List<ApiLatLng>>
)
