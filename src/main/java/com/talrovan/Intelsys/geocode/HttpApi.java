/*
 * Holds one process-wide Retrofit proxy of the reverse geocoding service, with Gson parsing and
 * RxJava2 return types. init builds it from the configured geocode URL and replaces any earlier
 * instance with a fresh client. getInstance returns null until init has run. The proxy itself is
 * reachable only from this package.
 */
package com.talrovan.Intelsys.geocode;

import android.content.Context;

import com.talrovan.Intelsys.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the reverse geocoder; init must run (App.onCreate) before getInstance.
 */
public class HttpApi {

    private static HttpApi instance;

    private final ReverseApiService reverseWebservice;

    private HttpApi(String baseUrl) {
        reverseWebservice = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ReverseApiService.class);
    }

    public static void init(Context context) {
        instance = new HttpApi(context.getString(R.string.config_geocode_url));
    }

    public static HttpApi getInstance() {
        return instance;
    }

    ReverseApiService getReverseWebservice() {
        return reverseWebservice;
    }
}
