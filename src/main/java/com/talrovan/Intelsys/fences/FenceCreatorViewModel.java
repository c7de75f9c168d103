package com.talrovan.Intelsys.fences;

import android.arch.lifecycle.ViewModel;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sdoward.rxgooglemap.MapObservableProvider;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public class FenceCreatorViewModel extends ViewModel {
	private static final String TAG = FenceCreatorViewModel.class.getCanonicalName();
	enum Mode{
		VIEW,
		EDIT_SHAPE,
		EDIT_META
	}

	private BehaviorSubject<Boolean> isSaveExecuting = BehaviorSubject.createDefault(false);
	private BehaviorSubject<Boolean> isMapLoading = BehaviorSubject.createDefault(false);
	private BehaviorSubject<Boolean> isFenceRedrawing = BehaviorSubject.createDefault(false);
	private BehaviorSubject<Mode> modeSubject = BehaviorSubject.createDefault(Mode.VIEW);
	private PublishSubject<GoogleMap> mapSubject = PublishSubject.create();
	private BehaviorSubject<Integer> mapTypeSubject = BehaviorSubject.createDefault(GoogleMap.MAP_TYPE_NORMAL);
	private PublishSubject<LatLng> mapClickSubject = PublishSubject.create();
	private ArrayList<Marker> perimeterMarkers = new ArrayList<>();
	private CompositeDisposable disposableBag = new CompositeDisposable();
	private Disposable typeChangeDisposable = null;
	private Disposable mapClickDisposable = null;
	private BehaviorSubject<Boolean> isLoadingSubject = null;

	/**
	 * Wiring happens per map emission: a new map cancels the previous map-type and map-click
	 * subscriptions so only the latest map follows the type and takes markers.
	 */
	public FenceCreatorViewModel(){

		mapSubject.subscribe(map -> {
			if(typeChangeDisposable != null && !typeChangeDisposable.isDisposed()){
				typeChangeDisposable.dispose();
			}
			// Being a BehaviorSubject, the current type is applied to the new map right away.
			mapTypeSubject.doOnSubscribe(disposable -> {
				typeChangeDisposable = disposable;
				disposableBag.add(disposable);
			}).subscribe(map::setMapType);

			// Clicks add markers only when nothing is loading, the mode is EDIT_SHAPE and the
			// point passes validation.
			if(mapClickDisposable != null && !mapClickDisposable.isDisposed()){
				mapClickDisposable.dispose();
			}
			mapClickSubject.doOnSubscribe(disposable -> {
						mapClickDisposable = disposable;
						disposableBag.add(disposable);
					})
					.filter(point -> !isLoading().getValue())
					.filter(point -> modeSubject.getValue() == Mode.EDIT_SHAPE)
					.filter(this::isAnchorPointValid)
					.subscribe(point -> {
						Marker m = map.addMarker(new MarkerOptions().position(point));
						perimeterMarkers.add(m);
					});
		});
	}

	/**
	 * Currently accepts every point; the path built from the first marker and the new point is not
	 * used.
	 */
	private Boolean isAnchorPointValid(LatLng point){
		if(perimeterMarkers.size() > 1){
			LatLng first = perimeterMarkers.get(0).getPosition();

			FencePath path = new FencePath(new LatLng[]{first,point});
		}
		return true;
	}

	BehaviorSubject<Boolean> isLoading(){
		// Loading is true while any of save, map load or fence redraw is true. The subject is
		// built on the first call and shared by later ones.
		if(isLoadingSubject == null){
			Observable<Boolean> combined = Observable.combineLatest(isSaveExecuting, Observable.combineLatest(isMapLoading, isFenceRedrawing, (a, b) -> a || b), (a, b) -> a || b);
			isLoadingSubject = BehaviorSubject.create();
			combined.subscribe(isLoadingSubject);
		}
		return isLoadingSubject;
	}

	void initMap(SupportMapFragment fragment){
		MapObservableProvider provider = new MapObservableProvider(fragment);
		// Map loading is flagged on subscribe and cleared on either completion or error, so the
		// indicator cannot stick on failure. The completion is not passed on to mapSubject, which
		// must still take the map of a recreated fragment.
		provider.getMapReadyObservable().doOnSubscribe(() -> isMapLoading.onNext(true))
				.doOnError(error -> {
					Log.e(TAG, "error loading map", error);
					Crashlytics.logException(error);
					isMapLoading.onNext(false);
				})
				.doOnCompleted(() -> isMapLoading.onNext(false))
				.subscribe(mapSubject::onNext, mapSubject::onError);

		provider.getMapClickObservable().subscribe(RxJavaInterop.toV1Subject(mapClickSubject));
	}

	void toggleMapType(){
		// Any type other than normal, including satellite, toggles back to normal.
		mapTypeSubject.onNext(mapTypeSubject.getValue() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
	}

}
