/*
 * Fetches the server's client configuration once and serves later requests from an in-memory copy
 * until clearCache drops it. The accessor methods map that configuration to single fields for
 * callers, including Java ones.
 */
package com.talrovan.Intelsys

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.ApiClientConfig
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object ClientConfig {

    private val TAG = ClientConfig::class.java.simpleName

    private var apiClientConfig: ApiClientConfig? = null

    /**
     * Only a successful fetch fills the cache, so after an error the next call tries the network
     * again.
     */
    fun getConfig(): Single<ApiClientConfig> {
        if (apiClientConfig != null) {
            return Single.just(apiClientConfig)
        }
        return HttpApi.loginService.getClientConfig()
                .subscribeOn(Schedulers.io())
                .map {
                    apiClientConfig = it
                    Log.d(TAG, "new client config")
                    it
                }
                .doOnError { e ->
                    Log.e(TAG, "failed loading client config", e)
                    Crashlytics.logException(e)
                }
    }

    @JvmStatic
    fun getPrivacyPolicyUrl(): Single<String> {
        // A missing URL becomes an empty string instead of an error.
        return getConfig().map { ac -> ac.privacy_policy ?: "" }
    }

    @JvmStatic
    fun getDistanceAdminEnabled(): Single<Boolean> {
        return getConfig().map { ac -> ac.editing_distance_allowed }
    }

    @JvmStatic
    fun clearCache() {
        apiClientConfig = null
        Log.d(TAG, "client config cache cleared")
    }

}
