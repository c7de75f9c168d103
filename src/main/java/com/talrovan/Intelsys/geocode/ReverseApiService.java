/*
 * Retrofit endpoint that sends lat and lon as query parameters to reverse.php and emits the parsed
 * ReverseGeocodeResponse.
 */
package com.talrovan.Intelsys.geocode;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface ReverseApiService {

    @GET("reverse.php")
    Observable<ReverseGeocodeResponse> getReverse(
            @Query("lat") Double lat,
            @Query("lon") Double lon);

}
