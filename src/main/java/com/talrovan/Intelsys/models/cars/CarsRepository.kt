/*
 * Keeps a local car table in sync with a positions service and exposes it as database streams.
 * getAllCars starts a background refresh and returns the DAO stream at once. The refresh maps each
 * response entry through Num.toCar and inserts the results into the DAO. A BehaviorSubject flag
 * lets only one request run at a time. Failures are logged, shown to the user, sent to Crashlytics
 * and turned into false.
 */
package com.talrovan.Intelsys.models.cars

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.api.services.Num
import com.talrovan.Intelsys.db
import com.talrovan.Intelsys.extensions.safeLet
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object CarsRepository {

    private val TAG = CarsRepository::class.java.simpleName

    private val carDao = db.carDao()

    private val disposables = CompositeDisposable()

    /**
     * Starts as false, so the non-null read in refreshCars has a value on the first call.
     */
    private val isCarGetterExecuting: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun getAllCars(): Flowable<List<Car>> {
        // Fire-and-forget: the subscription is held in disposables, and the DAO stream below is
        // returned without waiting for the network call.
        refreshCars()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { disposableToAdd ->
                    disposables.add(disposableToAdd)
                }
                .subscribe()
        return carDao.loadAll()
    }

    fun getCar(id: Int): Flowable<Car> {
        return carDao.load(id)
    }

    fun refreshCars(): Single<Boolean> {
        // Don't run multiple getPositions requests in parallel; the flag is set at once, so a
        // second call before the first one subscribes is skipped too. It is cleared on success
        // and on error; a disposed request leaves it true and blocks later refreshes.
        if (!isCarGetterExecuting.value!!) {
            isCarGetterExecuting.onNext(true)
            return HttpApi
                    .carsService
                    .getPositions()
                    .subscribeOn(Schedulers.io())
                    .map { it.nums?.mapNotNull { num -> num.toCar() } ?: listOf() }
                    .doOnSuccess { currentCars ->
                        isCarGetterExecuting.onNext(false)
                        // The flag is cleared before the insert, so if the insert throws, the
                        // error reaches doOnError and the flag still ends as false.
                        carDao.insert(*currentCars.toTypedArray())
                    }
                    .doOnError { e ->
                        Log.e(TAG, "error refreshing cars", e)
                        isCarGetterExecuting.onNext(false)
                        UserMessaging.sendError(R.string.common_error_could_not_load_cars)
                        Crashlytics.logException(e)
                    }
                    .map { true }
                    .onErrorReturn { false }
        }

        Log.w(TAG, "getpositions already running")
        // A skipped refresh and a failed one both give false, so callers cannot tell them apart.
        return Single.just(false)
    }

    fun clearData() {
        // Only the table is cleared; the refresh flag and held subscriptions stay as they are.
        carDao.deleteAll()
    }
}

fun Num.toCar(): Car? {
    // Returns null unless both the vehicle id and registration number are present, so a Num
    // without extended_car_info is skipped. hydr and ignition count as true only when equal to 1.
    return safeLet(
            vcar_id?.id,
            extended_car_info?.carRegNo
    ) { vehicleId, carRegNo ->
        Car(
                vehicleId,
                carRegNo,
                device_removed ?: false,
                lat,
                lon,
                speed,
                fuel_in_tank?.liters?.toDouble(),
                fuel_in_tank?.time,
                hydr == 1,
                iotypes?.any { ioType -> ioType.type == "hydraulics" } ?: false,
                ignition == 1,
                udate,
                lasttime_anydata,
                ignition_date ?: 0,
                extended_car_info?.carModel,
                extended_car_info?.carUserName,
                extended_car_info?.driverName,
                extended_car_info?.driverSurname,
                on_cheap_op ?: false
        )
    }
}
