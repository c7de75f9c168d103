/*
 * Turns a latitude/longitude pair into a readable address through one shared instance. The request
 * runs on the IO scheduler, and each reply is reduced to its display name.
 */
package com.talrovan.Intelsys.geocode;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class GeocodeRepository {

    private static final GeocodeRepository instance = new GeocodeRepository();

    public static GeocodeRepository getInstance() {
        return instance;
    }

    private GeocodeRepository() {}

    public Observable<String> getDisplayName(Double lat, Double lon) {
        return HttpApi.getInstance().getReverseWebservice().getReverse(lat, lon)
            .subscribeOn(Schedulers.io())
            .map(response -> response.displayName);
    }

}
