/*
 * Robolectric tests of the fuel table screen and of the parsing and column logic behind it. Each
 * test runs in UTC after signing in to the test server, so the times shown in cells do not change
 * between runs. The first test loads one day's report and checks the rows built from its events.
 * It also checks the map intent opened by a long press, and that a new period chosen in the filter
 * dialog rebuilds the table. The other two tests call the location parsing and the multi-tank
 * column indexing directly, without an activity.
 */
package com.talrovan.Intelsys.fuel;

import static com.talrovan.Intelsys.TestSupport.waitUntil;
import static com.talrovan.Intelsys.fuel.FuelChartTest.DAY;
import static com.talrovan.Intelsys.fuel.FuelChartTest.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.TestSupport;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FuelTableTest {

    @Before
    public void setUp() throws Exception {
        // Times are formatted in the default zone, so pinning it to UTC keeps asserted cell texts
        // such as 09:00:00 the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn();
    }

    /** The text of a cell: 0 time, 1 drive time, 2 used, 3 before, 4 change, 5 after, 6 km, 7 L/100km, 8 event. */
    private static TextView cell(TableLayout table, int row, int col) {
        // Rows are direct TableRow children of the table and cells are direct children of each
        // row. Row 0 is the header, so data rows start at index 1.
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(col);
    }

    private static void pickDate(View field, int year, int month, int day) {
        // Clicking the field opens its date picker; the latest dialog is that picker. The month is
        // zero-based as in DatePicker, so 10 means November.
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the listener posted by the positive button, so the field
        // holds the new date before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsOneRowPerEventAndReplacesThemForANewPeriod() throws Exception {
        FuelTableActivity a = Robolectric.buildActivity(FuelTableActivity.class, report(FuelTableActivity.class, DAY)).setup().get();
        TableLayout table = a.findViewById(R.id.table_container);
        // The table is filled asynchronously. More than one child means rows beyond the header
        // have arrived.
        waitUntil(() -> table.getChildCount() > 1);

        // header, start, drive, drive, fueling, drive, drain, drive, end
        assertEquals(9, table.getChildCount());
        assertEquals(a.getString(R.string.at_start_period), cell(table, 1, 0).getText().toString());
        assertEquals("120L", cell(table, 1, 5).getText().toString());
        assertEquals("01.12.2026 09:00:00", cell(table, 4, 0).getText().toString());
        assertEquals("150L", cell(table, 4, 4).getText().toString());
        assertEquals("260L", cell(table, 4, 5).getText().toString());
        assertEquals("Fuelling", cell(table, 4, 8).getText().toString());
        TextView drain = cell(table, 6, 8);
        assertEquals("Drain", drain.getText().toString());
        assertEquals("-20L", cell(table, 6, 4).getText().toString());
        // The drain's change is negative, so its event text is drawn in the negative colour
        // resource.
        assertEquals(ResourcesCompat.getColor(a.getResources(), R.color.negative, null), drain.getCurrentTextColor());
        assertEquals(a.getString(R.string.at_end_period), cell(table, 8, 0).getText().toString());
        // The balance follows the rows: 120 L at start and 150 L fuelled give 260 L after
        // fuelling. After the 20 L drain and the fuel used while driving, the end reads 226 L.
        assertEquals("226L", cell(table, 8, 5).getText().toString());

        // a long press opens the row's location
        table.getChildAt(4).performLongClick();
        // The long press starts a geo: view intent built from the row's latitude and longitude,
        // used both as the map centre and as the query.
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:52.0,5.85?q=52.0,5.85", map.getDataString());

        // a second period (before the vehicle has data) replaces the rows: only the header stays
        shadowOf(a).clickMenuItem(R.id.action_date_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.radio_custom).performClick();
        pickDate(filter.findViewById(R.id.from), 2026, 10, 30);
        pickDate(filter.findViewById(R.id.to), 2026, 10, 30);
        filter.findViewById(R.id.btn_save).performClick();
        // The loading view hiding marks the end of the reload. The chosen day has no data, so only
        // the header row is left.
        waitUntil(() -> a.findViewById(R.id.login_loading).getVisibility() == View.GONE);
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void locationSouthAndWestKeepsTheMinusSign() {
        FuelReportDataLegacy.FuelReportRowData row = new FuelReportDataLegacy.FuelReportRowData(
                new FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder()
                        .location("open_map_in_dialog(-33.868800, -70.650000); return false;"));
        // Both coordinates are read out of the location's call text, and the leading minus of a
        // southern or western position is kept.
        assertEquals(-33.8688, row.getLat(), 1e-9);
        assertEquals(-70.65, row.getLng(), 1e-9);
    }

    @Test
    public void multiTankRowWithAHiddenColumnReadsPastTheTankCells() {
        FuelTableActivity.FuelReportConfig config = new FuelTableActivity.FuelReportConfig();
        config.multiTank = true;
        for (FuelTableActivity.FuelReportConfig.Column c : FuelTableActivity.FuelReportConfig.Column.values()) {
            // Every column is shown except RECEIPT.
            config.setColShown(c, c != FuelTableActivity.FuelReportConfig.Column.RECEIPT);
        }
        // 11 cells for the shown columns plus one tank's 4 cells
        config.setSize(15);
        // Size 15 equals the 11 shown column cells plus one tank's 4 cells, so the count is
        // accepted as valid.
        assertTrue(config.isValidColumnCount());
        assertEquals(2, (int) config.getColumnIndex(FuelTableActivity.FuelReportConfig.Column.DRIVE_TIME));
        assertEquals(7, (int) config.getColumnIndex(FuelTableActivity.FuelReportConfig.Column.FUEL_USED));
        // LOCATION is read at 14, the last of the 15 cells, which lies past the tank cells rather
        // than inside them.
        assertEquals(14, (int) config.getColumnIndex(FuelTableActivity.FuelReportConfig.Column.LOCATION));
    }
}
