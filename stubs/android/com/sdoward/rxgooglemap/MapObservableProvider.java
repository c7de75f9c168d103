// Stand-in for rxgooglemap's MapObservableProvider: RxJava 1 Observables over a SupportMapFragment's GoogleMap
// (map ready, then map clicks), built on the Google Maps stand-in.
package com.sdoward.rxgooglemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import rx.Observable;
import rx.subscriptions.Subscriptions;

public class MapObservableProvider {
    private final Observable<GoogleMap> mapReadyObservable;

    public MapObservableProvider(final SupportMapFragment mapFragment) {
        mapReadyObservable = Observable.unsafeCreate(subscriber -> mapFragment.getMapAsync(map -> {
            if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(map);
                subscriber.onCompleted();
            }
        }));
    }

    /** Emits the map once it is ready, then completes. */
    public Observable<GoogleMap> getMapReadyObservable() {
        return mapReadyObservable;
    }

    /** Emits every tap on the map; unsubscribing removes the click listener. */
    public Observable<LatLng> getMapClickObservable() {
        return mapReadyObservable.flatMap(map -> Observable.unsafeCreate(subscriber -> {
            map.setOnMapClickListener(point -> {
                if (!subscriber.isUnsubscribed()) subscriber.onNext(point);
            });
            subscriber.add(Subscriptions.create(() -> map.setOnMapClickListener(null)));
        }));
    }
}
