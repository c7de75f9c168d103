package com.talrovan.Intelsys.fuel;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.cars.CarsParser;
import com.talrovan.Intelsys.views.ReportActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FuelChartTest {
    /** 2026-12-01 00:00 UTC in seconds. */
    static final long DAY = 1796083200L;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

    /** Vehicle 1 as the overview has it: from the positions reply, parsed by CarsParser. */
    /** A report intent for vehicle 1 and the UTC day starting at `day`, as the overview builds it. */
    static Intent report(Class<?> screen, long day) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ReportActivity.EXTRA_CAR, TestSupport.car(1))
                .putExtra(ReportActivity.EXTRA_START_DATE, day * 1000)
                .putExtra(ReportActivity.EXTRA_END_DATE, (day + 86399) * 1000);
    }

    /** How many data sets of that name are shown ("" names the ignition bands). */
    private static int shown(LineChart chart, String name) {
        int n = 0;
        for (ILineDataSet s : chart.getData().getDataSets()) {
            if (s.getLabel().equals(name) && s.isVisible()) n++;
        }
        return n;
    }

    private static ILineDataSet set(LineChart chart, String name) {
        for (ILineDataSet s : chart.getData().getDataSets()) {
            if (s.getLabel().equals(name)) return s;
        }
        throw new AssertionError("no set " + name);
    }

    /** The y of the set's entry at x seconds after the period start. */
    private static float y(ILineDataSet s, float x) {
        for (int i = 0; i < s.getEntryCount(); i++) {
            if (s.getEntryForIndex(i).getX() == x) return s.getEntryForIndex(i).getY();
        }
        throw new AssertionError("no entry at " + x);
    }

    /** The label a fuel mark draws at its second point: the change it marks. */
    private static String change(ILineDataSet mark) {
        Entry e = mark.getEntryForIndex(1);
        return mark.getValueFormatter().getFormattedValue(e.getY(), e, 0, null).trim();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFuelSpeedAndIgnitionWithTogglesAndTooltip() throws Exception {
        // Opened from the fuel report's bottom bar, as the user does.
        FuelPathActivity path = Robolectric.buildActivity(FuelPathActivity.class, report(FuelPathActivity.class, DAY)).setup().get();
        path.findViewById(R.id.action_chart).performClick();
        Intent intent = shadowOf(path).getNextStartedActivity();
        ActivityController<FuelChartActivity> controller = Robolectric.buildActivity(FuelChartActivity.class, intent).setup();
        FuelChartActivity a = controller.get();
        LineChart chart = a.findViewById(R.id.chart);
        waitUntil(() -> chart.getData() != null);
        assertEquals("1 Dec 2026 - 1 Dec 2026", text(a.getWindow().getDecorView(), R.id.selected_date_range));

        // fuel on the left axis, speed on the right, with the reply's unit labels
        ILineDataSet fuel = set(chart, "Fuel level"), speed = set(chart, "Speed");
        assertEquals(AxisDependency.LEFT, fuel.getAxisDependency());
        assertEquals(AxisDependency.RIGHT, speed.getAxisDependency());
        assertEquals("Fuel (L)", text(a.getWindow().getDecorView(), R.id.left_label_portrait));
        assertEquals("Speed (km/h)", text(a.getWindow().getDecorView(), R.id.right_label_portrait));
        // x is seconds since the period start: 120 L at 06:00, 259.5 L after the fueling at 09:20
        assertEquals(120f, y(fuel, 6 * 3600), 0.01);
        assertEquals(259.5f, y(fuel, 9 * 3600 + 1200), 0.01);
        assertTrue(y(speed, 7 * 3600 + 1200) > 0);
        assertEquals("09:00", chart.getXAxis().getValueFormatter().getFormattedValue(9 * 3600, chart.getXAxis()));
        // one ignition band per drive, and the fueling and drain marks with their changes
        assertEquals(4, shown(chart, ""));
        assertEquals("+150", change(set(chart, "Fuelling")));
        assertEquals("-20", change(set(chart, "Drain")));

        // each button hides its series and shows them again
        a.findViewById(R.id.action_fuel).performClick();
        assertEquals(0, shown(chart, "Fuel level") + shown(chart, "Fuelling") + shown(chart, "Drain"));
        assertEquals(1, shown(chart, "Speed"));
        a.findViewById(R.id.action_speed).performClick();
        a.findViewById(R.id.action_ignition).performClick();
        assertEquals(0, shown(chart, "Speed") + shown(chart, ""));
        a.findViewById(R.id.action_fuel).performClick();
        a.findViewById(R.id.action_ignition).performClick();
        assertEquals(1, shown(chart, "Fuel level"));
        assertEquals(4, shown(chart, ""));

        // selecting a point shows its time, fuel and speed in the tooltip
        chart.highlightValue(9 * 3600 + 1200, chart.getData().getDataSets().indexOf(fuel));
        View tip = chart.getMarker();
        assertEquals("01.12 09:20:00", text(tip, R.id.date));
        assertEquals("260 L", text(tip, R.id.fuel));
        assertEquals(String.format(Locale.US, "%.2f km/h", y(speed, 9 * 3600 + 1200)), text(tip, R.id.speed));

        // turning the device goes fullscreen and redraws the loaded data with the landscape labels
        RuntimeEnvironment.setQualifiers("+land");
        FuelChartActivity land = controller.recreate().get();
        assertTrue((land.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(land.getSupportActionBar().isShowing());
        assertEquals(View.GONE, land.findViewById(R.id.unit_labels_portrait).getVisibility());
        assertEquals("Fuel (L)", text(land.getWindow().getDecorView(), R.id.left_label_landscape));
        assertEquals(View.VISIBLE, land.findViewById(R.id.right_label_landscape).getVisibility());
        LineChart landChart = land.findViewById(R.id.chart);
        assertEquals(chart.getData().getDataSetCount(), landChart.getData().getDataSetCount());
    }

    @Test
    public void periodWithoutDataLeavesTheChartEmpty() throws Exception {
        // From location history, for a day before the vehicle has any data
        Intent intent = report(FuelChartActivity.class, DAY - 86400)
                .putExtra(FuelChartActivity.STATE_NAV_ENV, ReportActivity.NavEnvironment.LOCATION_HISTORY.name());
        LineChart chart = Robolectric.buildActivity(FuelChartActivity.class, intent).setup().get().findViewById(R.id.chart);
        waitUntil(() -> chart.getData() != null);
        assertTrue(chart.isEmpty());
    }

    @Test
    public void newRangeDropsTheLoadStillRunningForTheOldOne() throws Exception {
        // io work waits in a list, so the test decides which load finishes first
        List<Runnable> io = new ArrayList<>();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.from(io::add));
        try {
            FuelChartActivity a = Robolectric.buildActivity(FuelChartActivity.class, report(FuelChartActivity.class, DAY)
                    .putExtra(FuelChartActivity.STATE_NAV_ENV, ReportActivity.NavEnvironment.FUEL_REPORT.name())).setup().get();
            LineChart chart = a.findViewById(R.id.chart);
            // the day before (no data) is picked while the first day still loads
            Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
            start.setTimeInMillis((DAY - 86400) * 1000);
            end.setTimeInMillis((DAY - 1) * 1000);
            a.onNewDateRangeSelected(start, end);
            // the first day's load ends first: it neither fills the chart nor hides the indicator
            io.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(chart.getData());
            assertEquals(View.VISIBLE, a.findViewById(R.id.login_loading).getVisibility());
            io.get(1).run();
            waitUntil(() -> chart.getData() != null);
            assertTrue(chart.isEmpty());
            assertEquals(View.GONE, a.findViewById(R.id.login_loading).getVisibility());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }
}
