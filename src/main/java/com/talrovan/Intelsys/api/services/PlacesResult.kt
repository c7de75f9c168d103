/*
 * Wraps the JSON `objects` array as a list of `PlaceResult`.
 */
package com.talrovan.Intelsys.api.services

import com.google.gson.annotations.SerializedName

data class PlacesResult(@SerializedName("objects") val places: List<PlaceResult>)
