package com.talrovan.Intelsys.models.places

import android.util.Log

import com.crashlytics.android.Crashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.api.HttpApi
import com.talrovan.Intelsys.db

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object PlacesRepository {
    private val TAG = PlacesRepository::class.java.simpleName
    private val placeDao = db.placeDao()
    /**
     * Starts false so the first refresh always runs; true only while a request is in flight.
     */
    private val isPlacesRefreshExecuting = BehaviorSubject.createDefault<Boolean>(false)
    private val disposables = CompositeDisposable()

    /**
     * Starts a background refresh and returns the stored rows at once; the database emits again
     * when refreshed rows are written.
     */
    fun getAllPlaces(): Flowable<List<Place>> {
        refreshPlaces()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { disposables.add(it) }
                .subscribe()
        return placeDao.getAllPlaces()
    }

    fun getPlace(id: Int) = placeDao.getPlace(id)

    // Skips the request while another refresh is still running
    fun refreshPlaces(): Single<Boolean> {
        // The flag is set when this method is called, so a second call before the first one
        // subscribes is skipped too.
        return if (!isPlacesRefreshExecuting.value!!) {
            isPlacesRefreshExecuting.onNext(true)
            HttpApi.placesService.getAllPlaces()
                    .subscribeOn(Schedulers.io())
                    .map { placesResult -> placesResult.places.map { Place(it) }.toTypedArray() }
                    .doOnSuccess {
                        // Writes on the io thread before clearing the flag, so a new refresh
                        // cannot overlap this insert.
                        placeDao.insertPlaces(*it)
                        isPlacesRefreshExecuting.onNext(false)
                    }
                    .doOnError {
                        Log.e(TAG, "could not refresh places", it)
                        UserMessaging.sendError(R.string.common_error_could_not_load_places)
                        Crashlytics.logException(it)
                        // Clears the flag on failure too, a failed insert included, otherwise no
                        // later refresh would ever run.
                        isPlacesRefreshExecuting.onNext(false)
                    }
                    .map { true }
                    .onErrorReturn { false }
        }
        else {
            // A skipped refresh reports false, the same as a failed one.
            Single.just(false)
        }
    }

    fun clearData() = placeDao.deleteAllPlaces()
}
