/*
 * Retrofit calls for fences and alerts: an XML list of fences, one fence fetched by id as JSON,
 * the alert list, and creating or deleting a lock fence for a vehicle id. Each result arrives once
 * through a Single.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import com.talrovan.Intelsys.api.Xml
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface FencesApiService {
    @Xml
    @GET("index.php?tool=easyMap&silent=1&action=loadFenceList")
    fun getAll(): Single<ApiFenceList>

    @Json
    @GET("index.php?tool=easyMap&subtool=google&silent=1&action=loadFence")
    fun getFence(@Query("id") id: Int): Single<ApiFence>

    @Json
    @GET("index.php?tool=easyLogistics&subtool=skyfms_alerts&action=get_alerts&silent=1")
    fun getAlerts(): Single<List<ApiAlert>>

    @Json
    @GET("index.php?tool=easyLogistics&subtool=locked_fence&silent=1&action=delete")
    fun removeLockFence(@Query("vcar_id") boatId: Int): Single<DeleteFenceResponse>

    /**
     * A null radius leaves the radius parameter out of the request.
     */
    @Json
    @GET("index.php?tool=easyLogistics&subtool=locked_fence&silent=1&action=create")
    fun setLockFence(@Query("vcar_id") boatId: Int,
                     @Query("radius") radius: Int?): Single<CreateFenceResponse>
}
