/*
 * Loads a fuel report for the selected car and date range and draws it as a vertical timeline.
 * Picking a date range subscribes fuelReportObserver to dataObservable. Its DataCallable fetches
 * JSON through ApiClient on an I/O thread, and parseJson turns that JSON into a FuelReport. The
 * observer then stores the report and calls display on the main thread, which rebuilds the path
 * container as a start view, then drives and fuelings merged by start time, then an end view and a
 * totals view. The last parsed report is kept in fuelReport and saved to the instance-state
 * bundle, so a recreated activity redraws it without a new request.
 */
package com.talrovan.Intelsys.fuel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelPathActivity extends ReportActivity {
    private static final String STATE_FUEL_REPORT_DATA = "state_fuel_report_data";
    private static final String TAG = FuelPathActivity.class.getName();

    /**
     * Created in onCreate; DataCallable reads it on the I/O thread, so it must be set before the
     * first subscription.
     */
    ApiClient apiClient;
    /**
     * Last report delivered to onNext, null until a load succeeds; onSaveInstanceState writes
     * whatever it holds, null included.
     */
    FuelReport fuelReport;
    BottomNavigationView bottomNav;
    ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fuel_path);

        Toolbar topToolbar = findViewById(R.id.toolbar);
        assert topToolbar != null;
        setSupportActionBar(topToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setReportTitle();

        loadingIndicator = findViewById(R.id.login_loading);

        setupBottomNav();

        // The credentials come from the stored preferences and are set before any request can
        // start, since requests only begin after a date range is chosen.
        apiClient = new ApiClient(getApplicationContext());
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());

        // A fresh start goes to date selection; on recreation no request is made here, and the
        // screen is redrawn only if a report was saved.
        if(savedInstanceState == null) onReadyForDateSelection();
        else{
            fuelReport = savedInstanceState.getParcelable(STATE_FUEL_REPORT_DATA);
            if(fuelReport != null) display(fuelReport);
        }

    }

    @Override
    public void onNewDateRangeSelected(@NotNull Calendar start, @NotNull Calendar end) {
        super.onNewDateRangeSelected(start, end);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Each new range subscribes again, so every selection triggers a fresh request; a load
        // still running for the previous range is disposed as the new one starts. The indicator
        // shown here is hidden again by onComplete or onError.
        dataObservable.subscribe(fuelReportObserver);
    }

    private void setupBottomNav(){
        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.inflateMenu(R.menu.bottom_fuel_report);
        // Returning true marks the tapped item as selected; any other id returns false, so the
        // selection stays where it is.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_chart:
                    showFuelChart(NavEnvironment.FUEL_REPORT);
                    return true;
                case R.id.action_report:
                    Log.d(TAG, "already at report");
                    return true;
            }
            return false;
        });
        // Marks the report tab as current, since this screen is the report.
        setActiveBottomNavBarItem(bottomNav, R.id.action_report);
    }

    /**
     * Must run on the main thread because it touches views; the observer guarantees this through
     * observeOn.
     */
    private void display(FuelReport report){
        LinearLayout listLayout = findViewById(R.id.path_container);
        // Clears views from any earlier report so that a reload replaces the timeline rather than
        // appending to it.
        listLayout.removeAllViewsInLayout();

        addStartView(listLayout, report);

        // Copies are consumed by the merge below, which leaves the report's own lists untouched.
        ArrayList<FuelReport.Drive> drives = new ArrayList<>(report.drives);
        ArrayList<FuelReport.Fueling> fuelings = new ArrayList<>(report.fuelings);

        // merge drives and fuelings in order of their start time
        while(!(drives.isEmpty() && fuelings.isEmpty())){
            // A drive is taken only when its start is strictly before the next fueling's start, so
            // ties go to the fueling first. Example: a drive at 10:00 and a fueling at 09:00
            // produce the fueling, then the drive.
            if(!drives.isEmpty() && (fuelings.isEmpty() || fuelings.get(0).start.after(drives.get(0).start))){
                addDriveView(listLayout, drives.remove(0));
            } else {
                addFuelingView(listLayout, fuelings.remove(0));
            }
        }

        addEndView(listLayout, report);
        addTotalsView(listLayout, report);
    }


    private void addDriveView(ViewGroup parent, FuelReport.Drive drive){
        View v = getLayoutInflater().inflate(R.layout.fp_comp_drive, parent, false);
        assert v != null;

        TextView driveTimeText = v.findViewById(R.id.drive_time);
        assert driveTimeText != null;
        driveTimeText.setText(drive.getHumanDriveTime());

        TextView distanceText = v.findViewById(R.id.distance);
        assert distanceText != null;
        distanceText.setText(drive.getHumanDistance());

        TextView fuelUsedText = v.findViewById(R.id.fuel_used);
        assert fuelUsedText != null;
        // String.format without a Locale uses the device default, so the decimal separator may be
        // a comma.
        fuelUsedText.setText(String.format("%1$.2f L", drive.fuelUsed));

        TextView avgConsumptionText = v.findViewById(R.id.avg_consumption);
        assert avgConsumptionText != null;
        avgConsumptionText.setText(String.format("%1$.2f L/100km", drive.avgConsumption));

        parent.addView(v);
    }

    private void addFuelingView(ViewGroup parent, FuelReport.Fueling fueling){
        View v = getLayoutInflater().inflate(R.layout.fp_comp_fueling, parent, false);

        TextView tank = v.findViewById(R.id.tank);
        assert tank != null;
        TextView change = v.findViewById(R.id.change);
        assert change != null;
        TextView title = v.findViewById(R.id.title);
        assert title != null;

        // A precision of .0f rounds to whole litres, for example 42.6 becomes "43L".
        tank.setText(String.format("%1$.0fL", fueling.fuelEnd));

        TextView date = v.findViewById(R.id.date);
        assert date != null;
        date.setText(getDateTimeFormat().format(fueling.start));

        TextView tankBefore = v.findViewById(R.id.tank_before);
        assert tankBefore != null;
        tankBefore.setText(String.format("%1$.0fL", fueling.fuelBeginning));

        change.setText(String.format("%1$.2fL", fueling.fuelAdded));

        // The title is chosen by type: FILL and DRAIN have their own strings, and UNKNONW gets an
        // empty title.
        switch (fueling.type){
            case FILL:
                title.setText(R.string.fill);
                break;
            case DRAIN:
                title.setText(R.string.fp_drain);
                title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
                break;
            default:
                title.setText("");
                break;
        }

        // Any type other than DRAIN, UNKNONW included, gets the gain circle and a "+" prefix on
        // the change.
        if(fueling.type == FuelReport.Fueling.Type.DRAIN) {
            tank.setBackgroundResource(R.drawable.fp_fueling_drain_circle);
            change.setText(String.format("%1$.2fL", fueling.fuelAdded));
            change.setTextColor(ResourcesCompat.getColor(getResources(), R.color.negative, null));
        }else{
            tank.setBackgroundResource(R.drawable.fp_fueling_gain_circle);
            change.setText(String.format("+%1$.2fL", fueling.fuelAdded));
            change.setTextColor(ResourcesCompat.getColor(getResources(), R.color.neutral, null));
        }
        parent.addView(v);

    }

    private void addStartView(ViewGroup parent, FuelReport report){
        View v = getLayoutInflater().inflate(R.layout.fp_comp_start, parent, false);
        assert v != null;
        TextView litersText = v.findViewById(R.id.liters);
        assert litersText != null;
        // The starting tank level is rounded to whole litres, the same way as the fueling tank
        // values.
        litersText.setText(String.format("%1$.0fL", report.fuelStart));
        TextView dateText = v.findViewById(R.id.date);
        assert dateText != null;
        dateText.setText(getDateTimeFormat().format(report.start));
        parent.addView(v);
    }

    private void addEndView(ViewGroup parent, FuelReport report){
        View v = getLayoutInflater().inflate(R.layout.fp_comp_end, parent, false);
        assert v != null;
        TextView litersText = v.findViewById(R.id.liters);
        assert litersText != null;
        litersText.setText(String.format("%1$.0fL", report.fuelEnd));
        TextView dateText = v.findViewById(R.id.date);
        assert dateText != null;
        dateText.setText(getDateTimeFormat().format(report.end));
        parent.addView(v);
    }

    private void addTotalsView(ViewGroup parent, FuelReport report){
        View v = getLayoutInflater().inflate(R.layout.fp_comp_totals, parent, false);
        assert v != null;
        TextView usedText = v.findViewById(R.id.used);
        assert usedText != null;
        usedText.setText(String.format("%1$.2f L", report.totalFuelUsed));
        TextView gainedText = v.findViewById(R.id.gained);
        assert gainedText != null;
        // The gained and drained totals carry their sign in the format string itself and show no
        // unit.
        gainedText.setText(String.format("+%1$.2f", report.totalFuelGain));
        TextView drainedText = v.findViewById(R.id.drained);
        assert drainedText != null;
        drainedText.setText(String.format("-%1$.2f", report.totalFuelDrain));
        TextView distanceText = v.findViewById(R.id.distance);
        assert distanceText != null;
        // Splits a distance into kilometres and the remainder with integer division; 12345 gives
        // "12 km 345 m".
        distanceText.setText(String.format("%1$d km %2$d m", report.totalDistance/1000, report.totalDistance - (report.totalDistance/1000)*1000));
        TextView avgText = v.findViewById(R.id.avg);
        assert avgText != null;
        // Shows "unknown" when avgConsumption is null; parseJson sets it only when the summary has
        // a "consumption" key.
        avgText.setText(report.avgConsumption != null ? String.format("%1$.2f L/100km", report.avgConsumption) : "unknown");
        parent.addView(v);
    }

    private DateFormat getDateTimeFormat(){
        // Builds a new formatter on each call, with a long date and a short time in the default
        // locale.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
    }

    /**
     * A field initializer, so it is built before onCreate. The callable runs again for each
     * subscription and reads apiClient and the selected range only when it runs.
     */
    Observable<FuelReport> dataObservable = Observable.fromCallable(new DataCallable())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * Each callback runs on the main thread because of observeOn, so it may touch views directly.
     */
    Observer<FuelReport> fuelReportObserver = new Observer<FuelReport>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
            // Hands the subscription's Disposable to reportLoad, which this class never declares.
            reportLoad.set(d);
        }

        @Override
        public void onNext(FuelReport fuelReport) {
            // Stores the report before drawing it, so a later onSaveInstanceState saves the report
            // that is on screen.
            if(fuelReport != null){
                FuelPathActivity.this.fuelReport = fuelReport;
                display(fuelReport);
            }else{
                Toast.makeText(getApplicationContext(), R.string.problem_loading_fuel_report, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Throwable e) {
            // Hides the indicator here too, because onComplete does not follow an error.
            loadingIndicator.setVisibility(View.GONE);
            Log.e(TAG, "exception in fuel report observer", e);
            Toast.makeText(getApplicationContext(),
                    R.string.problem_loading_fuel_report,
                    Toast.LENGTH_SHORT).show();
            // I/O failures are only logged locally and not sent to Crashlytics; any other failure,
            // parse errors included, is reported.
            if(!(e instanceof IOException)) Crashlytics.logException(e);
            handleApiError(e);
        }

        @Override
        public void onComplete() {
            loadingIndicator.setVisibility(View.GONE);
        }
    };

    @Override
    public int getPeriodDialogType(){
        // Chooses which date filter dialog type this screen asks for.
        return DateFilterDialog.TYPE_LONG;
    }

    /**
     * Reads the selected car and range when it runs, so each subscription fetches the currently
     * chosen period. Any exception it throws, including from parseJson, reaches the observer's
     * onError.
     */
    class DataCallable implements Callable<FuelReport> {
        @Override
        public FuelReport call() throws Exception {
            String json = apiClient.callGetFuelTableData(getSelectedCar().getCarRegNo(),
                    getStart().getTime(), getEnd().getTime(), true).content;
            return parseJson(json);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        // Stores the report before calling super, and works even when fuelReport is still null.
        outState.putParcelable(STATE_FUEL_REPORT_DATA, fuelReport);
        super.onSaveInstanceState(outState);
    }

    private FuelReport parseJson(String jsonString) throws Exception {
        FuelReport.Builder reportBuilder = new FuelReport.Builder();

        JSONArray jsonArray = new JSONArray(jsonString);
        // The layout needs at least one data chunk, one more element and a summary, so fewer than
        // three elements are rejected. With length 5, the chunks are indexes 0 to 3, the last
        // chunk is index 3 and the summary is index 4.
        if(jsonArray.length() < 3) throw new Exception("INVALID_DATA");
        JSONObject firstChunk = jsonArray.getJSONObject(0);
        JSONObject lastChunk = jsonArray.getJSONObject(jsonArray.length()-2);
        // Server times are in seconds and are multiplied by 1000 for Date, which takes
        // milliseconds.
        reportBuilder.start(new Date(MalformedJsonGetter.getLong(firstChunk,"start_time")*1000));
        reportBuilder.end(new Date(MalformedJsonGetter.getLong(lastChunk,"end_time")*1000));
        reportBuilder.fuelStart(MalformedJsonGetter.getFloat(firstChunk, "liters_beg"));
        reportBuilder.fuelEnd(MalformedJsonGetter.getFloat(lastChunk, "liters_end"));

        // getJSONObject and getString throw JSONException when a key is missing, unlike
        // MalformedJsonGetter, which falls back to 0. Such an exception aborts the whole parse.
        JSONObject firstLocObject = firstChunk.getJSONObject("addrinfo");
        JSONObject lastLocObject = lastChunk.getJSONObject("addrinfo");
        FuelReport.Location startLoc = new FuelReport.Location(new FuelReport.Location.Builder()
                .houseNumber(firstLocObject.getString("addressno"))
                .address(firstLocObject.getString("addressstreet"))
                .city(firstLocObject.getString("closestcity"))
                .coords(MalformedJsonGetter.getDouble(firstLocObject, "lat"), MalformedJsonGetter.getDouble(firstLocObject, "lon")));
        FuelReport.Location endLoc = new FuelReport.Location(new FuelReport.Location.Builder()
                .houseNumber(lastLocObject.getString("addressno"))
                .address(lastLocObject.getString("addressstreet"))
                .city(lastLocObject.getString("closestcity"))
                .coords(MalformedJsonGetter.getDouble(lastLocObject, "lat"), MalformedJsonGetter.getDouble(lastLocObject, "lon")));

        reportBuilder.startLocation(startLoc);
        reportBuilder.endLocation(endLoc);

        // the last element holds the totals of the whole period
        JSONObject summaryObject = jsonArray.getJSONObject(jsonArray.length()-1);
        reportBuilder.totalFuelUsed(MalformedJsonGetter.getFloat(summaryObject, "liters_spent"));
        reportBuilder.totalFuelGain(MalformedJsonGetter.getFloat(summaryObject, "fuel_gain"));
        reportBuilder.totalFuelDrain(MalformedJsonGetter.getFloat(summaryObject, "fuel_drain"));

        // The key is checked first because getFloat would return 0 when it is missing, which would
        // show a consumption of 0 instead of "unknown".
        if(summaryObject.has("consumption")) reportBuilder.avgConsumption(MalformedJsonGetter.getFloat(summaryObject, "consumption"));

        reportBuilder.totalDistance(MalformedJsonGetter.getInt(summaryObject, "distance"));

        // a drive runs from the end of one chunk to the start of the next
        {
            // Holds the previous element's end_time in seconds; it is null only for the first
            // element, so no drive is built from element 0.
            Long segmentStart = null;
            JSONObject segmentObject;
            for(int i=0;i<jsonArray.length();i++){
                segmentObject = jsonArray.getJSONObject(i);
                if(segmentStart != null){

                    // Only elements with a positive drive_time yield a drive, and an element
                    // without that key reads as 0. Example: an element ending at 100 followed by
                    // one starting at 160 with drive_time 50 gives a drive from 100 s to 160 s,
                    // using the second element's distance, consumption and litres.
                    if(MalformedJsonGetter.getLong(segmentObject, "drive_time") > 0){
                        FuelReport.Drive drive = new FuelReport.Drive(new FuelReport.Drive.Builder()
                                .start(new Date(segmentStart * 1000))
                                .end(new Date(MalformedJsonGetter.getLong(segmentObject, "start_time") * 1000))
                                .distance(MalformedJsonGetter.getInt(segmentObject, "distance"))
                                .driveTime(MalformedJsonGetter.getLong(segmentObject, "drive_time"))
                                .avgConsumption(MalformedJsonGetter.getFloat(segmentObject, "consumption"))
                                .fuelUsed(MalformedJsonGetter.getFloat(segmentObject, "liters_spent")));
                        reportBuilder.addDrive(drive);
                    }

                    // Checked after that element's drive has been added, so the interval_bounds
                    // element still closes the last drive and nothing after it is read.
                    if(segmentObject.has("data_type") && segmentObject.getString("data_type").equals("interval_bounds")){
                        break;
                    }
                }
                // Only Long arithmetic is used; getLong returns 0 for a missing end_time, which
                // would start the next drive at the epoch.
                segmentStart = MalformedJsonGetter.getLong(segmentObject, "end_time");
            }
        }

        {
            for(int i=0;i<jsonArray.length();i++){
                // Every element that is neither an interval_bounds marker nor a total_row becomes
                // a fueling, so each such element must have addrinfo and type.
                boolean bumper = jsonArray.getJSONObject(i).has("data_type") && jsonArray.getJSONObject(i).getString("data_type").equals("interval_bounds");
                boolean total = jsonArray.getJSONObject(i).has("total_row") && jsonArray.getJSONObject(i).getBoolean("total_row");
                if(!bumper && !total){
                    JSONObject fuelingObject = jsonArray.getJSONObject(i);
                    JSONObject locObject = fuelingObject.getJSONObject("addrinfo");
                    FuelReport.Fueling fueling = new FuelReport.Fueling(new FuelReport.Fueling.Builder()
                            .start(new Date(MalformedJsonGetter.getLong(fuelingObject, "start_time")*1000))
                            .end(new Date(MalformedJsonGetter.getLong(fuelingObject, "end_time")*1000))
                            .type(determineFuelingType(fuelingObject.getString("type")))
                            .fuelAdded(MalformedJsonGetter.getFloat(fuelingObject, "liters_added"))
                            .fuelBeginning(MalformedJsonGetter.getFloat(fuelingObject, "liters_beg"))
                            .fuelEnd(MalformedJsonGetter.getFloat(fuelingObject, "liters_end"))
                            .location(new FuelReport.Location(new FuelReport.Location.Builder()
                                    .houseNumber(locObject.getString("addressno"))
                                    .address(locObject.getString("addressstreet"))
                                    .city(locObject.getString("closestcity"))
                                    .coords(MalformedJsonGetter.getDouble(locObject, "lat"), MalformedJsonGetter.getDouble(locObject, "lon"))
                            )));
                    reportBuilder.addFueling(fueling);
                }
            }
        }

        return new FuelReport(reportBuilder);
    }

    /**
     * Maps "fill" to FILL and "pour_off" to DRAIN; any other string, the empty one included, is
     * reported to Crashlytics and becomes UNKNONW. A null argument would throw before any
     * comparison.
     */
    private static FuelReport.Fueling.Type determineFuelingType(String jsonType){
        if(jsonType.equals("fill")){
            return FuelReport.Fueling.Type.FILL;
        }else if(jsonType.equals("pour_off")){
            return FuelReport.Fueling.Type.DRAIN;
        }else{
            Crashlytics.logException(new Exception("unknown fuel event type: " + jsonType));
            return FuelReport.Fueling.Type.UNKNONW;
        }
    }

    private void launchMap(double lat, double lon){
        // Builds a geo URI whose query repeats the coordinates, for example
        // "geo:1.5,2.5?q=1.5,2.5".
        String coordsString = lat + "," + lon;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( "geo:" + coordsString + "?q=" + coordsString ));
        startActivity(i);
    }

    // reads numbers that the server may send either as JSON numbers or as strings
    static class MalformedJsonGetter {
        /**
         * A missing key throws JSONException, and a non-numeric string throws
         * NumberFormatException; both, like any other value type, give 0. A JSON number 12.7 gives
         * 12, while the string "12.7" fails Long.parseLong and gives 0.
         */
        static long getLong(JSONObject object, String key){
            try{
                Object val = object.get(key);
                if(val instanceof Number){
                    return ((Number)val).longValue();
                }else if(val instanceof String){
                    return Long.parseLong((String) val);
                }else{
                    return 0;
                }
            }catch(JSONException | NumberFormatException e){
                return 0;
            }
        }

        /**
         * A Number is narrowed with intValue, so a fraction is truncated and a value beyond int
         * range wraps.
         */
        static int getInt(JSONObject object, String key){
            try{
                Object val = object.get(key);
                if(val instanceof Number){
                    return ((Number)val).intValue();
                }else if(val instanceof String){
                    return Integer.parseInt((String) val);
                }else{
                    return 0;
                }
            }catch(JSONException | NumberFormatException e){
                return 0;
            }
        }

        /**
         * Float.parseFloat also accepts forms such as "1e3", which gives 1000.0, and a missing key
         * gives 0.
         */
        static float getFloat(JSONObject object, String key){
            try{
                Object val = object.get(key);
                if(val instanceof Number){
                    return ((Number)val).floatValue();
                }else if(val instanceof String){
                    return Float.parseFloat((String) val);
                }else{
                    return 0;
                }
            }catch(JSONException | NumberFormatException e){
                return 0;
            }
        }

        /**
         * Used for coordinates, so an absent or unreadable lat or lon becomes 0.0.
         */
        static double getDouble(JSONObject object, String key){
            try{
                Object val = object.get(key);
                if(val instanceof Number){
                    return ((Number)val).doubleValue();
                }else if(val instanceof String){
                    return Double.parseDouble((String) val);
                }else{
                    return 0;
                }
            }catch(JSONException | NumberFormatException e){
                return 0;
            }
        }
    }

}
