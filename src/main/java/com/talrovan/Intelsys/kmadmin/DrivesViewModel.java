package com.talrovan.Intelsys.kmadmin;

import android.arch.lifecycle.ViewModel;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.geocode.GeocodeRepository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DrivesViewModel extends ViewModel {
    private static final String TAG = DrivesViewModel.class.getName();

    /** Represents a date range. */
    private static class DateRange {
        Date start;
        Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    /** Most recently set api client. */
    private ApiClient apiClient;
    /** Most recently set car id. */
    private Integer carId;
    private CompositeDisposable disposableBag = new CompositeDisposable();

    /** Holds most recently selected date range. */
    private BehaviorProcessor<DateRange> dateRangeProcessor = BehaviorProcessor.create();
    /** Holds most recently retrieved drives. */
    private BehaviorProcessor<List<Drive>> drivesProcessor = BehaviorProcessor.create();
    /** Indicates if a get-drives-op is executing. */
    private BehaviorProcessor<Boolean> isGetDrivesExecuting = BehaviorProcessor.createDefault(false);
    /** Indicates if a set-private-km-op is executing. */
    private BehaviorProcessor<Boolean> isSetPrivateDistanceExecuting = BehaviorProcessor.createDefault(false);
    /** Holds error messages. */
    private PublishProcessor<ErrorMessage> errorMessagesProcessor = PublishProcessor.create();
    /** Built by the first isLoading() call and shared by later ones. */
    private BehaviorSubject<Boolean> isLoadingSubject;

    /**
     * Each new date range reloads the list. Ranges set before an api client exists are skipped
     * here and are loaded later through getDrives().
     */
    public DrivesViewModel() {
        DrivesViewModel model = this;
        // retriggers loading on each new date range once an api client is set
        disposableBag.add(dateRangeProcessor.toObservable()
                .filter(dateRange -> model.apiClient != null)
                .subscribe(dateRange -> model.loadDrives()));
    }

    /* package-private */ void setCar(Integer id) {
        carId = id;
    }

    /* package-private */ void setApiClient(ApiClient client) {
        apiClient = client;
    }

    /* package-private */ void setDateRange(Date start, Date end) {
        // clear data and retrigger
        drivesProcessor.onNext(new ArrayList<>());
        dateRangeProcessor.onNext(new DateRange(start, end));
    }

    /* package-private */ BehaviorSubject<Boolean> isLoading() {
        // The result is true while either a fetch or a save is running. One subject is built on
        // the first call and shared. Because both processors have defaults, getValue() is non-null
        // right after subscription.
        if (isLoadingSubject == null) {
            Observable<Boolean> observable = Observable.combineLatest(
                    isGetDrivesExecuting.toObservable(),
                    isSetPrivateDistanceExecuting.toObservable(),
                    (isGetExecuting, isSetExecuting) -> isGetExecuting || isSetExecuting);
            isLoadingSubject = BehaviorSubject.create();
            observable.subscribe(isLoadingSubject);
        }
        return isLoadingSubject;
    }

    /* package-private */ Observable<Boolean> isNoData() {
        // "No data" is reported only when the list is empty and nothing is loading, so the label
        // does not flash during a reload.
        return Observable.combineLatest(
                drivesProcessor.toObservable(),
                isLoading(),
                (drives, isLoading) -> drives.isEmpty() && !isLoading);
    }

    /* package-private */ Observable<List<Drive>> getDrives() {
        // This starts a fetch when the list is first requested. Callers still receive the current
        // list, because drivesProcessor replays its latest value.
        loadDrives();
        return drivesProcessor.toObservable();
    }

    /* package-private */ Observable<ErrorMessage> getErrors() {
        return errorMessagesProcessor.toObservable();
    }

    /**
     * Performs a call to store the given private distance (km).
     *
     * Returns `true` when the server answered with code 200, `false` otherwise.
     */
    /* package-private */ Single<Boolean> submitPrivate(Drive drive, Double privateKm) {
        Log.i(TAG, "storing private km...");

        if (apiClient == null) {
            Log.e(TAG, "api client is not set");
            return Single.just(false);
        }

        // The check stops a second save from starting while one is in flight. The log message
        // names the wrong operation.
        if (isSetPrivateDistanceExecuting.getValue()) {
            Log.e(TAG, "another get drives op is running");
            return Single.just(false);
        }

        if (carId == null) {
            Log.e(TAG, "no car selected");
            return Single.just(false);
        }

        DrivesViewModel model = this;

        // carId and apiClient are read when the call is made, not when it is subscribed.
        return apiClient.callSetPrivateKm(carId, drive.fieldId, drive.start, drive.end, privateKm)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) // final actions on main thread
                .doOnSubscribe(disposable -> {
                    model.disposableBag.add(disposable);
                    model.isSetPrivateDistanceExecuting.onNext(true);
                })
                .doOnError(error -> {
                    model.isSetPrivateDistanceExecuting.onNext(false);
                    Log.e(TAG, "failed storing private km", error);
                    Crashlytics.logException(error);
                    model.errorMessagesProcessor.onNext(new ErrorMessage(R.string.distance_admin_error_could_not_store_private));
                })
                .doOnSuccess(_result -> model.isSetPrivateDistanceExecuting.onNext(false))
                .map(result -> {
                    // The list is reloaded after any server answer, including a non-200 code.
                    model.loadDrives();
                    return result.code == 200;
                })
                // A failed save ends as false, which the dialog reports, not as an unhandled error.
                .onErrorReturnItem(false)
                // A dialog closed during the save drops only the result; the save still ends here.
                .cache();
    }

    private Single<List<Drive>> requestDrives(Date start, Date end) {
        DrivesViewModel model = this;

        // Each drive is geocoded concurrently, so the list that comes out is not in server order.
        // loadDrives sorts it afterward.
        return apiClient.callGetKmAdmin(carId, start, end)
                .subscribeOn(Schedulers.io())
                .map(result -> new JSONObject(result.getContent()).getJSONArray("rows")) // parse drives
                .map(rows -> DriveFactory.fromJson(rows))
                .flatMapObservable(drives -> Observable.fromArray(drives.toArray(new Drive[drives.size()])))
                .flatMapSingle(drive -> model.fixAddress(drive)) // fix drive's address
                .toList();
    }

    /** Returns Pair(lat, lon) or null on failure to extract. */
    @Nullable
    private static Pair<Double, Double> extractCoords(String address) {
        // The pattern matches signed numbers with an optional decimal part. The first two numbers
        // found are taken as lat and lon. For example, "lat: 52.1 lon: -4.3" gives (52.1, -4.3).
        Pattern p = Pattern.compile("(([+-])?([0-9]+(\\.?[0-9]+)))");
        Matcher m = p.matcher(address);

        try {
            // find latitude and longitude
            if (m.find()) {
                String latStr = m.group(1).trim();

                if (m.find()) {
                    String lonStr = m.group(1).trim();
                    return new Pair<>(Double.parseDouble(latStr), Double.parseDouble(lonStr));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "failed extracting coords", ex);
            Crashlytics.logException(ex);
        }

        return null;
    }

    /**
     * Fixes given drive's adress if necessary and returns the (potentially adjusted) drive.
     */
    private Single<Drive> fixAddress(Drive drive) {
        // an address containing "lat" and "lon" is treated as raw coordinates
        Observable<Boolean> fixStart;
        // If geocoding fails, the raw address text is kept, as when the coordinates cannot be parsed.
        if (drive.addressStart.contains("lat") && drive.addressStart.contains("lon")) {
            Pair<Double, Double> coords = extractCoords(drive.addressStart);
            if (coords != null) {
                fixStart = GeocodeRepository.getInstance().getDisplayName(coords.first, coords.second)
                        .map(newAddress -> {
                            drive.addressStart = newAddress;
                            // return some value to make Rx compile
                            return true;
                        })
                        .onErrorReturnItem(false);
            } else {
                Log.e(TAG, "wanted to reverse geocode but could not extract coords");
                // The coordinates could not be parsed, so the raw address text is kept unchanged.
                fixStart = Observable.just(false);
            }
        } else {
            fixStart = Observable.just(true);
        }

        Observable<Boolean> fixEnd;
        if (drive.addressEnd.contains("lat") && drive.addressEnd.contains("lon")) {
            Pair<Double, Double> coords = extractCoords(drive.addressEnd);
            if (coords != null) {
                fixEnd = GeocodeRepository.getInstance().getDisplayName(coords.first, coords.second)
                        .map(newAddress -> {
                            drive.addressEnd = newAddress;
                            // return some value to make Rx compile
                            return true;
                        })
                        .onErrorReturnItem(false);
            } else {
                fixEnd = Observable.just(false);
            }
        } else {
            fixEnd = Observable.just(true);
        }

        // single(false) covers an empty source, so zip always receives one value from each side.
        // The flags are ignored and the same drive object, possibly mutated, is returned.
        return Single.zip(fixStart.take(1).single(false), fixEnd.take(1).single(false),
                (isSuccessStart, isSuccessEnd) -> drive);
    }

    /** Sends request to get drives. Result becomes available in drives-processor. */
    private void loadDrives() {
        Log.i(TAG, "loading drives...");

        if (apiClient == null) {
            Log.e(TAG, "api client is not set");
            return;
        }

        // Only one fetch runs at a time. A request made during a fetch is dropped; a range set
        // meanwhile is loaded when that fetch ends.
        if (isGetDrivesExecuting.getValue()) {
            Log.e(TAG, "another get drives op is running");
            return;
        }

        if (carId == null) {
            Log.e(TAG, "no car selected");
            return;
        }

        // The latest range is read when the fetch starts, and again when it ends.
        DateRange dateRange = dateRangeProcessor.getValue();
        if (dateRange == null) {
            Log.e(TAG, "no date range specified");
            return;
        }

        requestDrives(dateRange.start, dateRange.end)
                .observeOn(AndroidSchedulers.mainThread()) // final actions on main thread
                .map(drives -> {
                    // sort ascending by date
                    Collections.sort(drives, (l, r) -> l.start.compareTo(r.start));
                    return drives;
                })
                .subscribe(new SingleObserver<List<Drive>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposableBag.add(d);
                        // The flag is set in onSubscribe, which runs synchronously before the
                        // request is sent.
                        isGetDrivesExecuting.onNext(true);
                    }

                    @Override
                    public void onSuccess(@NonNull List<Drive> drives) {
                        isGetDrivesExecuting.onNext(false);
                        // drives of a range left during the fetch are not shown; the new one loads
                        if (dateRangeProcessor.getValue() != dateRange) {
                            loadDrives();
                            return;
                        }
                        drivesProcessor.onNext(drives);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        isGetDrivesExecuting.onNext(false);
                        Log.e(TAG, "error getting drives", e);
                        if (dateRangeProcessor.getValue() != dateRange) {
                            loadDrives();
                            return;
                        }
                        errorMessagesProcessor.onNext(new ErrorMessage(R.string.distance_admin_error_could_not_load_drives));
                    }
                });
    }

    @Override
    protected void onCleared() {
        // Disposing cancels in-flight requests, so no callbacks fire after the view model is
        // cleared.
        disposableBag.dispose();
        super.onCleared();
    }


    static class ErrorMessage {
        Integer resId;

        ErrorMessage(Integer resId) {
            this.resId = resId;
        }
    }

}
