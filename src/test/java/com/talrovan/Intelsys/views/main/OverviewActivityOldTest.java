/*
 * Runs the old overview activity under Robolectric against the TestSupport server, whose clock
 * setUp pins to EVENING and tearDown returns to real time, with the display preferences reset
 * before each test. start builds the activity and polls until car markers appear. map gets the
 * GoogleMap by running the main looper so that getMapAsync's callback fires, and cars and titles
 * filter and name the markers. choose drives the options menu the way a user would, so a toggle
 * changes both the map and the stored preference, and the tests check both.
 */
package com.talrovan.Intelsys.views.main;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.Prefs;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.fuel.FuelPathActivity;
import com.talrovan.Intelsys.fuel.FuelTableActivity;
import com.talrovan.Intelsys.views.ReportActivity;
import com.talrovan.Intelsys.views.history.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverviewActivityOldTest {
    /** 2026-12-01 16:40 UTC: the vehicles are parked for the evening. */
    public static final long EVENING = 1796143200L;

    @Before
    public void setUp() throws Exception {
        // The server clock counts in seconds, as tearDown's currentTimeMillis() / 1000 shows.
        // Pinning it keeps sample ages, and so the marker icons, the same on every run.
        TestSupport.server().clock = () -> EVENING;
        TestSupport.signIn();
        // These toggles are set explicitly so each test starts alike: places on and removed
        // vehicles off give the seven markers the first test counts, and auto refresh off means no
        // timer fires until a test turns it on.
        Prefs prefs = AppKt.getPrefs();
        prefs.setShowPlaces(true);
        prefs.setShowRemoved(false);
        prefs.setAutoRefresh(false);
        prefs.setShowLabelsAlways(false);
    }

    @After
    public void tearDown() throws Exception {
        // A live clock again, so later tests don't inherit the pinned evening.
        TestSupport.server().clock = () -> System.currentTimeMillis() / 1000;
    }

    /** Starts the overview as the login does and waits for its vehicles. */
    public static OverviewActivityOld start() throws Exception {
        // setup() drives the activity through create, start and resume; waitUntil then polls until
        // the first vehicle load has put at least one car marker on the map.
        OverviewActivityOld a = Robolectric.buildActivity(OverviewActivityOld.class).setup().get();
        waitUntil(() -> !cars(map(a)).isEmpty());
        return a;
    }

    public static GoogleMap map(OverviewActivityOld a) {
        // A one-element array because the lambda cannot assign a local. It stays null if the
        // callback has not run by the time the looper is idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.overview_map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback through the main looper, so idling it runs the
        // callback before map[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    public static List<Marker> cars(GoogleMap map) {
        List<Marker> out = new ArrayList<>();
        // Vehicles and places are told apart only by the marker tag being a Car. The order is
        // whatever getMarkers returns, which the index-based asserts below depend on.
        for (Marker m : map.getMarkers()) if (m.getTag() instanceof Car) out.add(m);
        return out;
    }

    static List<String> titles(List<Marker> markers) {
        List<String> out = new ArrayList<>();
        for (Marker m : markers) out.add(m.getTitle());
        return out;
    }

    /** Chooses a menu item from the menu the overview builds. */
    public static void choose(OverviewActivityOld a, int id) {
        // A fresh menu each time, so the items come from onCreateOptionsMenu as it reads the
        // current state. assertTrue fails if the activity does not claim the id.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
    }

    static void assertIcon(int drawable, Marker m) {
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        // sameAs compares pixels. The marker title is the failure message, so a failing vehicle is
        // named.
        assertTrue(m.getTitle(), expected.sameAs(m.getIcon().getBitmap()));
    }

    @Test
    public void showsVehiclesAndPlacesAndSwitchesChangeThem() throws Exception {
        OverviewActivityOld a = start();
        GoogleMap map = map(a);
        // The data's samples are far older than a day on the device's clock; the removed trailer is hidden.
        assertEquals(List.of("Truck 1", "Van 2", "Crane 3"), titles(cars(map)));
        for (Marker m : cars(map)) assertIcon(R.drawable.marker_car_strikeout, m);
        // With places on, the places follow as default pins coloured by their type.
        waitUntil(() -> map.getMarkers().size() == 7);
        List<String> places = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (!(m.getTag() instanceof Car)) places.add(m.getTitle() + " " + m.getIcon().getHue());
        assertEquals(List.of("Tankstation A12 210.0", "Fast charger Utrecht 120.0", "Truck parking Ede 30.0", "Head office 270.0"), places);

        choose(a, R.id.action_places);
        // With places off, only the three vehicle markers remain.
        assertEquals(3, map.getMarkers().size());
        assertFalse(AppKt.getPrefs().getShowPlaces());
        choose(a, R.id.action_show_removed);
        // Index 3: the removed trailer comes after the three active vehicles and has the clear
        // icon rather than the strikeout one.
        assertEquals("Trailer 4", cars(map).get(3).getTitle());
        assertIcon(R.drawable.marker_car_clear, cars(map).get(3));

        // Auto refresh reloads the positions every 30 s while it is on.
        choose(a, R.id.action_auto_refresh);
        // 7 * 3600 = 25200 s earlier, a time at which Truck 1's sample lies south of latitude 52.
        TestSupport.server().clock = () -> EVENING - 7 * 3600;  // 09:40: Truck 1 on the road, Van 2 not yet out
        // Advancing the looper by 30 s lets the refresh timer fire once. The load runs against the
        // moved clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> cars(map).get(0).getPosition().latitude < 52);
        choose(a, R.id.action_auto_refresh);
        TestSupport.server().clock = () -> EVENING;
        // 60 s would cover two refreshes if auto refresh were still on. The sleep lets any
        // background load finish, and the idle delivers its result, so an unchanged southern
        // position shows that no reload happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cars(map).get(0).getPosition().latitude < 52);
    }

    @Test
    public void choosingAVehicleOpensItsReports() throws Exception {
        OverviewActivityOld a = start();
        Class<?>[] reports = {HistoryActivity.class, FuelPathActivity.class, FuelTableActivity.class};
        for (int i = 0; i < reports.length; i++) {
            // The map and markers are fetched again on each pass. The click opens the vehicle's
            // choice dialog, whose item i must start reports[i].
            map(a).clickMarker(cars(map(a)).get(0));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(reports[i].getName(), next.getComponent().getClassName());
            assertEquals("Truck 1", ((Car) next.getParcelableExtra(ReportActivity.EXTRA_CAR)).getName());
        }
    }
}
