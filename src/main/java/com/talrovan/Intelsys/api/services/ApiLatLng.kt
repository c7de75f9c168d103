/*
 * Holds one point as latitude and longitude doubles, nested inside ApiFence coords.
 */
package com.talrovan.Intelsys.api.services

data class ApiLatLng(
        val lat: Double,
        val lon: Double
)
