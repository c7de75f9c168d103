package com.talrovan.Intelsys.fences;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.robertlevonyan.views.chip.Chip;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.views.main.OverviewActivityOld;
import com.talrovan.Intelsys.views.main.OverviewActivityOldTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FencesTest {

    @Before
    public void setUp() throws Exception {
        // The clock field is a supplier of epoch seconds, and pinning it fixes the time the server
        // sees regardless of when the test runs.
        TestSupport.server().clock = () -> OverviewActivityOldTest.EVENING;
        TestSupport.signIn();
        AppKt.getPrefs().setShowPlaces(false);
    }

    @After
    public void tearDown() throws Exception {
        // TestSupport keeps one server for the whole run, so the real clock must be put back or
        // later test classes would still see the pinned time.
        TestSupport.server().clock = () -> System.currentTimeMillis() / 1000;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void fenceListShowsVehiclesInsideAndItsChipsSelectThem() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        OverviewActivityOldTest.choose(a, R.id.overview_action_fences);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's root view is the RecyclerView itself, so the fence rows are that view's
        // children.
        RecyclerView list = (RecyclerView) ((FencesDialogFragment) a.getSupportFragmentManager().findFragmentByTag("fences")).getView();
        waitUntil(() -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.name_text) + "|" + text(row, R.id.description_text) + "|" + text(row, R.id.area_text) + "|" + text(row, R.id.cars_text));
        }
        // Each entry joins name, description, area and vehicle count with a bar; for example, the
        // depot covers 12 ha and holds 2 vehicles.
        assertEquals(List.of("Depot|Home depot yard, Utrecht|12 ha|2", "Customer A|Customer A loading dock, Veenendaal|8 ha|1",
                "Harbour|Harbour terminal, Rotterdam|301 ha|0"), rows);

        // Clicking a row expands its details, which hold one chip per vehicle inside that fence.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View depot = list.getChildAt(0);
        assertEquals(View.VISIBLE, depot.findViewById(R.id.details_view).getVisibility());
        ViewGroup chips = depot.findViewById(R.id.cars_list);
        assertEquals(2, chips.getChildCount());
        // The second chip is Van 2. Its icon is compared pixel by pixel, using sameAs, with a
        // freshly decoded ic_car_strikeout.
        Chip van = (Chip) chips.getChildAt(1);
        assertEquals("Van 2", van.getChipText());
        // Parked for more than a day on the device's clock.
        assertTrue(((BitmapDrawable) van.getCompoundDrawables()[0]).getBitmap()
                .sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.ic_car_strikeout)));

        // Clicking a chip opens a dialog titled with the vehicle's name and moves the map camera
        // to that vehicle's latitude.
        van.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reports = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Van 2", ((TextView) reports.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(52.1033, OverviewActivityOldTest.map(a).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void createFenceOpensAndTogglesTheMapType() throws Exception {
        OverviewActivityOld a = OverviewActivityOldTest.start();
        OverviewActivityOldTest.choose(a, R.id.overview_action_create_fence);
        // The menu action only starts an intent, which Robolectric records instead of launching,
        // so the test builds the activity from it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        FenceCreateActivity create = Robolectric.buildActivity(FenceCreateActivity.class, intent).setup().get();
        // A one-element array holds the map because the callback lambda cannot assign a local.
        // Idling the main looper delivers the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) create.getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());
        View toggle = create.findViewById(R.id.main_action_change_map_type);
        toggle.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        toggle.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());
    }

    @Test
    public void aFenceWithABadNumberIsDroppedAndTheRestKept() throws Exception {
        List<Fence> fences = new FencesParser("<fences><fence id=\"1\" name=\"A\" area=\"10\" cars_inside=\"0\"/>"
                + "<fence id=\"2\" name=\"B\" area=\"lots\" cars_inside=\"0\"><x/></fence>"
                + "<fence id=\"3\" name=\"C\" area=\"30\" cars_inside=\"2\" car_names=\"Van 2, Truck 1\"/></fences>").readAll();
        // Fence B has a non-numeric area, so only it is dropped. C's car_names is split at the
        // comma, and the space after it does not stay in the name.
        assertEquals(2, fences.size());
        assertEquals("A", fences.get(0).getName());
        assertEquals(List.of("Van 2", "Truck 1"), fences.get(1).getCarNames());
    }

    @Test
    public void aFenceWithAChildElementKeepsTheFencesAfterIt() throws Exception {
        // A nested element inside the first fence must not stop the parser before it reaches the
        // second fence.
        List<Fence> fences = new FencesParser("<fences><fence id=\"1\" name=\"A\" area=\"10\" cars_inside=\"0\"><x/></fence>"
                + "<fence id=\"2\" name=\"B\" area=\"20\" cars_inside=\"0\"/></fences>").readAll();
        assertEquals(2, fences.size());
        assertEquals("B", fences.get(1).getName());
    }

    @Test
    public void aRecreatedCreateScreenTogglesItsNewMapAndLeavesTheOldScreenAlone() throws Exception {
        // The create screen is built without an intent, and its loading indicator is hidden by
        // hand so the old instance's view can be checked after recreate.
        ActivityController<FenceCreateActivity> c = Robolectric.buildActivity(FenceCreateActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View oldIndicator = c.get().findViewById(R.id.main_loading_indicator);
        oldIndicator.setVisibility(View.GONE);
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The old view stays GONE after recreate, which shows the new instance does not touch the
        // destroyed screen's views.
        assertEquals(View.GONE, oldIndicator.getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.main_action_change_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
    }
}
