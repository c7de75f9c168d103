/*
 * Shows a vehicle's fuel report for a chosen period as a table. When a date range is picked, two
 * requests run at once on the IO scheduler. One fetches the server's column settings and the other
 * fetches the report rows as an escaped HTML fragment. zip pairs the two replies, and parseHtml,
 * guided by the parsed FuelReportConfig, turns the rows into a FuelReport that the observer draws
 * with populateTable. FuelReportConfig records which columns the server shows and maps each column
 * to its cell in a row, allowing for hidden columns and extra multi-tank cells. The drawn report
 * is kept in fuelReportData so it survives recreation through the saved instance state, and
 * apiClient must be set in onCreate before any subscription because the request callables read it
 * only when they run.
 */
package com.talrovan.Intelsys.fuel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FuelTableActivity extends ReportActivity {

    private static final String TAG = FuelTableActivity.class.getName();

    /**
     * Bundle key under which the last drawn report is saved and restored.
     */
    private static final String STATE_FUEL_REPORT_DATA = "state_fuel_report_data";

    /**
     * Last report that parsed with valid column counts; null until a load succeeds, and it never
     * holds COLUMN_MISMATCH because onNext skips that case.
     */
    FuelReport fuelReportData;
    ProgressBar loadingIndicator;

    ApiClient apiClient;

    /**
     * Built with the activity object but lazy: the callable runs on an IO thread only at
     * subscription, by which time onCreate has set apiClient. If parseConfig returns null (no
     * settings window, or a checkbox missing), RxJava 2 rejects the null mapper result as a
     * NullPointerException and the load ends in onError.
     */
    Observable<FuelReportConfig> configObservable = Observable.fromCallable(() -> {
            return apiClient.callGetFuelTableConfig().content;
        })
        .map((html) -> parseConfig(html))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * getSelectedCar, getStart and getEnd are read at subscription time, so each subscription
     * requests the car and range selected at that moment. The raw content string is passed on
     * unparsed because parsing it needs the config as well.
     */
    Observable<String> dataObservable = Observable.fromCallable(() -> {
                return apiClient.callGetFuelTableData(getSelectedCar().getCarRegNo(),
                        getStart().getTime(), getEnd().getTime()).content;
            })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    // Stands for parseHtml's null, which Rx cannot emit
    static final FuelReport COLUMN_MISMATCH = new FuelReportDataLegacy();

    /**
     * zip waits for one config and one data string and pairs them; both sources are subscribed
     * together, so the two requests run in parallel. Both sources observe on the main thread, so
     * this combiner, and with it parseHtml, runs on the main thread. An error from either request
     * fails the zipped stream with that error.
     */
    Observable<FuelReport> parserObservable = Observable.zip(configObservable, dataObservable, (config,html) -> {
             FuelReport report = parseHtml(html, config);
             return report != null ? report : COLUMN_MISMATCH;
        });

    /**
     * Handles one load: it hands its Disposable to reportLoad, draws or rejects the report in
     * onNext, and hides the progress bar on completion or error.
     */
    Observer<FuelReport> fuelReportObserver = new Observer<FuelReport>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
            reportLoad.set(d);
        }

        @Override
        public void onError(Throwable e) {
            loadingIndicator.setVisibility(View.GONE);
            Log.e(TAG, "exception in fuel report observer", e);
            Toast.makeText(getApplicationContext(), R.string.problem_loading_fuel_report, Toast.LENGTH_SHORT).show();
            // Network failures (IOException) are only logged locally and shown as a toast; every
            // other error is also sent to Crashlytics.
            if(!(e instanceof IOException)) {
                Crashlytics.logException(e);
            }
            // handleApiError runs last, after the indicator is hidden and the toast has been
            // shown.
            FuelTableActivity.this.handleApiError(e);
        }

        @Override
        public void onComplete() {
            // Each load emits a single report and then completes, so the indicator hides after
            // onNext has drawn or rejected it.
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onNext(FuelReport fuelReportData) {
            // COLUMN_MISMATCH comes when a row's width does not fit the config. The user is told,
            // and the screen is closed.
            if(fuelReportData != COLUMN_MISMATCH) {
                FuelTableActivity.this.fuelReportData = fuelReportData;
                populateTable(fuelReportData);
            } else {
                Toast.makeText(getApplicationContext(), R.string.column_count_mismatch, Toast.LENGTH_SHORT).show();
                FuelTableActivity.this.onBackPressed();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_table);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.fuel_report);

        loadingIndicator = (ProgressBar) findViewById(nl.regentmobile.demtech.R.id.login_loading);

        apiClient = new ApiClient(getApplicationContext());
        // Credentials come from the last login stored in preferences and must be set before the
        // first request runs.
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

        // Only a fresh start calls onReadyForDateSelection; after recreation the saved report is
        // redrawn and no request is made. If nothing had loaded before, the table stays empty.
        if(savedInstanceState == null) {
            onReadyForDateSelection();
        } else {
            fuelReportData = (FuelReport) savedInstanceState.getParcelable(STATE_FUEL_REPORT_DATA);
            if(fuelReportData != null) {
                populateTable(fuelReportData);
            }
        }
    }

    @Override
    public int getPeriodDialogType() {
        return DateFilterDialog.TYPE_LONG;
    }

    @Override
    public void onNewDateRangeSelected(Calendar start, Calendar end) {
        // super runs before the subscription below, so whatever the base class does with the new
        // range is done before dataObservable's callable calls getStart and getEnd.
        super.onNewDateRangeSelected(start, end);
        loadingIndicator.setVisibility(View.VISIBLE);
        // Each new date range subscribes again, which starts fresh requests for the selected car
        // and period. A load still running for the previous range is disposed as the new one
        // starts.
        parserObservable.subscribe(fuelReportObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every report built in this class is a FuelReportDataLegacy, which the cast needs. When
        // nothing has loaded, null is stored and the restore in onCreate skips drawing.
        outState.putParcelable(STATE_FUEL_REPORT_DATA, (FuelReportDataLegacy)fuelReportData);
        super.onSaveInstanceState(outState);
    }

    private void setTable(TableLayout table) {
        LinearLayout container = (LinearLayout) findViewById(R.id.table_container);
        container.addView(table);
    }

    private FuelReportConfig parseConfig(String html) {
        FuelReportConfig config = new FuelReportConfig();
        // The reply is a JSON string holding escaped HTML. JSON escapes are undone first and HTML
        // entities second, then tabs, newlines and one quote mark at each end are stripped before
        // Jsoup parses it.
        html = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJson(html));
        html = html.replaceAll("\\t", "");
        html = html.replaceAll("\\n", "");
        html = html.replaceAll("^\"|\"$", "");
        // Column settings come from checkbox states inside the element with id
        // table_columns_change_window; without that element the method returns null.
        Element configWindow = Jsoup.parse(html).getElementById("table_columns_change_window");
        if(configWindow != null) {
            // A checkbox counts as on only when its checked attribute is exactly "checked". If any
            // expected id is absent, getElementById returns null and the attr call throws, so the
            // method logs and falls through to return null.
            try {
                config.multiTank = configWindow.getElementById("multi_tanks").attr("checked").equals("checked");
                config.setColShown(FuelReportConfig.Column.DRIVE_TIME,
                        configWindow.getElementById("drive_time").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.FUEL_USED,
                        configWindow.getElementById("liters_spent").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.SURPLUS_BEFORE,
                        configWindow.getElementById("liters_beg").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.FUEL_CHANGE,
                        configWindow.getElementById("liters_added").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.SURPLUS_AFTER,
                        configWindow.getElementById("liters_end").attr("checked").equals("checked"));
                // parseHtml reads no receipt cell, but this setting still matters: getColumnIndex
                // counts RECEIPT when it is hidden, which shifts every later column.
                config.setColShown(FuelReportConfig.Column.RECEIPT,
                        configWindow.getElementById("fuelings_by_receipts").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.DISTANCE,
                        configWindow.getElementById("distance").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.AVG_CONSUMPTION,
                        configWindow.getElementById("consumption").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.TYPE,
                        configWindow.getElementById("type").attr("checked").equals("checked"));
                config.setColShown(FuelReportConfig.Column.LOCATION,
                        configWindow.getElementById("addrinfo").attr("checked").equals("checked"));
                return config;
            } catch (Exception e) {
                Log.e(TAG, "error parsing table config", e);
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    private FuelReport parseHtml(String html, FuelReportConfig config) {
        FuelReportDataLegacy fuelData = new FuelReportDataLegacy();
        // The cleanup matches parseConfig. The fragment holds bare tr elements, so it is wrapped
        // in a table first, because Jsoup's parser drops table rows that sit outside a table.
        html = StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJson(html));
        html = html.replaceAll("\\t", "");
        html = html.replaceAll("\\n", "");
        html = html.replaceAll("^\"|\"$", "");
        html = "<html><body><table>"+html+"</table></body></html>";
        Document doc = Jsoup.parse(html);
        // Only rows with class data count. The first and last of them are the start-of-period and
        // end-of-period rows that populateTable labels.
        Elements rows = doc.select("tr.data");
        int rowCount = rows.size();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for(int i=0; i<rowCount;i++) {
            try {
                Element row = rows.get(i);
                Elements cols = row.select("td.table_data");
                // The shared config is resized for every row before any index is computed, because
                // getOffset and getColumnIndex depend on the current row's width.
                config.setSize(cols.size());
                // One row of the wrong width rejects the whole report. The null goes back to the
                // zip combiner, which swaps it for COLUMN_MISMATCH, and the return inside try
                // bypasses the per-row catch.
                if (!config.isValidColumnCount()) {
                    return null;
                }
                FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder builder =
                        new FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder();
                // The first and last rows carry no time to parse; every other row reads it from
                // cell 1 in dd.MM.yyyy HH:mm:ss form.
                if (i > 0 && i < rowCount - 1) {
                    builder.time(format.parse(cols.get(1).text()));
                }
                if(config.isColShown(FuelReportConfig.Column.DRIVE_TIME)) {
                    // DRIVE_TIME sits at the fixed cell 2; every later column's cell comes from
                    // getColumnIndex and so depends on the offset and on the hidden columns.
                    builder.driveTime(cols.get(config.getColumnIndex(FuelReportConfig.Column.DRIVE_TIME)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.FUEL_USED)) {
                    builder.fuelUsed(cols.get(config.getColumnIndex(FuelReportConfig.Column.FUEL_USED)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.SURPLUS_BEFORE)) {
                    builder.tankSurplusBefore(cols.get(config.getColumnIndex(FuelReportConfig.Column.SURPLUS_BEFORE)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.FUEL_CHANGE)) {
                    builder.fuelChange(cols.get(config.getColumnIndex(FuelReportConfig.Column.FUEL_CHANGE)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.SURPLUS_AFTER)) {
                    builder.tankSurplus(cols.get(config.getColumnIndex(FuelReportConfig.Column.SURPLUS_AFTER)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.DISTANCE)) {
                    builder.distance(cols.get(config.getColumnIndex(FuelReportConfig.Column.DISTANCE)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.AVG_CONSUMPTION)) {
                    builder.consumption(cols.get(config.getColumnIndex(FuelReportConfig.Column.AVG_CONSUMPTION)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.TYPE)) {
                    builder.eventType(cols.get(config.getColumnIndex(FuelReportConfig.Column.TYPE)).text());
                }
                if(config.isColShown(FuelReportConfig.Column.LOCATION)) {
                    // The location cell keeps the onclick attribute of its map link rather than
                    // the visible text.
                    builder.location(cols.get(config.getColumnIndex(FuelReportConfig.Column.LOCATION))
                            .select("a.open_map_in_dialog").attr("onclick"));
                }
                fuelData.addRow(new FuelReportDataLegacy.FuelReportRowData(builder));
            } catch (Exception e) {
                Log.e(TAG, "error parsing row", e);
                Crashlytics.logException(e);
            }
        }
        return fuelData;
    }

    /**
     * Reads the same report from the first sheet of an XLS workbook. Cell positions are fixed at 1
     * to 11 and no FuelReportConfig is used, so the sheet must hold every column.
     */
    private FuelReport parseXls(InputStream inputStream) {
        FuelReportDataLegacy fuelData = new FuelReportDataLegacy();
        Workbook wb = null;
        try {
            wb = Workbook.getWorkbook(new BufferedInputStream(inputStream));
            Sheet sheet = wb.getSheet(0);
            int size = sheet.getRows();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            for(int i=0; i < size; i++) {
                if(i > 1) { //skip headers
                    Cell[] row = sheet.getRow(i);
                    FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder builder =
                            new FuelReportDataLegacy.FuelReportRowData.FuelReportRowDataBuilder();
                    // Time is parsed only for rows 3 to size-3; row 2 and the last two rows keep
                    // no time. With 10 rows, rows 3 to 7 get a time.
                    if(i > 2 && i < size - 2) {
                        builder.time(format.parse(row[1].getContents()));
                    }
                    builder
                        .driveTime(row[2].getContents())
                        .fuelUsed(row[3].getContents())
                        .tankSurplusBefore(row[4].getContents())
                        .fuelChange(row[5].getContents())
                        .tankSurplus(row[6].getContents())
                        .receipt(!row[7].getContents().equals("0"))
                        .distance(row[8].getContents())
                        .consumption(row[9].getContents())
                        .eventType(row[10].getContents())
                        .location(row[11].getContents());
                    fuelData.addRow(new FuelReportDataLegacy.FuelReportRowData(builder));
                }
            }
        } catch (BiffException biffe) {
            Log.e(TAG, "biff exception while parsing XLS", biffe);
            Crashlytics.logException(biffe);
        } catch(Exception e) {
            Log.e(TAG, "exception while parsing XLS", e);
            Crashlytics.logException(e);
        }
        return fuelData;
    }

    @SuppressLint("DefaultLocale, SimpleDateFormat")
    private void populateTable(FuelReport data) {
    
        // One LayoutParams object, with height report_table_row_height and weight 1, is shared by
        // every row.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(0,
                getResources().getDimensionPixelSize(R.dimen.report_table_row_height), 1);
        TableLayout table = (TableLayout) findViewById(R.id.table_container);
        // The rows of an earlier period are replaced; the layout's header row stays.
        table.removeViews(1, table.getChildCount() - 1);

        // Each cell uses a zero width plus a resource weight, so the column widths come from the
        // weight ratios.
        ArrayList<FuelRow> rows = data.getRows();
        int rowCount = rows.size();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for(int i=0; i < rowCount; i++) {
            FuelRow rowData = rows.get(i);
            TableRow row = new TableRow(new ContextThemeWrapper(this, null));
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLongClickable(true);
            // A long press opens the row's coordinates in a map app when both latitude and
            // longitude are present. The listener returns true in either case, so the long press
            // is always consumed.
            row.setOnLongClickListener((v) -> {
                if(rowData.getLat() != null && rowData.getLng() != null) {
                    launchMap(rowData.getLat(), rowData.getLng());
                } else {
                    Log.d(TAG, "no location");
                }
                return true;
            });

            TextView time = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCell));
            time.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, getWeight(R.integer.ft_time_col_weight)));
            // The first and last rows get period labels instead of a time, and with a single row
            // the start label wins. A middle row without a time gets an empty cell.
            if(i == 0) {
                time.setText(R.string.at_start_period);
            } else if(i == rowCount - 1) {
                time.setText(R.string.at_end_period);
            } else if(rowData.getTime() != null) {
                try {
                    String dateText = format.format(rowData.getTime().getTime());
                    time.setText(dateText);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "cannot format the date", e);
                    Crashlytics.logException(e);
                    time.setText("?");
                }
            }
            row.addView(time);

            TextView driveTime = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            driveTime.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_drive_time_col_weight)));
            driveTime.setText(rowData.getDriveTimeFormatted());
            row.addView(driveTime);

            TextView fuelUsed = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            fuelUsed.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_used_col_weight)));
            if(rowData.getFuelUsed() != null) {
                // %1$.0f rounds to whole liters, so 12.6 shows as 13L; a null value leaves the
                // cell blank. The same pattern is used for the three tank columns below.
                fuelUsed.setText(String.format("%1$.0fL", rowData.getFuelUsed()));
            }
            row.addView(fuelUsed);

            TextView before = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            before.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_before_col_weight)));
            if(rowData.getTankSurplusBefore() != null) {
                before.setText(String.format("%1$.0fL", rowData.getTankSurplusBefore()));
            }
            row.addView(before);

            TextView change = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            change.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_change_col_weight)));
            if(rowData.getFuelChange() != null) {
                change.setText(String.format("%1$.0fL", rowData.getFuelChange()));
            }
            row.addView(change);

            TextView after = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            after.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_after_col_weight)));
            if(rowData.getTankSurplus() != null) {
                after.setText(String.format("%1$.0fL", rowData.getTankSurplus()));
            }
            row.addView(after);

            TextView distance = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            distance.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_dist_col_weight)));
            if(rowData.getDistance() != null) {
                // Distance keeps one decimal (12.34 shows as 12.3km), and average consumption
                // below keeps two, with no unit.
                distance.setText(String.format("%1$.1fkm", rowData.getDistance()));
            }
            row.addView(distance);

            TextView consumption = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCellNumeric));
            consumption.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_avg_col_weight)));
            if(rowData.getAvgConsumption() != null) {
                consumption.setText(String.format("%1$.2f", rowData.getAvgConsumption()));
            }
            row.addView(consumption);

            TextView event = new TextView(new ContextThemeWrapper(this, R.style.ReportTableDataCell));
            event.setLayoutParams(new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, getWeight(R.integer.ft_event_col_weight)));
            event.setText(rowData.getEventType());
            // The event text is coloured negative only when the fuel change is below zero; a
            // change of -20 is coloured, while 0 and null are not.
            if(rowData.getFuelChange() != null && rowData.getFuelChange() < 0) {
                event.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
            }
            row.addView(event);

            table.addView(row);
        }
    }

    private float getWeight(int resId) {
        // Column weights are kept as integer resources and widened to float for
        // TableRow.LayoutParams.
        return Integer.valueOf(getResources().getInteger(resId)).floatValue();
    }

    private void launchMap(double lat, double lng) {
        // The coordinates appear both in the geo path and as the q query; lat 52.1 and lng 4.3
        // give geo:52.1,4.3?q=52.1,4.3.
        Uri geoLocation = Uri.parse("geo:"+lat+","+lng+"?q="+lat+","+lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoLocation);
        startActivity(mapIntent);
    }

    /**
     * Report model shared by parseHtml, parseXls and populateTable; this screen reads only getRows
     * and none of the totals.
     */
    interface FuelReport {
        ArrayList<FuelRow> getRows();

        float getTotalFuelUsed();

        float getTotalFuelFill();

        float getTotalFuelDrain();

        float getTotalAvgConsumption();

        float getTotalDistance();
    }

    /**
     * One table row. The numeric getters return null for a missing value, and populateTable then
     * leaves that cell blank.
     */
    interface FuelRow {
        Boolean getFuelingByReceipt();

        Calendar getTime();

        String getDriveTimeFormatted();

        Float getFuelChange();

        Float getTankSurplusBefore();

        Float getTankSurplus();

        Float getFuelUsed();

        Float getAvgConsumption();

        Double getLat();

        Double getLng();

        Float getDistance();

        String getEventType();

        String getLocation();
    }
    
    /**
     * Records which columns the server shows, whether it reports multiple tanks, and the width of
     * the row being parsed. parseConfig fills the first two, and parseHtml sets size before each
     * row's index lookups.
     */
    public static class FuelReportConfig {
        boolean multiTank;
        private HashMap<Column, Boolean> columns = new HashMap<>();

        /**
         * Declared in the order the cells follow two leading cells, the second of which holds the
         * time; getColumnIndex's base indexes 2 to 11 follow this order.
         */
        enum Column {
            DRIVE_TIME, FUEL_USED, SURPLUS_BEFORE, FUEL_CHANGE, SURPLUS_AFTER, RECEIPT, DISTANCE, AVG_CONSUMPTION,
            TYPE, LOCATION
        }

        public void setColShown(Column col, boolean value) {
            columns.put(col, value);
        }

        /**
         * Every column must be set before it is asked about: get returns null for an absent key,
         * and unboxing that null throws NullPointerException.
         */
        public boolean isColShown(Column col) {
            return columns.get(col);
        }

        /**
         * Cell count of the current row; getOffset and isValidColumnCount read it, so it must be
         * set before either is called.
         */
        private int size;

        public void setSize(int size) {
            this.size = size;
        }

        /**
         * Counts how many of the given columns are hidden. With DRIVE_TIME and FUEL_USED hidden,
         * the correction for SURPLUS_BEFORE is 2, which puts it at 4 - 2 = 2 with no offset.
         * Passing Column.values() gives the total number hidden.
         */
        private int getCorrection(Column[] includedParameters) {
            int result = 0;
            for(Column column : Arrays.asList(includedParameters)) {
                if(!isColShown(column)) result++;
            }
            return result;
        }

        /**
         * Columns follow a fixed order, each with a base index that assumes all columns are shown.
         * Subtracting the hidden columns before it gives the real cell. For example, with
         * DRIVE_TIME hidden and no extra tank cells, FUEL_USED is at 0 + 3 - 1 = 2. Returns null for
         * a hidden column, so callers must check isColShown first.
         */
        public Integer getColumnIndex(Column column) {
            switch(column) {
                case DRIVE_TIME:
                    if(isColShown(Column.DRIVE_TIME)) {
                        return 2;
                    } else {
                        return null;
                    }
                case FUEL_USED:
                    if(isColShown(Column.FUEL_USED)) {
                        return getOffset()+3-getCorrection(new Column[]{Column.DRIVE_TIME});
                    } else {
                        return null;
                    }
                case SURPLUS_BEFORE:
                    if(isColShown(Column.SURPLUS_BEFORE)) {
                        return getOffset()+4-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED});
                    } else {
                        return null;
                    }
                case FUEL_CHANGE:
                    if(isColShown(Column.FUEL_CHANGE)) {
                        return getOffset()+5-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE});
                    } else {
                        return null;
                    }
                case SURPLUS_AFTER:
                    if(isColShown(Column.SURPLUS_AFTER)) {
                        return getOffset()+6-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE});
                    } else {
                        return null;
                    }
                case RECEIPT:
                    if(isColShown(Column.RECEIPT)) {
                        return getOffset()+7-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER});
                    } else {
                        return null;
                    }
                case DISTANCE:
                    if(isColShown(Column.DISTANCE)) {
                        return getOffset()+8-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT});
                    } else {
                        return null;
                    }
                case AVG_CONSUMPTION:
                    if(isColShown(Column.AVG_CONSUMPTION)) {
                        return getOffset()+9-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE});
                    } else {
                        return null;
                    }
                case TYPE:
                    if(isColShown(Column.TYPE)) {
                        return getOffset()+10-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE, Column.AVG_CONSUMPTION});
                    } else {
                        return null;
                    }
                case LOCATION:
                    if(isColShown(Column.LOCATION)) {
                        return getOffset()+11-getCorrection(new Column[]{Column.DRIVE_TIME, Column.FUEL_USED, Column.SURPLUS_BEFORE, Column.FUEL_CHANGE, Column.SURPLUS_AFTER, Column.RECEIPT, Column.DISTANCE, Column.AVG_CONSUMPTION, Column.TYPE});
                    } else {
                        return null;
                    }
            }
            return null;
        }

        /**
         * Multi-tank rows carry extra cells in groups of four ahead of the fuel columns. The shift
         * applies only when the row is wider than the expected width (12 less the hidden columns)
         * and the excess is a multiple of 4. For example, with every column shown, size 20 with
         * multiTank gives an offset of 8, while size 18 gives 0.
         */
        public int getOffset() {
            int offset = 0;
            int expectedWidth = 12 - getCorrection(Column.values());
            if(size > expectedWidth && multiTank && (size-expectedWidth)%4 == 0) {
                offset = size-expectedWidth;
            }
            return offset;
        }

        /**
         * Accepts a row exactly as wide as expected, or, for multi-tank reports, one whose width
         * differs by a multiple of 4. With two columns hidden the expected width is 10: multiTank
         * accepts 14 and rejects 13, and without multiTank only 10 passes. Each rejection is
         * reported to Crashlytics before false is returned.
         */
        public boolean isValidColumnCount() {
            int expectedWidth = 12 - getCorrection(Column.values());
            if(size == expectedWidth) {
                return true;
            } else if(multiTank) {
                if((size - expectedWidth) % 4 == 0) {
                    return true;
                } else {
                    Crashlytics.logException(new Exception("invalid column count: "+size));
                    return false;
                }
            } else {
                Crashlytics.logException(new Exception("invalid column count: "+size));
                return false;
            }
        }
    }
}
