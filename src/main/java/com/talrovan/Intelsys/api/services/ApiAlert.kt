/*
 * Holds one alert record read from JSON, with car_reg_nos and fence_id mapped onto Kotlin names.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class ApiAlert(
        val id: Int,
        @SerializedName("car_reg_nos") val regNumbers: List<String>,
        @SerializedName("fence_id") val fenceId: Int,
        val state: String
)
