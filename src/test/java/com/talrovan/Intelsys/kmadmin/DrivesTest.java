/*
 * Robolectric tests of the drives list used for distance administration. They cover loading a
 * car's drives for a period, setting private kilometres through the row dialogs, input validation,
 * server failures, recreation, and saves that end after their dialog has closed. The helpers start
 * the list from an intent carrying the car and a 06:00 to 16:00 UTC window, and wait until the
 * adapter has items and the loading view is gone. They then force a measure and layout so the
 * RecyclerView creates child rows that can be read. All tests share the signed-in test server, so
 * a private value saved by one test can show up in another.
 */
package com.talrovan.Intelsys.kmadmin;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.views.ReportActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import fleetserver.FleetServer;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrivesTest {

    @Before
    public void setUp() throws Exception {
        // Drive dates and times are formatted in the default zone, and UTC keeps the asserted
        // texts fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

    /** 06:00 to 16:00 UTC of the given day of December 2026. */
    private static Calendar[] period(int day) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time, so the start has zero seconds and milliseconds.
        start.clear();
        start.set(2026, Calendar.DECEMBER, day, 6, 0);
        // Cloning keeps the end separate from the start. For day 1 the window is 06:00 to 16:00 on
        // 1 December.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR, 10);
        return new Calendar[]{start, end};
    }

    /** The list as the history screen starts it: car and period (1 December) as extras. */
    private static ActivityController<DrivesListActivity> list(int carId) throws Exception {
        Calendar[] period = period(1);
        // Start and end are passed as epoch milliseconds under the extra keys the report screens
        // use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrivesListActivity.class)
                .putExtra(ReportActivity.EXTRA_CAR, TestSupport.car(carId))
                .putExtra(ReportActivity.EXTRA_START_DATE, period[0].getTimeInMillis())
                .putExtra(ReportActivity.EXTRA_END_DATE, period[1].getTimeInMillis());
        // The controller is returned unstarted, so a test can choose full setup or create only.
        return Robolectric.buildActivity(DrivesListActivity.class, intent);
    }

    private static DrivesListActivity open(int carId) throws Exception {
        return list(carId).setup().get();
    }

    /** The rows as laid out now. */
    private static List<View> rows(DrivesListActivity a) {
        RecyclerView list = a.findViewById(R.id.drives_list);
        // A RecyclerView only creates children after measure and layout. A fixed 480 by 4000 box
        // is tall enough here for every drive of the day, so the rows are read in order from index
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The rows once the drives are loaded. */
    private static List<View> loaded(DrivesListActivity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.drives_list);
        View loading = a.findViewById(R.id.login_loading);
        // Waits for both items and a hidden loading view, so rows are read after a load has
        // finished rather than during a refresh.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && loading.getVisibility() == View.GONE);
        return rows(a);
    }

    /** A row as "date|start|end|start address|end address|total|private|". */
    private static String text(View row) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.date, R.id.start_time, R.id.end_time, R.id.start_address, R.id.end_address,
                R.id.total_distance, R.id.private_distance}) {
            // A separator follows every field, so an empty private distance shows as an empty
            // field before the final bar.
            s.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    /** Taps a row and returns the private-km dialog it opens. */
    private static Fragment tap(DrivesListActivity a, View row) throws Exception {
        row.performClick();
        // The dialog is added by a fragment transaction that can run later, so its tag is polled
        // before the fragment is looked up.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("set_private_dialog") != null);
        return a.getSupportFragmentManager().findFragmentByTag("set_private_dialog");
    }

    /** Enters a value and presses save; returns the input field. */
    private static EditText save(Fragment dialog, String value) throws Exception {
        EditText input = dialog.getView().findViewById(R.id.input_private_distance);
        input.setText(value);
        dialog.getView().findViewById(R.id.action_save).performClick();
        return input;
    }

    /** Closes the dialog once its save runs, before the save's result reaches the main thread. */
    private static void closeWhileSaving(DrivesListActivity a, Fragment dialog) throws Exception {
        DrivesViewModel model = ViewModelProviders.of(a).get(DrivesViewModel.class);
        // Polls the view model's loading flag for up to 20 seconds, so the dismiss comes after the
        // save has started. If the flag never turns true, the dialog is dismissed anyway once the
        // time runs out.
        long end = System.currentTimeMillis() + 20_000;
        while (!model.isLoading().getValue() && System.currentTimeMillis() < end) Thread.sleep(5);
        ((DialogFragment) dialog).dismiss();
        // Runs the dismiss transaction at once, so the dialog is gone before the save's result is
        // posted to the main thread.
        a.getSupportFragmentManager().executePendingTransactions();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void listsDrivesWithAddresses() throws Exception {
        List<View> rows = loaded(open(1));
        // Vehicle 1 has four drives in the 1 December window.
        assertEquals(4, rows.size());
        // The first drive's private km may be saved by another test.
        assertTrue(text(rows.get(0)).startsWith("01.12.2026|07:00|07:40|Depotweg 1, 3542 AB Utrecht|Industrieweg 12, 3902 AC Veenendaal|32.75 km|"));
        // The last drive has no private distance, so its text ends with an empty field before the
        // last separator.
        assertEquals("01.12.2026|11:00|11:40|Havenweg 8, 5211 's-Hertogenbosch|Depotweg 1, 3542 AB Utrecht|47.40 km||",
                text(rows.get(3)));
        // Vehicle 2's drive starts where the server knows no address: only coordinates, reverse-geocoded.
        assertEquals("01.12.2026|15:40|16:00|Depotweg 1, 3542 AB Utrecht|Depotweg 1, 3542 AB Utrecht|2.52 km||",
                text(loaded(open(2)).get(0)));
    }

    @Test
    public void savesPrivateKmAndReloadsList() throws Exception {
        DrivesListActivity a = open(1);
        // The value uses a decimal comma: 2,5 is stored and then shown as 2.50 km beside the
        // unchanged 32.75 km total.
        save(tap(a, loaded(a).get(0)), "2,5");
        waitUntil(() -> string(R.string.distance_admin_private_distance_stored).equals(ShadowToast.getTextOfLatestToast()));
        // The list reloads after the save, and the first row's private column then shows the new
        // value.
        waitUntil(() -> text(rows(a).get(0)).endsWith("|32.75 km|2.50 km|"));
    }

    @Test
    public void rejectsBadInputAndReportsFailedSave() throws Exception {
        DrivesListActivity a = open(1);
        Fragment dialog = tap(a, loaded(a).get(1));
        // Validation runs before any call: a blank value, a value with a unit, and a value larger
        // than the drive's total each set their own error on the field. 21,38 is rejected as too
        // large, while 21,37 goes through further down.
        assertEquals(string(R.string.distance_admin_set_private_error_no_value), save(dialog, " ").getError().toString());
        assertEquals(string(R.string.distance_admin_set_private_error_invalid), save(dialog, "2 km").getError().toString());
        assertEquals(string(R.string.distance_admin_set_private_error_larger), save(dialog, "21,38").getError().toString());
        // A failing server: the dialog reports it and stays usable, so the next save goes through.
        TestSupport.server().failWith = 500;
        try {
            save(dialog, "21,37");
            waitUntil(() -> string(R.string.distance_admin_error_could_not_store_private).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.server().failWith = 0;
        }
        // After the failed save the dialog's button bar is visible again, and that is what allows
        // the second save.
        waitUntil(() -> dialog.getView().findViewById(R.id.buttons_bar).getVisibility() == View.VISIBLE);
        save(dialog, "21,37");
        waitUntil(() -> string(R.string.distance_admin_private_distance_stored).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRangePickedWhileLoadingIsLoadedInstead() throws Exception {
        // Only created: the first range's drives wait on the main looper.
        DrivesListActivity a = list(1).create().get();
        Calendar[] period = period(2);
        // The range for 2 December is chosen while the first range's drives are still waiting. The
        // list must end empty with the no-drives label, so the earlier result did not overwrite
        // the newer range.
        a.onNewDateRangeSelected(period[0], period[1]);
        waitUntil(() -> a.findViewById(R.id.label_no_drives).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.drives_list)).getAdapter().getItemCount());
    }

    @Test
    public void aFailingGeocoderKeepsTheRawAddress() throws Exception {
        // Every reverse-geocoding request gets a 500, so the start address stays as raw coordinate
        // text beginning with lat:. The server is stopped in finally, even if the assertion fails.
        TestSupport.server().route("reverse", null, null, r -> FleetServer.Response.status(500));
        try {
            assertTrue(text(loaded(open(2)).get(0)).startsWith("01.12.2026|15:40|16:00|lat: "));
        } finally {
            TestSupport.stopServer();
        }
    }

    @Test
    public void aRecreatedListKeepsItsDialogAndLeavesTheOldAdapterAlone() throws Exception {
        ActivityController<DrivesListActivity> c = list(1).setup();
        List<View> rows = loaded(c.get());
        // A one-element array lets the anonymous observer count calls, since it cannot reassign a
        // local variable.
        int[] changes = {0};
        ((RecyclerView) c.get().findViewById(R.id.drives_list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The total shown in the open dialog is read before recreation, to compare it with the
        // restored dialog.
        String total = ((TextView) tap(c.get(), rows.get(3)).getView().findViewById(R.id.label_total)).getText().toString();
        c.recreate();
        loaded(c.get());
        // No change may reach the adapter of the destroyed activity; the reload after recreation
        // must go only to the new list.
        assertEquals(0, changes[0]);
        // The fragment manager restores the dialog under its tag in the new activity, and it shows
        // the same drive's total.
        Fragment dialog = c.get().getSupportFragmentManager().findFragmentByTag("set_private_dialog");
        assertEquals(total, ((TextView) dialog.getView().findViewById(R.id.label_total)).getText().toString());
    }

    @Test
    public void aSaveEndingAfterItsDialogClosedStillReloadsTheList() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver to a subscriber are collected here. The list must stay
        // empty, and the handler is reset in finally.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            DrivesListActivity a = open(1);
            // The detailed dialog opened from row 2 saves 1 km and is closed mid-save. The list
            // must still reload to show 1.00 km.
            Fragment detailed = tap(a, loaded(a).get(2));
            save(detailed, "1");
            closeWhileSaving(a, detailed);
            waitUntil(() -> text(rows(a).get(2)).endsWith("|1.00 km|"));
            Drive drive = a.getDrives().blockingFirst().get(2);
            // The simple dialog is shown directly for the same drive. Its private action marks the
            // whole drive private, so both columns end equal to the total.
            SetPrivateSimpleDialogFragment simple = SetPrivateSimpleDialogFragment.newInstance(drive);
            simple.show(a.getSupportFragmentManager(), "simple");
            // Waits until the list is loaded and idle before the simple dialog's button is
            // pressed.
            loaded(a);
            simple.getView().findViewById(R.id.action_private).performClick();
            closeWhileSaving(a, simple);
            // %1$.2f formats the same argument twice, so the total and the private distance both
            // show the drive's total with two decimals.
            waitUntil(() -> text(rows(a).get(2)).endsWith(String.format("|%1$.2f km|%1$.2f km|", drive.totalDistance)));
            assertEquals(List.of(), errors);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}
