/*
 * Builds one shared Retrofit client for the fleet server and hands out the four service interfaces
 * made from it. init stores the base URL. The client and each service are lazy, so the client is
 * built on the first use of a service, and init must have run by then or reading baseUrl throws.
 * Every call shares one cookie jar, which clearCookies empties. An interceptor reports each 403
 * reply to the stream behind isInvalidSession, and MarkerConverterFactory parses reply bodies
 * according to the marker annotation on the service method.
 */
package com.talrovan.Intelsys.api

import android.content.Context
import com.google.gson.GsonBuilder
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.api.services.CarData
import com.talrovan.Intelsys.api.services.CarDataDeserializer
import com.talrovan.Intelsys.api.services.CarsApiService
import com.talrovan.Intelsys.api.services.FcmApiService
import com.talrovan.Intelsys.api.services.LoginApiService
import com.talrovan.Intelsys.api.services.PlacesApiService
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.lang.reflect.Type

/**
 * Retrofit services of the fleet server. init must run (App.onCreate) before a service is used.
 */
object HttpApi {

    /**
     * Set by init to the configured server domain plus "/client_www/". Retrofit rejects a base URL
     * that does not end in a slash.
     */
    private lateinit var baseUrl: String

    /**
     * Shared by the calls of every service, so cookies it keeps from one reply can go out with the
     * next call of any service.
     */
    private val cookieJar = GreedyCookieJar()

    /**
     * Emits once for every response with status 403, from the OkHttp thread that received it.
     */
    private val invalidSession = PublishSubject.create<Int>().toSerialized()

    private val retrofit: Retrofit by lazy {
        // The interceptor passes each reply through unchanged and only peeks at its code, so a 403
        // still reaches the caller. toSerialized on the subject lets several OkHttp threads call
        // onNext at the same time without breaking serial emission.
        val client = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor { chain ->
                    chain.proceed(chain.request()).also { if (it.code == 403) invalidSession.onNext(it.code) }
                }
                .build()
        // Only the marker factory is registered, so it decides every response body. The RxJava2
        // adapter lets service methods return Rx types.
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(MarkerConverterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Each service proxy is created on first access and reused afterwards.
     */
    val loginService: LoginApiService by lazy { retrofit.create(LoginApiService::class.java) }
    val carsService: CarsApiService by lazy { retrofit.create(CarsApiService::class.java) }
    val fcmService: FcmApiService by lazy { retrofit.create(FcmApiService::class.java) }
    val placesService: PlacesApiService by lazy { retrofit.create(PlacesApiService::class.java) }

    /**
     * Has to run before the first access to any service. A later call changes nothing, because the
     * lazy client keeps the URL it was built with.
     */
    fun init(context: Context) {
        baseUrl = context.getString(R.string.config_server_domain) + "/client_www/"
    }

    /**
     * A PublishSubject keeps no history, so a subscriber only sees the 403s that arrive after it
     * subscribes.
     */
    fun isInvalidSession(): Observable<Int> = invalidSession

    /**
     * Later calls go out without the cookies the jar held.
     */
    fun clearCookies() = cookieJar.clear()

    /**
     * Parses a reply as JSON when its method has @Json, as XML with @Xml, else as a plain String.
     */
    private object MarkerConverterFactory : Converter.Factory() {
        // Gson with a custom deserializer for CarData; every other type uses Gson's default
        // mapping.
        private val json = GsonConverterFactory.create(GsonBuilder()
                .registerTypeAdapter(CarData::class.java, CarDataDeserializer())
                .create())
        // Non-strict: the server's XML carries attributes the model classes do not declare.
        @Suppress("DEPRECATION")
        private val xml = SimpleXmlConverterFactory.createNonStrict()
        // Scalars converts only String, primitive and boxed reply types, and returns null for any
        // other type.
        private val plain = ScalarsConverterFactory.create()

        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>,
                                           retrofit: Retrofit): Converter<ResponseBody, *>? {
            // When a method carries both markers, @Json wins because it is tested first.
            val factory = when {
                annotations.any { it is Json } -> json
                annotations.any { it is Xml } -> xml
                else -> plain
            }
            // If the chosen factory returns null, Retrofit finds no converter for the method,
            // since no other factory is registered.
            return factory.responseBodyConverter(type, annotations, retrofit)
        }
    }
}
