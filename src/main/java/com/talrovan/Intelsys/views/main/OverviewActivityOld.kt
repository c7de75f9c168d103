/*
 * Shows the account's vehicles as custom markers on a Google map. They refresh every 30 seconds
 * while the activity is resumed and auto refresh is on. The stored places appear as coloured
 * default pins when that setting is on. Loading waits until the map is ready. Vehicle lists go
 * through carsSubject, so the fences dialog, reached through the listener methods, sees the same
 * list as the map. Fences are fetched once and cached. The selected fence lives in a subject and
 * is cleared when the same fence is chosen again. API failures hide the progress view, and a
 * rejected login sends the user back to login.
 */
package com.talrovan.Intelsys.views.main

import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.talrovan.Intelsys.ApiClient
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.cars.Car
import com.talrovan.Intelsys.cars.CarsParser
import com.talrovan.Intelsys.fences.Fence
import com.talrovan.Intelsys.fences.FenceCreateActivity
import com.talrovan.Intelsys.fences.FencesDialogFragment
import com.talrovan.Intelsys.fences.FencesParser
import com.talrovan.Intelsys.fuel.FuelPathActivity
import com.talrovan.Intelsys.fuel.FuelTableActivity
import com.talrovan.Intelsys.models.places.Place
import com.talrovan.Intelsys.models.places.PlaceType
import com.talrovan.Intelsys.models.places.PlacesRepository
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.views.AuthenticatedActivity
import com.talrovan.Intelsys.views.MapUtils
import com.talrovan.Intelsys.views.ReportActivity
import com.talrovan.Intelsys.views.history.HistoryActivity
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * The vehicles of the account on a map, with the places when that setting is on. Tapping a
 * vehicle offers its reports. The menu opens the fences and toggles the overview settings.
 */
class OverviewActivityOld : AuthenticatedActivity(), FencesDialogFragment.FencesDialogFragmentListener {

    /**
     * Whether an item is selected, and which; posted whole so readers see both at once.
     */
    class Selection<T>(@JvmField val selected: Boolean, @JvmField val item: T?)

    /**
     * Created in onCreate with the last stored credentials. Every load below calls it from an io
     * thread.
     */
    private lateinit var apiClient: ApiClient
    private lateinit var progress: View
    /**
     * Null until getMapAsync answers. showCars, showPlaces and the refresh filter all wait for it.
     */
    private var map: GoogleMap? = null

    /**
     * The vehicles of the last load, removed ones included.
     */
    private val carsSubject = BehaviorSubject.createDefault(ArrayList<Car>())
    /**
     * Starts with nothing selected.
     */
    private val fenceSelection = BehaviorSubject.createDefault(Selection<Fence>(false, null))
    /**
     * Markers drawn by the last showCars, kept so the next redraw can remove them before it adds
     * new ones; placeMarkers does the same for showPlaces.
     */
    private val carMarkers = ArrayList<Marker>()
    private val placeMarkers = ArrayList<Marker>()
    /**
     * The last list read from PlacesRepository; empty until the first read arrives.
     */
    private var places: List<Place> = emptyList()
    /**
     * Set by the first showPlaces that runs with the setting on and never cleared, so places are
     * subscribed to at most once per activity.
     */
    private var placesLoad: Disposable? = null
    /**
     * Becomes true after the first fit of the camera to the vehicles.
     */
    private var cameraSet = false

    /**
     * Requested when the fences dialog first asks, then kept for later dialogs.
     */
    private val fenceList: Observable<List<Fence>> by lazy {
        // A read error is reported once and then becomes an empty list. cache keeps that list, so
        // later dialogs get it without a new request.
        Observable.fromCallable<List<Fence>> { FencesParser(apiClient.callGetFences().getContent()).readAll() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(::onApiError)
            .onErrorReturnItem(emptyList())
            .cache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overview)
        setupUserMessages()
        progress = findViewById(R.id.overview_progress)
        apiClient = ApiClient(applicationContext)
        // The credentials are only tested when a call fails with BadAuthException.
        apiClient.setCredentials(prefs.lastUsername, prefs.lastPassword)

        (supportFragmentManager.findFragmentById(R.id.overview_map) as SupportMapFragment).getMapAsync { googleMap ->
            map = googleMap
            // Only markers tagged with a Car consume the tap. Place markers return false, so the
            // map's default tap handling runs for them.
            googleMap.setOnMarkerClickListener { marker -> (marker.tag as? Car)?.let { selectCar(it); true } ?: false }
            loadCars()
            showPlaces()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each onResume starts a new interval and ON_PAUSE ends it, so only one runs at a time.
        // The first tick comes 30 s after resuming, not at once. The filter reads prefs on every
        // tick, so toggling auto refresh takes effect without a restart.
        Observable.interval(REFRESH_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter { prefs.autoRefresh && map != null }
            .bindUntilEvent(this, Lifecycle.Event.ON_PAUSE)
            .subscribe { loadCars() }
    }

    private fun loadCars() {
        progress.visibility = View.VISIBLE
        // Each call starts its own request and shows the progress view.
        Single.fromCallable { CarsParser(apiClient.callGetPositions().getContent()).readAll() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({ cars ->
                progress.visibility = View.GONE
                // The list is published before drawing, so the fences dialog and showCars read the
                // same value.
                carsSubject.onNext(cars)
                showCars()
            }, ::onApiError)
    }

    private fun onApiError(e: Throwable) {
        // RxLifecycle ends a bound Single with CancellationException at its bound event, so this
        // means the activity is closing, not that a load failed.
        if (e is CancellationException) return
        Log.e(TAG, "could not load from the api", e)
        progress.visibility = View.GONE
        if (e is ApiClient.BadAuthException) {
            // The stored credentials no longer work, so the user has to log in again.
            UserMessaging.sendError(R.string.api_auth_problem)
            navigateToLogin()
        } else {
            UserMessaging.sendError(R.string.overview_error_loading)
        }
    }

    private fun showCars() {
        // Without a map there is nothing to draw.
        val map = map ?: return
        // The old markers are all removed first, so each call redraws from scratch with the latest
        // list.
        carMarkers.forEach { it.remove() }
        carMarkers.clear()
        for (car in carsSubject.value.orEmpty()) {
            // Vehicles without a valid position are skipped, and so are removed ones
            // (deviceRemoved 1) unless showRemoved is set.
            if (!car.hasValidPosition() || (car.deviceRemoved == 1 && !prefs.showRemoved)) continue
            // Each marker is drawn from an inflated view turned into a bitmap, showing the car's
            // image and its name label.
            val view = layoutInflater.inflate(R.layout.car_marker_view, null)
            view.findViewById<TextView>(R.id.text).apply {
                text = car.name
                visibility = if (prefs.showLabelsAlways) View.VISIBLE else View.GONE
            }
            view.findViewById<ImageView>(R.id.marker).setImageResource(Car.getMarkerImageResource(car))
            // The Car is stored as the tag, which the marker click listener reads back.
            carMarkers += map.addMarker(MarkerOptions()
                .position(LatLng(car.lat, car.lng))
                .title(car.name)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapFromView(view)))).apply { tag = car }
        }
        // The camera fits the vehicles once; refreshes leave it where the user moved it.
        if (!cameraSet && carMarkers.isNotEmpty()) {
            cameraSet = true
            // 100 is the padding in pixels around the fitted bounds.
            val bounds = LatLngBounds.Builder().apply { carMarkers.forEach { include(it.position) } }.build()
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        }
    }

    private fun showPlaces() {
        val map = map ?: return
        placeMarkers.forEach { it.remove() }
        placeMarkers.clear()
        // When places are turned off, the pins are cleared, but the read stays subscribed and
        // places keeps updating.
        if (!prefs.showPlaces) return
        // Each emission of the repository re-enters showPlaces and redraws the pins from the new
        // list. placesLoad is already set by then, so no second subscription starts.
        if (placesLoad == null) {
            placesLoad = PlacesRepository.getAllPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ places = it; showPlaces() }, { Log.e(TAG, "could not read places", it) })
        }
        // On the first call places is still empty, so the pins only appear once the read delivers.
        for (place in places) {
            // A place missing either coordinate gets no pin.
            val lat = place.lat ?: continue
            val lng = place.lng ?: continue
            // Hues of the default pin: azure, green, orange and violet.
            val hue = when (place.getType()) {
                PlaceType.STATION -> 210f
                PlaceType.CHARGER -> 120f
                PlaceType.POI -> 30f
                PlaceType.OTHER -> 270f
            }
            placeMarkers += map.addMarker(MarkerOptions()
                .position(LatLng(lat, lng))
                .title(place.name)
                .snippet(place.description)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)))
        }
    }

    /**
     * Centres the map on the vehicle and offers its reports.
     */
    private fun selectCar(car: Car) {
        // The dialog opens even when the car has no valid position; the camera just does not move.
        if (car.hasValidPosition()) map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(car.lat, car.lng)))
        // The order must match the entries of R.array.overview_reports, because the tapped index
        // picks from this array.
        val reports = arrayOf(HistoryActivity::class.java, FuelPathActivity::class.java, FuelTableActivity::class.java)
        AlertDialog.Builder(this)
            .setTitle(car.name)
            .setItems(R.array.overview_reports) { _, which ->
                startActivity(Intent(this, reports[which]).putExtra(ReportActivity.EXTRA_CAR, car))
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.overview, menu)
        // The check marks are set from prefs each time the menu is built.
        menu.findItem(R.id.action_auto_refresh).isChecked = prefs.autoRefresh
        menu.findItem(R.id.action_places).isChecked = prefs.showPlaces
        menu.findItem(R.id.action_show_removed).isChecked = prefs.showRemoved
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.overview_action_fences -> FencesDialogFragment.newInstance().show(supportFragmentManager, "fences")
            R.id.overview_action_create_fence -> startActivity(Intent(this, FenceCreateActivity::class.java))
            // toggle flips the check mark and returns the new state, which is then stored.
            R.id.action_auto_refresh -> prefs.autoRefresh = toggle(item)
            R.id.action_places -> {
                prefs.showPlaces = toggle(item)
                // Redraws at once so the pins follow the new setting, as showCars does below for
                // removed vehicles.
                showPlaces()
            }
            R.id.action_show_removed -> {
                prefs.showRemoved = toggle(item)
                showCars()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun toggle(item: MenuItem) = (!item.isChecked).also { item.isChecked = it }

    override fun getFences(): Observable<List<Fence>> = fenceList

    override fun getCars(): Observable<ArrayList<Car>> = carsSubject

    override fun getSelectedFence(): Observable<Selection<Fence>> = fenceSelection

    override fun onFenceSelected(fence: Fence?) {
        // Passing null, or the fence already selected (compared by id), clears the selection; any
        // other fence becomes the selection.
        val same = fence != null && fenceSelection.value?.item?.id == fence.id
        fenceSelection.onNext(if (fence == null || same) Selection(false, null) else Selection(true, fence))
    }

    override fun onFencesCarSelected(car: Car) = selectCar(car)

    companion object {
        private val TAG = OverviewActivityOld::class.java.simpleName
        // Seconds between automatic refreshes.
        private const val REFRESH_SECONDS = 30L
    }
}
