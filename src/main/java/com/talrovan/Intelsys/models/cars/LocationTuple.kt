/*
 * Holds a mutable latitude and longitude pair as two doubles.
 */
package com.talrovan.Intelsys.models.cars

data class LocationTuple(var lat: Double, var lng: Double)
