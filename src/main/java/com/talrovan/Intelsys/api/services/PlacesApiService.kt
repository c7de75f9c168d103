/*
 * Declares the Retrofit call that fetches all map objects as one JSON response.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface PlacesApiService {
    @Json
    @GET("index.php?tool=easyMap&action=getObjects&silent=1")
    fun getAllPlaces(@Query("limit") limit: Int = 3000): Single<PlacesResult>
}
