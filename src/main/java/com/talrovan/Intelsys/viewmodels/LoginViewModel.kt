/*
 * Drives user sign-in as a view model. login sends the credentials to the HTTP login service, then
 * in turn syncs the FCM token, loads the client config and preloads cars, and each flatMap ignores
 * the value before it. Two BehaviorSubjects carry state to observers: isLoginExecuting backs
 * isLoading and blocks overlapping calls, and isLoggedIn reports the outcome. On success the
 * credentials go to prefs and UserMessaging gets a confirmation; on failure the error is mapped to
 * a user message. Building the view model can start a login at once from saved preferences.
 */
package com.talrovan.Intelsys.viewmodels

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.talrovan.Intelsys.BuildConfig
import com.talrovan.Intelsys.ClientConfig
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.extensions.safeLet
import com.talrovan.Intelsys.models.cars.CarsRepository
import com.talrovan.Intelsys.prefs
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import retrofit2.HttpException
import java.io.IOException

class LoginViewModel : ContentLoadingViewModel() {
    companion object {
        internal val TAG = LoginViewModel::class.java.simpleName
    }

    /**
     * Holds the in-flight login subscription so onCleared can dispose it.
     */
    private val disposables = CompositeDisposable()

    /**
     * Starts false so value!! in login always has a value; new observers get the latest state at
     * once.
     */
    private val isLoginExecuting = BehaviorSubject.createDefault(false)

    private val isLoggedIn = BehaviorSubject.createDefault(false)

    init {
        // Logs in automatically with the saved credentials when remember-me is on; remember is
        // left null, so the stored flag is not rewritten.
        safeLet(prefs.lastUsername, prefs.lastPassword, prefs.rememberMe) { username, password, rememberMe ->
            if(rememberMe && !username.isBlank() && !password.isBlank()) {
                login(username, password)
            }
        }
    }

    fun isLoggedIn(): Observable<Boolean> =
            isLoggedIn

    /**
     * Only the "skybrake" flavor adds a prefix, e.g. "driver1" is sent as "skybrake:driver1";
     * other flavors send the name unchanged, and prefs keep the unprefixed name.
     */
    private fun sanitizeUsername(username: String) = when (BuildConfig.FLAVOR) {
        "skybrake" -> "skybrake:$username"
        else -> username
    }

    fun login(username: String, password: String, remember: Boolean? = null) {

        // A call made while the flag is true is only logged and dropped; doOnSubscribe raises the
        // flag and both terminal callbacks lower it.
        if(!isLoginExecuting.value!!) {
            // The Disposable returned by subscribeBy is not kept; doOnSubscribe adds the upstream
            // disposable to disposables instead.
            @Suppress("CheckResult")
            HttpApi.loginService.login(sanitizeUsername(username), password)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { disposable ->
                        disposables.add(disposable)
                        isLoginExecuting.onNext(true)
                    }
                    .flatMap {
                        // A failed or skipped token sync gives false rather than an error, so
                        // login goes on; the outcome is only logged.
                        syncFcmToken()
                                .doOnSuccess { status ->
                                    if (status) {
                                        Log.d(TAG, "FCM token sync OK")
                                    } else {
                                        Log.e(TAG, "Failed syncing FCM token")
                                    }
                                }
                    }
                    .flatMap { ClientConfig.getConfig().doOnSuccess {  Log.d(TAG, "client config loaded") }}
                    .flatMap {
                        // A false result is only logged; the chain still reaches onSuccess.
                        preloadCars()
                                .doOnSuccess { status ->
                                    if (status) {
                                        Log.d(TAG, "Cars preloaded OK")
                                    } else {
                                        Log.e(TAG, "Failed to preload cars")
                                    }
                                }
                    }
                    .subscribeBy(
                            onError = {
                                Log.e(TAG, "error logging in", it)

                                isLoginExecuting.onNext(false)
                                isLoggedIn.onNext(false)

                                when (it) {
                                    is IOException -> UserMessaging.sendError(R.string.common_error_network_error)

                                    is HttpException -> {
                                        // 403 maps to wrong credentials, 500–599 to a server
                                        // error, and any other code, e.g. 404, to the unknown
                                        // error.
                                        when (it.code()) {
                                            403 -> UserMessaging.sendError(R.string.login_error_wrong_credentials)
                                            in 500..599 -> UserMessaging.sendError(R.string.common_error_server_error)
                                            else -> UserMessaging.sendError(R.string.common_error_unknown)
                                        }
                                    }

                                    else -> UserMessaging.sendError(R.string.common_error_unknown)
                                }
                            },

                            onSuccess = {
                                isLoggedIn.onNext(true)

                                prefs.lastUsername = username
                                // rememberMe first: the password is stored only when it is set
                                remember?.let {
                                    // Updated only when the caller passed a non-null flag; the
                                    // init auto-login passes none, so the saved setting stays.
                                    prefs.rememberMe = remember
                                }
                                prefs.lastPassword = password

                                UserMessaging.sendMessage(R.string.login_logged_in)

                                isLoginExecuting.onNext(false)
                            }
                    )

        }else {
            Log.e(TAG, "another login call already executing")
        }
    }

    private fun syncFcmToken(): Single<Boolean> {

        Log.d(TAG, "Syncing FCM token...")

        // Once a store has succeeded, later logins skip the network call.
        return if (prefs.fcmTokenSent) {
            Single.just(true)
        } else { // Token not yet sent to server

            val token = FirebaseInstanceId.getInstance().token
            // With no token yet there is nothing to send, so the result is false and login
            // proceeds.
            if (token != null) {

                Log.d(TAG, "Sending FCM token to server. UUID:" + prefs.getUuid())

                HttpApi.fcmService.storeToken(token, prefs.getUuid())
                        .subscribeOn(Schedulers.io())
                        .map { successResponse ->
                            (successResponse.status)
                                    .also {
                                        if (it) {
                                            // Set only on a true status, so a failed store is
                                            // tried again on the next login.
                                            prefs.fcmTokenSent = true
                                            Log.d(TAG, "Success: FCM store")
                                        } else {
                                            Log.e(TAG, "Failure: FCM token store [1]")
                                        }
                                    }
                        }
                        .doOnError { ex ->
                            Log.e(TAG, "Error storing FCM token", ex)
                            // The error is reported to Crashlytics, then onErrorReturn turns it
                            // into false, so this Single does not fail.
                            Crashlytics.logException(ex)
                        }
                        .onErrorReturn { false }
            } else {
                Single.just(false)
            }
        }
    }

    private fun preloadCars(): Single<Boolean> {
        Log.d(TAG, "Pre-loading cars data...")

        // Returns whatever CarsRepository reports; login treats false as non-fatal.
        return CarsRepository.refreshCars()
    }

    /**
     * The executing flag serves as the loading signal that ContentLoadingViewModel requires.
     */
    override fun isLoading(): Observable<Boolean> = isLoginExecuting

    override fun onCleared() {
        // Disposing stops an in-flight login chain when the view model is cleared.
        disposables.dispose()
        super.onCleared()
    }

}
