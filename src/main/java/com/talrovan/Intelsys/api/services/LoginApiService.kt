/*
 * Retrofit calls for signing in by posting user and pass as form fields, plus fetching the client
 * config as JSON and the main page as raw text.
 */
package com.talrovan.Intelsys.api.services

import com.talrovan.Intelsys.api.Json
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginApiService {
    @FormUrlEncoded
    @POST("index.php?authorising=1&silent=1")
    fun login(@Field("user") username: String, @Field("pass") password: String): Single<String>

    @Json
    @GET("index.php?silent=1&tool=easyMap&subtool=google&action=get_client_config")
    fun getClientConfig(): Single<ApiClientConfig>

    @GET("index.php")
    fun getMainPage(): Single<String>
}
