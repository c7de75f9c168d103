package com.talrovan.Intelsys.fuel;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static com.talrovan.Intelsys.fuel.FuelChartTest.DAY;
import static com.talrovan.Intelsys.fuel.FuelChartTest.report;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuelPathTest {

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStartDrivesFuelingsEndAndTotals() throws Exception {
        FuelPathActivity a = Robolectric.buildActivity(FuelPathActivity.class, report(FuelPathActivity.class, DAY)).setup().get();
        LinearLayout rows = a.findViewById(R.id.path_container);
        waitUntil(() -> rows.getChildCount() > 0);

        // start, drive, fill, drive, drain, drive, end, totals
        assertEquals(8, rows.getChildCount());
        assertEquals("120L", text(rows.getChildAt(0), R.id.liters));
        // 120 -> 109.5 L before the fueling: fractional litres stay
        assertEquals("10.50 L", text(rows.getChildAt(1), R.id.fuel_used));
        View fill = rows.getChildAt(2);
        assertEquals(a.getString(R.string.fill), text(fill, R.id.title));
        assertEquals("+150.00L", text(fill, R.id.change));
        // Tank levels show as whole litres, so 109.5 L before the fueling shows as 110L and 259.5
        // L after shows as 260L, while changes keep two decimals.
        assertEquals("110L", text(fill, R.id.tank_before));
        assertEquals("260L", text(fill, R.id.tank));
        assertEquals("7.50 L", text(rows.getChildAt(3), R.id.fuel_used));
        View drain = rows.getChildAt(4);
        assertEquals(a.getString(R.string.fp_drain), text(drain, R.id.title));
        assertEquals("-20.00L", text(drain, R.id.change));
        assertEquals(ResourcesCompat.getColor(a.getResources(), R.color.negative, null),
                ((TextView) drain.findViewById(R.id.change)).getCurrentTextColor());
        // Levels chain as 120 − 10.5 = 109.5, then + 150 = 259.5, − 7.5 = 252, − 20 = 232 and − 6
        // = 226, matching the end row.
        assertEquals("6.00 L", text(rows.getChildAt(5), R.id.fuel_used));
        assertEquals("226L", text(rows.getChildAt(6), R.id.liters));
        View totals = rows.getChildAt(7);
        // Used is the sum of the three drives, 10.50 + 7.50 + 6.00 = 24.00, while fills and drains
        // are totalled separately.
        assertEquals("24.00 L", text(totals, R.id.used));
        assertEquals("+150.00", text(totals, R.id.gained));
        assertEquals("-20.00", text(totals, R.id.drained));
    }

    @Test
    public void periodWithoutDataShowsError() throws Exception {
        // Toasts from earlier tests are cleared so that only this screen's error can satisfy the
        // wait below.
        ShadowToast.reset();
        FuelPathActivity a = Robolectric.buildActivity(FuelPathActivity.class, report(FuelPathActivity.class, DAY - 86400)).setup().get();
        String error = RuntimeEnvironment.getApplication().getString(R.string.problem_loading_fuel_report);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A failed load adds no rows.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.path_container)).getChildCount());
    }
}
