/*
 * Robolectric tests of the history screen and the parsing behind it. The screen shows one day's
 * stops and travels in a list, the route and pins on the map, and totals. The tests also cover the
 * period dialog and navigation to the fuel and distance screens. Periods are chosen through the
 * date filter dialog, whose from and to fields open date pickers. The tests then wait for the
 * adapter and the total time to change, and read rows after a forced measure and layout. Several
 * tests use the activity's fields and parser methods directly, on an activity built without setup
 * when no views are needed.
 */
package com.talrovan.Intelsys.views.history;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.fuel.FuelChartActivity;
import com.talrovan.Intelsys.kmadmin.DrivesListActivity;
import com.talrovan.Intelsys.stops.Stop;
import com.talrovan.Intelsys.views.ReportActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Dividing a timestamp by DAY and multiplying back cuts it to the start of its UTC day, which
     * is how dates are compared with DEC_1.
     */
    private static final long DAY = 86_400_000L, DEC_1 = 1796083200000L;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

        /** Picks a day in one of the period dialog's date pickers. */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the listener posted by the picker's positive button before the next field is used.
        // The month argument is zero-based.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStopsTravelsRouteAndTotalsOfChosenDay() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra(ReportActivity.EXTRA_CAR, TestSupport.car(1));
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();

        // No dates came with the intent: the short period dialog opens once the map is ready.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ReportActivity.DateFilterDialog);
        Dialog period = ShadowDialog.getLatestDialog();
        // The short dialog type hides the this-week choice.
        assertEquals(View.GONE, period.findViewById(R.id.radio_this_week).getVisibility());
        pickDay(period, Calendar.DECEMBER, 1);

        RecyclerView list = a.findViewById(R.id.stops);
        // Items can arrive before the totals. '-' is the placeholder until the totals are set, so
        // the test waits for both.
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && !"-".equals(a.mTvTotalTime.getText().toString()));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The travel block is shown only when a travel leads to the stop, so the first stop
            // has none.
            if (row.findViewById(R.id.history_travel).getVisibility() == View.VISIBLE) {
                rows.append(text(row, R.id.history_travel_text)).append('\n');
            }
            rows.append(text(row, R.id.history_stop_number)).append(' ').append(text(row, R.id.history_stop_address))
                    .append(" | ").append(text(row, R.id.history_stop_times)).append(" | ").append(text(row, R.id.history_stop_length)).append('\n');
        }
        assertEquals("1 Depot | 1 Dec 06:00 - 1 Dec 07:00 | 1 h, 0 min\n"
                + "Travel: 40 min, 32.75 km\n2 Customer A | 1 Dec 07:40 - 1 Dec 08:30 | 50 min\n"
                + "Travel: 30 min, 21.37 km\n3 Tankstation A12 | 1 Dec 09:00 - 1 Dec 09:20 | 20 min\n"
                + "Travel: 50 min, 50.43 km\n4 Havenweg 8, 5211 's-Hertogenbosch | 1 Dec 10:10 - 1 Dec 11:00 | 50 min\n"
                + "Travel: 40 min, 47.40 km\n5 Depot | 1 Dec 11:40 - 1 Dec 18:00 | 6 h, 20 min\n", rows.toString());
        // The totals add up the four travels: 32.75 + 21.37 + 50.43 + 47.40 = 151.95 km, and 40 +
        // 30 + 50 + 40 = 160 minutes, or 2 h, 40 min.
        assertEquals("151.95 km", a.mTvTotalDistance.getText().toString());
        assertEquals("2 h, 40 min", a.mTvTotalTime.getText().toString());
        assertEquals("1 Dec 2026 - 1 Dec 2026", a.dateFilter.getText().toString());

        // The map: the vehicle's marker and one pin per stop; the route split per stop plus the
        // rest after the last one, every track point in exactly one part.
        List<Marker> markers = a.map.getMarkers();
        assertEquals("Truck 1", markers.get(0).getTitle());
        // The vehicle's marker is at index 0 and one pin follows per stop, so stop 3 is marker 3.
        assertEquals(6, markers.size());
        assertEquals(new LatLng(52.0, 5.85), markers.get(3).getPosition());
        List<Polyline> lines = a.map.getPolylines();
        // Five stops plus the part after stop 5 give 6 lines, and their point counts must add up
        // to the full track.
        assertEquals(6, lines.size());
        int points = 0;
        for (Polyline p : lines) points += p.getPoints().size();
        assertEquals(a.linesForPolyLine.size(), points);
        assertEquals(new LatLng(52.029, 5.542), lines.get(1).getPoints().get(lines.get(1).getPoints().size() - 1));

        // Tapping stop 3 opens its pin; tapping the travel to it marks that part of the route.
        List<LatLng> toStation = lines.get(2).getPoints();
        // Stop 3 is child 2 of the list, and its travel matches route part 2.
        list.getChildAt(2).findViewById(R.id.history_stop).performClick();
        assertEquals(markers.get(3), a.map.getInfoWindowMarker());
        list.getChildAt(2).findViewById(R.id.history_travel).performClick();
        // The chosen travel's part is drawn again as the red active polyline, with the same
        // points.
        assertEquals(Color.RED, a.activePolyline.getColor());
        assertEquals(toStation, a.activePolyline.getPoints());

        // After tapping another travel the same day again draws the route anew, with no line left over.
        list.getChildAt(1).findViewById(R.id.history_travel).performClick();
        choosePeriod(a, Calendar.DECEMBER, 1);
        waitUntil(() -> !"-".equals(a.mTvTotalTime.getText().toString()));
        // Six lines again means neither the old parts nor the red highlight are left on the map.
        assertEquals(6, a.map.getPolylines().size());

        // Fullscreen gives the map the whole height, and back.
        shadowOf(a).clickMenuItem(R.id.action_fullscreen);
        // Weight 0 gives the list no share of the height, and 1.2 is its normal weight.
        assertEquals(0f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 0);
        shadowOf(a).clickMenuItem(R.id.action_fullscreen);
        assertEquals(1.2f, ((LinearLayout.LayoutParams) list.getLayoutParams()).weight, 0);

        // The bottom bar's fuel opens the fuel chart for the same vehicle and day.
        a.bottomNav.findViewById(R.id.action_fuel).performClick();
        Intent fuel = shadowOf(a).getNextStartedActivity();
        assertEquals(FuelChartActivity.class.getName(), fuel.getComponent().getClassName());
        assertEquals("AB-123-C", ((Car) fuel.getParcelableExtra(ReportActivity.EXTRA_CAR)).getCarRegNo());
        // Both passed dates, cut to whole UTC days, must fall on 1 December.
        assertEquals(DEC_1, fuel.getLongExtra(ReportActivity.EXTRA_START_DATE, 0) / DAY * DAY);
        assertEquals(DEC_1, fuel.getLongExtra(ReportActivity.EXTRA_END_DATE, 0) / DAY * DAY);

        // The menu's distance admin opens the drives list, as the client config allows it.
        shadowOf(a).clickMenuItem(R.id.action_distance_admin);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DrivesListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A day without data leaves none of the stops, pins or list rows of the day before.
        choosePeriod(a, Calendar.NOVEMBER, 30);
        waitUntil(() -> a.noData.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        // Only the vehicle marker is left; the stop pins and the stops list are cleared.
        assertEquals(1, a.map.getMarkers().size());
        assertEquals(0, a.stops.size());
    }

    /** Picks one day of 2026 through the date filter. */
    private static void choosePeriod(HistoryActivity a, int month, int day) {
        a.dateFilter.performClick();
        pickDay(ShadowDialog.getLatestDialog(), month, day);
    }

    /** Saves one day of 2026 as a custom period in the period dialog. */
    private static void pickDay(Dialog period, int month, int day) {
        period.findViewById(R.id.radio_custom).performClick();
        pickDate(period.findViewById(R.id.from), 2026, month, day);
        pickDate(period.findViewById(R.id.to), 2026, month, day);
        period.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void weeksStartOnMondayWhateverTheLocale() {
        Locale before = Locale.getDefault();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // A locale whose week starts today (as the US one does on a Sunday).
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]));
        try {
            HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).get();
            // The dialog is an inner class, so it is built through the activity instance. create()
            // inflates it without showing it.
            ReportActivity.DateFilterDialog dialog = a.new DateFilterDialog(a, ReportActivity.DateFilterDialog.TYPE_LONG);
            dialog.create();
            long now = System.currentTimeMillis();
            dialog.findViewById(R.id.radio_this_week).performClick();
            assertEquals(Calendar.MONDAY, dialog.selectedStart.get(Calendar.DAY_OF_WEEK));
            // The start must be a Monday no more than seven days back, with milliseconds cleared.
            assertTrue(dialog.selectedStart.getTimeInMillis() <= now && now - dialog.selectedStart.getTimeInMillis() < 7 * DAY);
            assertEquals(0, dialog.selectedStart.get(Calendar.MILLISECOND));
            long thisWeek = dialog.selectedStart.getTimeInMillis();
            dialog.findViewById(R.id.radio_last_week).performClick();
            // Last week starts exactly seven days before this week.
            assertEquals(7 * DAY, thisWeek - dialog.selectedStart.getTimeInMillis());
        } finally {
            // The default locale is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void periodWithoutDataShowsNoData() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra(ReportActivity.EXTRA_CAR, TestSupport.car(1))
                .putExtra(ReportActivity.EXTRA_START_DATE, DEC_1 - DAY)
                .putExtra(ReportActivity.EXTRA_END_DATE, DEC_1 - 1000);
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        waitUntil(() -> a.noData.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.stops)).getAdapter().getItemCount());
        assertEquals("-", a.mTvTotalDistance.getText().toString());
        // With no data the camera stays at this fixed position.
        assertEquals(new LatLng(52.1039, 5.0792), a.map.getCameraPosition().target);
    }

    /**
     * Nine attributes are fixed, and the last placeholder adds the rest, so the three stops below
     * carry 11, 12 and 10 attributes.
     */
    private static final String STOP = "<num lat=\"52.1\" lon=\"5.0\" st=\"2026.12.01 06:00\" et=\"2026.12.01 07:00\" pt=\"1 h, 0 min\""
            + " ai=\"Depotweg 1\" oi=\"%s\" nr=\"1\" dist=\"%s\" %s/>";

    @Test
    public void parsesStopsByAttributeCount() {
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).get();
        assertEquals("done", a.stopsParser("<nums>"
                + String.format(STOP, ",Depot,", "0.00", "stu=\"1796104800\" etu=\"1796108400\"")
                + String.format(STOP, "", "32.75", "x=\"1\" stu=\"1796110800\" etu=\"1796113800\"")
                + String.format(STOP, "", "1.00", "stu=\"1796115600\"") + "</nums>"));
        // 11 attributes: times at 9 and 10; 12: at 10 and 11; travel time from the previous stop's end.
        assertEquals(1796104800L, a.stops.get(0).getStu());
        assertEquals(1796113800L, a.stops.get(1).getEtu());
        // Travel time runs from stop 0's etu to stop 1's stu: 1796110800 - 1796108400 = 2400 s,
        // which is 40 min.
        assertEquals("40 min", a.stops.get(1).getTimeIntervalBetweenStopsFormatted());
        assertEquals(32.75, a.stops.get(1).getTravDist(), 0);
        // Here the name comes from oi with its surrounding commas removed; an empty oi falls back
        // to ai.
        assertEquals("Depot", a.stops.get(0).getLocationName());
        assertEquals("Depotweg 1", a.stops.get(1).getLocationName());
        // Any other count leaves the times unset.
        assertEquals(0, a.stops.get(2).getStu());
        // Malformed XML returns the exception's simple class name instead of done.
        assertEquals("XmlPullParserException", a.stopsParser("<nums><num lat="));
    }

    private static Stop stop(int stu, int etu) {
        Stop s = new Stop();
        // The setters take text, in the same form the values are parsed from.
        s.setStu(String.valueOf(stu));
        s.setEtu(String.valueOf(etu));
        return s;
    }

    @Test
    public void gathersPointsBetweenStopsThinningOver40() {
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).get();
        a.linesForPolyLine = new ArrayList<>();
        // One track point per second from 100 to 400, all at the same position. Times are given in
        // seconds and are read back as milliseconds, multiplied by 1000.
        for (int t = 100; t <= 400; t++) {
            LineOnMap l = new LineOnMap();
            l.setLat("52");
            l.setLon("5");
            l.setDateTime(String.valueOf(t));
            l.setLocation();
            a.linesForPolyLine.add(l);
        }
        // Gaps: 110..149 (40 points, kept) and 160..259 (100 points, thinned to every 5th plus the last).
        a.setPointsAmongStops(java.util.Arrays.asList(stop(100, 110), stop(149, 160), stop(259, 300)));
        // Three stops give two gaps, so there are two lists.
        assertEquals(2, a.pointsBetweenStops.size());
        List<LineOnMap> first = a.pointsBetweenStops.get(0), second = a.pointsBetweenStops.get(1);
        // Thinning applies only above 40 points, so exactly 40 points from 110 to 149 are kept
        // whole.
        assertEquals(40, first.size());
        assertEquals(110_000L, first.get(0).getDateTime().getMillis());
        assertEquals(149_000L, first.get(39).getDateTime().getMillis());
        // Of the 100 points from 160 to 259, every 5th gives 160, 165 and on to 255, which is 20
        // points. The final 259 is added, making 21.
        assertEquals(21, second.size());
        assertEquals(165_000L, second.get(1).getDateTime().getMillis());
        assertEquals(259_000L, second.get(20).getDateTime().getMillis());
    }
}
