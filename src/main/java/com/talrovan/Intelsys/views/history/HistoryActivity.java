/*
 * Shows a selected car's movements over a chosen date range: a map with the car's marker, the
 * route as polylines, numbered stop pins, and a stop list with distance and time totals. Picking a
 * range runs HistoryGetterTask, which fetches the track XML in the background, parses it into
 * linesForPolyLine and draws the route. Only after that does it start StopPointsGetter, which
 * fetches and parses the stops, splits the route into one segment per stop and fills the list, the
 * pins and the totals. Both parsers write the shared fields stops and linesForPolyLine from their
 * background threads. The UI-thread steps then read those fields, so the track must be loaded
 * before the stops are applied.
 */
package com.talrovan.Intelsys.views.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.ClientConfig;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.stops.Stop;
import com.talrovan.Intelsys.views.MapUtils;
import com.talrovan.Intelsys.views.ReportActivity;
import com.talrovan.Intelsys.views.SimpleDividerItemDecoration;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Gets the date range (the start and end fields) and the selected car from ReportActivity. It
 * receives the map through OnMapReadyCallback and clicks on stop-list rows through
 * HistoryListener.
 */
public class HistoryActivity extends ReportActivity implements OnMapReadyCallback, HistoryListener {

    private static final String TAG = HistoryActivity.class.getName();

    ApiClient apiClient;
    SupportMapFragment mapFragment;
    GoogleMap map;
    BottomNavigationView bottomNav;
    Marker carMarker;
    /**
     * Stays null until the first createStopsMarkers call, which creates the list; later calls
     * empty it and reuse it.
     */
    List<Marker> markers = null;
    /**
     * Keyed by Stop objects, so a lookup from a list click only finds a pin when the adapter
     * passes the same stop instance, or an equal one.
     */
    HashMap<Stop, Marker> stopsToMarkers = new HashMap<>();
    /**
     * Maps each stop to the route segment that leads up to it. The part of the track after the
     * last stop is stored under the null key, which HashMap allows.
     */
    HashMap<Stop, Polyline> stopsToLines = new HashMap<>();
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Pattern of comma-separated year, month, day, hour and minute, with month, day, hour and
     * minute unpadded.
     */
    SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy,M,d,H,m");
    List<Stop> stops;
    /**
     * Track points in response order; index 0 and the last index are treated as the first and last
     * times of the track.
     */
    List<LineOnMap> linesForPolyLine;
    /**
     * Index i holds the thinned track points between the end of stop i and the start of stop i+1,
     * so n stops give n-1 entries.
     */
    HashMap<Integer, List<LineOnMap>> pointsBetweenStops;
    /**
     * Uses the same indices as pointsBetweenStops, filled with null values the first time stops
     * are applied.
     */
    HashMap<Integer, Bitmap> hashOfImg;

    Toolbar toolbar;
    TextView dateFilter;
    TextView noData;
    /**
     * The segment currently drawn in red after a travel row was clicked; it is null after each
     * route rebuild.
     */
    Polyline activePolyline;
    /**
     * Holds the whole track as one line, used only when there are no stops to split it by.
     */
    Polyline singleLine;
    private RecyclerView mRecyclerView;
    private StopsAdapter mAdapter;
    public TextView mTvTotalTime;
    public TextView mTvTotalDistance;
    /**
     * Toggled by the fullscreen menu item and passed to setMapExpanded.
     */
    boolean mapIsExpanded = false;

    /**
     * Holds the subscription started from the options menu, so onDestroy can cancel it.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(getApplicationContext());
        // The API client signs in with the last username and password saved in the preferences.
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

        setContentView(R.layout.activity_history);
        noData = findViewById(R.id.no_data);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setReportTitle();

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of scrolling away with the
        // content.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // for stops
        mRecyclerView = findViewById(R.id.stops);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mAdapter = new StopsAdapter();
        // The adapter reports stop and travel row clicks back to onStopClicked and
        // onTravelClicked.
        mAdapter.setHistoryListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
        // The map arrives later in onMapReady, so map stays null until then; that is why the
        // drawing methods check it.
        mapFragment.getMapAsync(this);

        dateFilter = findViewById(R.id.date_filter);
        // Shows the inherited start and end fields, not the getStart/getEnd overrides below.
        displaySelectedDateRange();
        dateFilter.setOnClickListener(view -> showDatePickerDialog());
        mTvTotalDistance = findViewById(R.id.total_distance);
        mTvTotalTime = findViewById(R.id.total_time);

        setupBottomNav();
    }

    private void setupBottomNav() {
        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.inflateMenu(R.menu.bottom_location_history);
        // The map item is this screen and only logs. The fuel item opens the fuel chart for the
        // location-history context. Any other id returns false, so it is not selected.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_map:
                    Log.d(TAG, "already at report");
                    return true;

                case R.id.action_fuel:
                    showFuelChart(ReportActivity.NavEnvironment.LOCATION_HISTORY);
                    return true;

                default:
                    return false;
            }
        });
        // Marks the map item as selected when the screen opens.
        setActiveBottomNavBarItem(bottomNav, R.id.action_map);
    }

    /**
     * Format is the unpadded day, the short month name and the four-digit year, with start and end
     * joined by " - ".
     */
    public void displaySelectedDateRange() {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        String formattedDate = sdf.format(start.getTime()) + " - " + sdf.format(end.getTime());
        dateFilter.setText(formattedDate);
    }

    @Override
    public void onNewDateRangeSelected(Calendar periodStart, Calendar periodEnd) {
        super.onNewDateRangeSelected(periodStart, periodEnd);
        // Totals show "-" until the new stops arrive and showTotals replaces them.
        mTvTotalDistance.setText("-");
        mTvTotalTime.setText("-");
        displaySelectedDateRange();
        // Starts the two-stage load: track first, then stops.
        new HistoryGetterTask(this).execute();
    }

    /**
     * Shows the empty label and, when the car has a valid position, centres on it at zoom 16 with
     * an instant camera move.
     */
    public void onNoData() {
        noData.setVisibility(View.VISIBLE);
        if (getSelectedCar().hasValidPosition()) {
            CameraPosition currentlocation = new CameraPosition.Builder()
                    .zoom(16f)
                    .target(new LatLng(getSelectedCar().getLat(), getSelectedCar().getLng()))
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(currentlocation));
        }
    }

    /*
          History Listener Interface
   */

    @Override
    public void onStopClicked(Stop stop) {
        // Shows the clicked stop's pin bubble and animates to it at zoom 18; a stop with no pin
        // does nothing.
        Marker m = stopsToMarkers.get(stop);
        if (m != null) {
            m.showInfoWindow();
            CameraPosition currentlocation = new CameraPosition.Builder()
                    .zoom(18f)
                    .target(m.getPosition())
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(currentlocation));
        }
    }

    @Override
    public void onTravelClicked(Stop stop) {
        // Polylines are redrawn rather than recoloured. Each redraw removes the old line and adds
        // a new one with the same points, then writes the new line back under the same stop key.
        if (map != null) {
            // First turns the previously red segment back to blue. It is added without a zIndex,
            // so it goes back to the default layer.
            if (activePolyline != null) {
                // remove active polyline
                List<LatLng> points = activePolyline.getPoints();
                activePolyline.remove();
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.color(Color.BLUE);
                polyOptions.geodesic(true);
                polyOptions.addAll(points);
                Polyline blue = map.addPolyline(polyOptions);
                // The redrawn segment replaces the active one in stopsToLines, so the next
                // redraw removes it.
                for (Map.Entry<Stop, Polyline> e : stopsToLines.entrySet()) {
                    if (e.getValue() == activePolyline) e.setValue(blue);
                }
            }

            // zIndex 1 draws the chosen segment above the blue ones that overlap it. Clicking the
            // same row twice works because the blue copy put into the map just above is found here
            // again.
            Polyline p = stopsToLines.get(stop);
            if (p != null) {
                List<LatLng> points = p.getPoints();
                p.remove();
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.color(Color.RED);
                polyOptions.addAll(points);
                polyOptions.zIndex(1);
                polyOptions.geodesic(true);
                activePolyline = map.addPolyline(polyOptions);
                stopsToLines.put(stop, activePolyline);
                zoomToLine(activePolyline);
            }
        }
    }

    @Override
    public Calendar getStart() {
        // Once at least two track points are loaded, callers of getStart get the time of the first
        // track point instead of the selected start.
        if (linesForPolyLine != null && linesForPolyLine.size() >= 2) {
            Calendar s = Calendar.getInstance();
            s.setTimeInMillis(linesForPolyLine.get(0).getDateTime().getMillis());
            return s;
        } else {
            return super.getStart();
        }
    }

    @Override
    public Calendar getEnd() {
        // In the same way, the end becomes the time of the last track point in the list.
        if (linesForPolyLine != null && linesForPolyLine.size() >= 2) {
            Calendar e = Calendar.getInstance();
            e.setTimeInMillis(linesForPolyLine.get(linesForPolyLine.size() - 1).getDateTime().getMillis());
            return e;
        } else {
            return super.getEnd();
        }
    }

    /*
                    MAP
    */

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map first, so the drawing methods stop skipping their work from here on.
        this.map = googleMap;
        // With a valid car position, it inflates car_marker_view, fills in the car's name and
        // marker image, and renders the view to a bitmap for the icon.
        if (getSelectedCar().hasValidPosition()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.car_marker_view, null);
            TextView numberPlate = customMarkerView.findViewById(R.id.text);
            numberPlate.setText(getSelectedCar().getName());
            ImageView markerImageView = customMarkerView.findViewById(R.id.marker);
            markerImageView.setImageResource(Car.getMarkerImageResource(getSelectedCar()));

            // An anchor of 0.5,0.5 centres the icon on the car's position instead of pinning its
            // bottom edge there.
            carMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(getSelectedCar().getLat(), getSelectedCar().getLng()))
                    .title(getSelectedCar().getName())
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getBitmapFromView(customMarkerView)))
            );
        }

        // Called last, after the map and car marker exist, so a date range chosen from here has a
        // map to draw on.
        onReadyForDateSelection();
    }

    /**
     * Needs both the map and the parsed stops, and does nothing if either is missing.
     */
    public void createStopsMarkers() {
        if (map != null && stops != null) {
            // Removes the old pins from the map before clearing both collections, so pins from an
            // earlier range do not stay on screen.
            if (markers != null) {
                for (Marker m : markers)
                    m.remove();
                markers.clear();
                stopsToMarkers.clear();
            } else
                markers = new ArrayList<>();
            // Pins are numbered from 1 in list order. Each title is the stop's formatted length
            // and each snippet its address.
            int count = 1;
            Marker m;
            for (Stop stop : stops) {
                m = map.addMarker(new MarkerOptions()
                        .title(stop.getLengthFormatted())
                        .snippet(stop.getAddress())
                        .position(new LatLng(stop.getLat(), stop.getLng()))
                        .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.writeTextOnDrawable(this,
                                R.drawable.ic_orange_pin_mid_border, String.valueOf(count)))));
                markers.add(m);
                stopsToMarkers.put(stop, m);
                count++;
            }
            // With an empty stop list, markers ends up empty and zoomToMarkers leaves the camera
            // where it is.
            zoomToMarkers();
        }
    }

    /**
     * Rebuilds the route from linesForPolyLine. It is called once after the track loads, when
     * stops may still be null or left from the last range, and again after the stops load.
     */
    public void createRoutePolyline() {
        if (map != null && linesForPolyLine != null) {
            // Clears every earlier segment, including the remainder under the null key, and resets
            // the red selection.
            for (Map.Entry<Stop, Polyline> e : stopsToLines.entrySet()) {
                e.getValue().remove();
            }
            stopsToLines.clear();
            activePolyline = null;

            if (singleLine != null) {
                singleLine.remove();
            }

            if (stops != null && stops.size() > 0) {
                // trackMillis carries across stops, so each track point lands in at most one
                // segment. The segments share no points.
                Long trackMillis = null;
                for (Stop stop : stops) {
                    // This local variable hides the field, so the field activePolyline stays null
                    // until a travel row is clicked.
                    Polyline activePolyline;
                    PolylineOptions polyOptions = new PolylineOptions();
                    polyOptions.color(Color.BLUE);
                    polyOptions.geodesic(true);

                    // Adds points later than the last one used and no later than this stop's start
                    // time, then breaks at the first point past that start. With points at times 1
                    // to 6 and stops starting at 3 and 5, the segments hold 1–3 and 4–5, and 6
                    // goes to the remainder.
                    for (LineOnMap l : linesForPolyLine) {
                        if (trackMillis == null || trackMillis < l.getDateTime().getMillis()) {
                            if (stop.getStuDateTime().getMillis() >= l.getDateTime().getMillis()) {
                                polyOptions.add(l.getLocation());
                                trackMillis = l.getDateTime().getMillis();
                            }
                        }
                        if (stop.getStuDateTime().getMillis() < l.getDateTime().getMillis())
                            break;
                    }

                    activePolyline = map.addPolyline(polyOptions);
                    stopsToLines.put(stop, activePolyline);
                }

                // and the rest:

                PolylineOptions polyOptions = new PolylineOptions();
                // The remainder collects every point after the last used time, which is the
                // driving after the final stop.
                polyOptions.color(Color.BLUE);
                polyOptions.geodesic(true);

                for (LineOnMap l : linesForPolyLine) {
                    if (trackMillis == null || trackMillis < l.getDateTime().getMillis()) {
                        polyOptions.add(l.getLocation());
                        trackMillis = l.getDateTime().getMillis();
                    }
                }
                Polyline activePolyline = map.addPolyline(polyOptions);
                // Kept under the null key so the next rebuild removes it along with the per-stop
                // segments.
                stopsToLines.put(null, activePolyline);

            } else {
                // With no stops, the whole track is drawn as one line. It is kept outside
                // stopsToLines, so travel clicks find no segment to highlight.
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.color(Color.BLUE);
                polyOptions.geodesic(true);
                for (LineOnMap l : linesForPolyLine) {
                    polyOptions.add(l.getLocation());
                }

                singleLine = map.addPolyline(polyOptions);
            }
        }
    }

    /**
     * Needs markers to be non-null, which holds when it is called from createStopsMarkers after
     * the list is set up.
     */
    public void zoomToMarkers() {
        if (map != null && markers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker tMarker : markers)
                builder.include(tMarker.getPosition());
            // Fits every pin on screen with 80 pixels of padding, animated.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 80);
            map.animateCamera(update);
        }
    }

    /**
     * Same fit for a single line with 100 pixels of padding; empty lines are skipped.
     */
    public void zoomToLine(Polyline line) {
        if (map != null && line != null && line.getPoints().size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng p : line.getPoints())
                builder.include(p);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
            map.animateCamera(update);
        }
    }

    /**
     * Runs on the background thread of StopPointsGetter and replaces stops with a fresh list. It
     * returns "done", or the name of the exception that stopped it, in which case the stops parsed
     * up to that point remain.
     */
    public String stopsParser(String result) {
        String value;
        try {
            value = "done";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            Stop stop;
            // A Stop is created for every parser event, but only one built from a "num" start tag
            // is added to the list.
            stops = new ArrayList<>();
            long lastMillis = 0;
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                stop = new Stop();
                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("num")) {
                    stops.add(stop);
                    stop.setLat(xpp.getAttributeValue(0));
                    stop.setLon(xpp.getAttributeValue(1));
                    stop.setSt(xpp.getAttributeValue(2));
                    stop.setEt(xpp.getAttributeValue(3));
                    stop.setPt(xpp.getAttributeValue(4));
                    stop.setAi(xpp.getAttributeValue(5));
                    stop.setOi(xpp.getAttributeValue(6));
                    // Attributes are read by position: 0 to 6 go to lat, lon, st, et, pt, ai and
                    // oi, attribute 8 is the travel distance, and attribute 7 is not read.
                    stop.setTravDist(xpp.getAttributeValue(8));

                    // Where stu and etu sit depends on the attribute count: 9 and 10 with 11
                    // attributes, 10 and 11 with 12. Any other count leaves them unset.
                    if (xpp.getAttributeCount() == 11) {
                        stop.setStu(xpp.getAttributeValue(9));
                        stop.setEtu(xpp.getAttributeValue(10));
                    } else if (xpp.getAttributeCount() == 12) {
                        stop.setStu(xpp.getAttributeValue(10));
                        stop.setEtu(xpp.getAttributeValue(11));
                    }

                    // Travel time is this stop's start minus the previous stop's end. For example,
                    // a previous etu of 1000 and a stu of 4600 give 3600. The first stop gets none
                    // because lastMillis is still 0.
                    if (lastMillis != 0) {
                        stop.setTravelTime(stop.getStu() - lastMillis);
                    }

                    lastMillis = stop.getEtu();
                }
                xpp.next(); // advance to next XML event
            }
        } catch (XmlPullParserException e) {
            // The status string is how onPostExecute picks its branch, so these names must match
            // the strings it compares against.
            value = "XmlPullParserException";
            e.printStackTrace();

        } catch (IOException e) {
            value = "IOException";
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inherited menu is built first, then this screen's items are added, then
        // configureOptionsMenu adjusts the result.
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history, menu);
        configureOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_fullscreen:
                // Flips the stored state and applies it, so each tap switches between expanded and
                // normal.
                mapIsExpanded = !mapIsExpanded;
                setMapExpanded(mapIsExpanded);
                return true;

            case R.id.action_distance_admin:
                // Checks the account flag before opening the distance admin screen. The
                // subscription is added to disposables as it starts, so leaving the screen cancels
                // it.
                ClientConfig.getDistanceAdminEnabled()
                        .doOnSubscribe(disposable -> disposables.add(disposable))
                        .subscribe(enabled -> {
                            if (enabled) {
                                showDistanceAdmin();
                            } else {
                                Log.e(TAG, "distance admin is not enabled for this account");
                            }
                        });
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending subscriptions are cleared before the activity is torn down, so none of them
        // reaches a destroyed screen.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Only the stop list's layout weight changes. A weight of 0 gives the list no share of the
     * spare space in its LinearLayout parent, and 1.2 restores its normal share.
     */
    public void setMapExpanded(Boolean expand) {
        if (expand) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
            layoutParams.weight = 0f;
            mRecyclerView.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
            layoutParams.weight = 1.2f;
            mRecyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fills linesForPolyLine from the track response, using attribute 0 as latitude, 1 as
     * longitude and 2 as time. It returns the same status strings as stopsParser.
     */
    public String linesParserForPolyLine(String result) {
        String value;
        try {
            value = "done";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            LineOnMap coord;
            // The list is replaced before parsing, so a failed parse leaves only the points read
            // up to the error.
            linesForPolyLine = new ArrayList<LineOnMap>();
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                coord = new LineOnMap();
                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("num")) {
                    linesForPolyLine.add(coord);
                    coord.setLat(xpp.getAttributeValue(0));
                    coord.setLon(xpp.getAttributeValue(1));
                    coord.setDateTime(xpp.getAttributeValue(2));
                    // setLocation takes no argument and is called after both coordinates are set;
                    // its result is what the polylines read through getLocation.
                    coord.setLocation();
                }
                xpp.next(); // advance to next XML event
            }
        } catch (XmlPullParserException e) {
            value = "XmlPullParserException";
            e.printStackTrace();

        } catch (IOException e) {
            value = "IOException";
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Expects stops in time order and linesForPolyLine already loaded, which the order of the two
     * tasks guarantees.
     */
    public void setPointsAmongStops(List<Stop> stops) {
        HashMap<Integer, List<LineOnMap>> tempPointsBetweenStops = new HashMap<>();

        for (int i = 0; i < stops.size(); i++) {
            // Skips the last stop because it has no next stop to pair with. A single stop or an
            // empty list gives an empty map.
            if (i + 1 != stops.size()) {
                List<LineOnMap> tempLineList = new ArrayList<>();
                for (LineOnMap l : linesForPolyLine) {
                    // Both bounds are inclusive, so a point exactly at a stop's end or the next
                    // stop's start is kept. Points from the next stop's start onward end the scan.
                    if ((stops.get(i).getEtuDateTime().getMillis() <= l.getDateTime().getMillis())
                            && (stops.get(i + 1).getStuDateTime().getMillis() >= l.getDateTime().getMillis()))
                        tempLineList.add(l);
                    if (stops.get(i + 1).getStuDateTime().getMillis() < l.getDateTime().getMillis())
                        break;
                }
                tempPointsBetweenStops.put(i, tempLineList);
            }
        }

        pointsBetweenStops = new HashMap<>();

        // Reading keys 0 to size-1 works because the first loop stores consecutive indices
        // starting at 0.
        for (int k = 0; k < tempPointsBetweenStops.size(); k++) {
            List<LineOnMap> tempLinesList = tempPointsBetweenStops.get(k);
            if (tempLinesList.size() > 40) {
                List<LineOnMap> tempReducedLinesList = new ArrayList<>();
                // Lists over 40 points are thinned to every ratio-th point plus the first and
                // last. For 45 points the ratio is 2, keeping indices 0, 2 to 42 and 44, which is
                // 23 points. For 100 points the ratio is 5, giving 21.
                int ratio = Double.valueOf(tempLinesList.size() / 20.0).intValue(); // keep about 20 points plus the last one
                tempReducedLinesList.add(tempLinesList.get(0));
                // Stops before the last index so the final point is added only once, just below.
                for (int i = ratio; i < tempLinesList.size() - 1; i += ratio) {
                    tempReducedLinesList.add(tempLinesList.get(i));
                }
                tempReducedLinesList.add(tempLinesList.get(tempLinesList.size() - 1));
                pointsBetweenStops.put(k, tempReducedLinesList);
            } else {
                pointsBetweenStops.put(k, tempLinesList);
            }
        }

        // Filled only when the map is still null, so later calls do not add keys for extra stop
        // pairs.
        if (hashOfImg == null) {
            hashOfImg = new HashMap<>();
            for (int k = 0; k < pointsBetweenStops.size(); k++) {
                hashOfImg.put(k, null);
            }
        }
    }

    /**
     * Sums travel distance for every stop after the first, and travel time for every stop. The
     * first stop's travel time was never set by stopsParser.
     */
    public void showTotals(List<Stop> stops) {

        double totalDistance = 0.0f;
        long totalTime = 0;

        int count = stops.size();
        Stop s;
        for (int i = 0; i < count; i++) {
            s = stops.get(i);
            if (i != 0) {
                totalDistance += s.getTravDist();
            }
            totalTime += s.getTravelTime();
        }

        // Uses the default locale, so 12.345 shows as "12.35 km", or with a comma in locales that
        // use one.
        mTvTotalDistance.setText(String.format("%.2f km", totalDistance));
        mTvTotalTime.setText(Stop.getFormattedDuration(totalTime));
    }

    @Override
    public int getPeriodDialogType() {
        // Makes the inherited date filter use its short period dialog for this report.
        return DateFilterDialog.TYPE_SHORT;
    }

    /**
     * Second stage of the load. It runs only after HistoryGetterTask has parsed the track, and it
     * reports its outcome through fields rather than its return value.
     */
    public class StopPointsGetter extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private ProgressDialog dialog;
        private String parserRes;
        /**
         * Set when the server returns exactly an empty "nums" element, so the parser is never run
         * for that case.
         */
        private boolean emptyData = false;
        private boolean error = false;

        public StopPointsGetter(Activity context) {
            this.context = context;
            dialog = new ProgressDialog(this.context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            parserRes = null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.loading_data));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Results are applied only while the progress dialog is still showing; if it is gone,
            // the response is dropped.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (error) {
                    Toast.makeText(HistoryActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                } else if (emptyData) {
                    Toast.makeText(HistoryActivity.this, R.string.no_data_found, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "No data found");
                    // The earlier period's stops, list, pins and split route go.
                    stops = new ArrayList<>();
                    mAdapter.setData(stops);
                    mAdapter.notifyDataSetChanged();
                    createStopsMarkers();
                    createRoutePolyline();
                    onNoData();
                } else if (parserRes.equals("done")) {
                    noData.setVisibility(View.GONE);
                    // Splits the track between stops before the list is updated, then redraws the
                    // pins and re-splits the route now that stops exist, and finally fills in the
                    // totals.
                    setPointsAmongStops(stops);
                    mAdapter.setData(stops);
                    mAdapter.notifyDataSetChanged();
                    createStopsMarkers();
                    createRoutePolyline();
                    showTotals(stops);
                } else if (parserRes.equals("XmlPullParserException")) {
                    onNoData();
                    Log.e(TAG, "XmlPullParserException2");
                } else if (parserRes.equals("IOException")) {
                    Toast.makeText(HistoryActivity.this, "IOException Exception", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "IOException Exception");
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Requests uses the inherited start and end fields, the same ones HistoryGetterTask
            // sent.
            ApiClient.ApiResult apiRes = apiClient.callGetStopPoints(getSelectedCar().getCarRegNo(),
                    start.getTime(), end.getTime());
            if (apiRes != null) {
                String result = apiRes.getContent();
                // Only the exact string for an empty root counts as empty; any other body is
                // parsed.
                if (result.equals("<nums></nums>")) {
                    emptyData = true;
                } else {
                    parserRes = stopsParser(result);
                }
            } else {
                error = true;
            }
            return null;
        }
    } // end AsyncTask


    /**
     * First stage of the load: fetches and parses the track, draws it, and then starts
     * StopPointsGetter.
     */
    public class HistoryGetterTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private ProgressDialog dialog;
        private String parserRes;
        private boolean error = false;

        public HistoryGetterTask(Activity context) {
            this.context = context;
            dialog = new ProgressDialog(this.context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            parserRes = null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.loading_data));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            // The dialog is not shown for a finishing activity, and because onPostExecute checks
            // isShowing, such a run changes nothing.
            if (!isFinishing())
                dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // As in StopPointsGetter, the result is used only while the dialog is still on screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (error) {
                    Toast.makeText(HistoryActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    onNoData();
                } else {
                    // The stops are fetched only after the track has parsed, because the second
                    // stage splits linesForPolyLine by stop times. A failed track parse means no
                    // stop request is sent.
                    if (this.parserRes.equals("done")) {
                        createRoutePolyline();
                        new StopPointsGetter(HistoryActivity.this).execute();
                    } else if (parserRes.equals("XmlPullParserException")) {
                        onNoData();
                        Log.e(TAG, "XmlPullParserException1");
                    } else if (parserRes.equals("IOException")) {
                        Toast.makeText(getApplicationContext(), "IOException", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "IOException");
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // The track request goes out for the selected car's registration number over the
            // stored range.
            ApiClient.ApiResult apiRes = apiClient.callGetHistory(getSelectedCar().getCarRegNo(),
                    start.getTime(), end.getTime());

            if (apiRes != null) {
                String result = apiRes.getContent();
                // Parsing happens here on the background thread, which also assigns
                // linesForPolyLine before onPostExecute reads it.
                parserRes = linesParserForPolyLine(result);
            } else {
                error = true;
            }

            return null;
        }
    } // end AsyncTask
}
