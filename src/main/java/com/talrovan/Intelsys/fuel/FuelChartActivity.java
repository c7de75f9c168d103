/*
 * Loads the fuel, speed and ignition graph for the selected car and date range and draws it in a
 * line chart. Each subscription of chartDataObserver to chartDataObservable runs the request on an
 * io thread and delivers the result on the main thread, where onNext stores it in chartData and
 * redrawChart rebuilds every data set and the tooltip from it. redrawChart also refills three
 * toggle lists that the fuel, speed and ignition buttons flip. The loaded data is put in the saved
 * instance state, so a recreated activity redraws it without a new request when it was present.
 */
package com.talrovan.Intelsys.fuel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FuelChartActivity extends ReportActivity {

    private static final String TAG = FuelChartActivity.class.getName();

    public static final String STATE_NAV_ENV = "state_nav_env";
    private static final String STATE_CHART_DATA = "state_chart_data";

    private ApiClient apiClient;
    private LineChart chart;

    private TextView labelLeftLandscape, labelLeftPortrait, labelRightLandscape, labelRightPortrait;
    private ViewGroup legendBtnContainer;

    /**
     * Data sets of the current chart grouped by line id prefix; filled by redrawChart through
     * getTypedLineList and read by the toggle buttons.
     */
    private ArrayList<LineDataSet> fuelLines = new ArrayList<>();
    private ArrayList<LineDataSet> speedLines = new ArrayList<>();
    private ArrayList<LineDataSet> ignitionLines = new ArrayList<>();
    private View loadingIndicator;
    /**
     * Drives the loading indicator; it starts at false, so the indicator is hidden as soon as
     * onCreate subscribes.
     */
    BehaviorProcessor<Boolean> isChartDataExecuting = BehaviorProcessor.createDefault(false);
    BottomNavigationView bottomNav;

    /**
     * Axis settings from the graph data; for the x axis, min, max and step are seconds relative to
     * getOffset, which the x label formatter and ChartMarkerView add back to get epoch seconds.
     */
    public interface ChartAxisConfig {
        long getOffset();
        float getMin();
        float getMax();
        int getStep();
        String getLabel();
    }

    /**
     * getTime is the x value, in the same offset-relative seconds as the x axis.
     */
    public interface ChartDataPoint {
        float getTime();
        float getValue();
    }

    /**
     * The prefix of getLineId (fuel, speed, ignition) decides which toggle button controls a
     * series and, for fuel and speed, whether the tooltip shows it; getFillColor is used only for
     * areas.
     */
    public interface ChartLine {
        String getLineId();
        String getName();
        String getTooltipLabel();
        AxisDependency getAxisDependency();
        int getColor();
        float getWidth();
        ArrayList<FuelChartActivity.ChartDataPoint> getValues();
        boolean hasTooltip();
        Integer getButtonStyle();
        int getFillColor();
    }

    /**
     * Lines are drawn as plain series, markings as paired segments with a difference label, and
     * areas as translucent bands along the top of the left axis.
     */
    public interface ChartDataObject {
        ArrayList<ChartLine> getLines();
        ArrayList<ChartLine> getMarkings();
        ArrayList<ChartLine> getAreas();
        ChartAxisConfig getXConfig();
        ChartAxisConfig getYLeftConfig();
        ChartAxisConfig getYRightConfig();
    }

    // Loaded chart data, kept in the saved instance state
    ChartDataObject chartData;
    /**
     * fromCallable defers the request until subscribe, so each subscription reads the car and
     * range current at that moment and needs apiClient, which onCreate sets, to exist already; the
     * reply content is parsed into FuelGraphData.
     */
    Observable<ChartDataObject> chartDataObservable = Observable.<ChartDataObject>fromCallable(() -> {
        ApiClient.ApiResult res = apiClient.callGetFuelGraphData(getSelectedCar().getCarRegNo(), getStart().getTime(), getEnd().getTime());
        return new FuelGraphData(res.content);
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * One observer object serves every fetch; each new subscription starts again with onSubscribe.
     */
    Observer<ChartDataObject> chartDataObserver = new Observer<ChartDataObject>() {
        @Override
        public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
            reportLoad.set(d);
            // The chart is emptied while the request runs, so stale lines are not shown beside the
            // loading indicator.
            chart.clear();
            isChartDataExecuting.onNext(true);
        }

        @Override
        public void onNext(@io.reactivex.annotations.NonNull ChartDataObject graphData) {
            // Stored before redrawing because redrawChart and onSaveInstanceState both read
            // chartData.
            chartData = graphData;
            redrawChart();
        }

        @Override
        public void onError(Throwable e) {
            // Hidden here as well as in onComplete, since a stream that errors never completes.
            isChartDataExecuting.onNext(false);
            Log.e(TAG, "error getting chart data object", e);
            // IOExceptions such as network failures are only logged locally; every other error is
            // also reported to Crashlytics.
            if ( ! (e instanceof IOException)) {
                Crashlytics.logException(e);
            }
            Toast.makeText(FuelChartActivity.this, R.string.fuel_chart_could_not_load_data, Toast.LENGTH_SHORT).show();
            handleApiError(e);
        }

        @Override
        public void onComplete() {
            isChartDataExecuting.onNext(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_chart);
        chart = (LineChart) findViewById(R.id.chart);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Display a back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setReportTitle();

        apiClient = new ApiClient(getApplicationContext());
        // Credentials come from the last login kept in the app prefs and are set before any fetch
        // below can start.
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());
        loadingIndicator = findViewById(nl.regentmobile.demtech.R.id.login_loading);
        // The emissions come from the observer callbacks, which run on the main thread, so the
        // view can be changed here directly.
        isChartDataExecuting.toObservable().subscribe(isLoading -> {
            if (isLoading) {
                loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.GONE);
            }
        });

        final View unitLabelsPortrait = findViewById(R.id.unit_labels_portrait);
        labelLeftPortrait = (TextView) findViewById(R.id.left_label_portrait);
        labelRightPortrait = (TextView) findViewById(R.id.right_label_portrait);

        labelLeftLandscape = (TextView) findViewById(R.id.left_label_landscape);
        labelRightLandscape = (TextView) findViewById(R.id.right_label_landscape);

        legendBtnContainer = (ViewGroup) findViewById(R.id.legend_buttons_container);

        findViewById(R.id.action_fuel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips every set in the group; redrawChart builds new sets, which start
                // visible, so a hidden group reappears after each reload.
                for (LineDataSet ds : fuelLines) {
                    ds.setVisible(!ds.isVisible());
                    chart.invalidate();
                }
            }
        });
        findViewById(R.id.action_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (LineDataSet ds : speedLines) {
                    ds.setVisible(!ds.isVisible());
                    chart.invalidate();
                }
            }
        });
        findViewById(R.id.action_ignition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (LineDataSet ds : ignitionLines) {
                    ds.setVisible(!ds.isVisible());
                    chart.invalidate();
                }
            }
        });

        // Landscape gives the whole screen to the chart and shows the unit labels beside it;
        // portrait shows the separate label row instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // go fullscreen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
            unitLabelsPortrait.setVisibility(View.GONE);
            labelLeftLandscape.setVisibility(View.VISIBLE);
            labelRightLandscape.setVisibility(View.VISIBLE);
        } else {
            unitLabelsPortrait.setVisibility(View.VISIBLE);
            labelLeftLandscape.setVisibility(View.GONE);
            labelRightLandscape.setVisibility(View.GONE);
        }

        if (savedInstanceState == null) {
            // what nav environment is this? Get from intent
            environment = ReportActivity.NavEnvironment.valueOf(getIntent().getExtras().getString(STATE_NAV_ENV));
            onReadyForDateSelection();
        } else {
            environment = ReportActivity.NavEnvironment.valueOf(savedInstanceState.getString(STATE_NAV_ENV));
            // Saved data is redrawn directly with no request; when none was saved, the graph is
            // fetched again for the restored range.
            this.chartData = (ChartDataObject) savedInstanceState.getParcelable(STATE_CHART_DATA);
            if (chartData != null) {
                redrawChart();
            } else {
                chartDataObservable.subscribe(chartDataObserver);
            }
            displaySelectedDateRange();
        }

        setupBottomNav();
    }

    public void displaySelectedDateRange() {
        // Uses the default locale and time zone of the device.
        SimpleDateFormat dFormat = new SimpleDateFormat("d MMM yyyy");
        String dateStr = dFormat.format(getStart().getTime()) + " - " + dFormat.format(getEnd().getTime());
        ((TextView) findViewById(R.id.selected_date_range)).setText(dateStr);
    }

    private void setupBottomNav() {
        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_nav);
        // Only these two environments get a menu and listener; any other environment leaves the
        // bar empty.
        if (environment == NavEnvironment.FUEL_REPORT) {
            bottomNav.inflateMenu(R.menu.bottom_fuel_report);
            bottomNav.setOnNavigationItemSelectedListener(
                    item -> {
                        switch (item.getItemId()) {
                            case R.id.action_report:
                                showFuelPath();
                                return true;
                            case R.id.action_chart:
                                // don't refresh this activity
                                Log.d(TAG, "already at report");
                                return true;
                        }
                        // Returning false for any other id tells the bar not to mark that item as
                        // selected.
                        return false;
                    });
            setActiveBottomNavBarItem(bottomNav, R.id.action_chart);
        } else if (environment == NavEnvironment.LOCATION_HISTORY) {
            bottomNav.inflateMenu(R.menu.bottom_location_history);
            bottomNav.setOnNavigationItemSelectedListener(
                    item -> {
                        switch (item.getItemId()) {
                            case R.id.action_map:
                                showLocationHistory();
                                return true;
                            case R.id.action_fuel:
                                // don't refresh this activity
                                Log.d(TAG, "already at report");
                                return true;
                        }
                        return false;
                    });
            setActiveBottomNavBarItem(bottomNav, R.id.action_fuel);
        }
    }

    @Override
    public int getPeriodDialogType() {
        // Location history uses the short-period dialog, every other environment the long one.
        return (environment == NavEnvironment.LOCATION_HISTORY)
                ? DateFilterDialog.TYPE_SHORT
                : DateFilterDialog.TYPE_LONG;
    }

    @Override
    public void onNewDateRangeSelected(Calendar start, Calendar end) {
        super.onNewDateRangeSelected(start, end);
        // Every new range triggers a new fetch. A load still running for the previous range is
        // disposed as the new one starts, so its reply cannot replace the new chart or hide the
        // indicator.
        chartDataObservable.subscribe(chartDataObserver);
        // The range label changes at once, before the new data arrives.
        displaySelectedDateRange();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_NAV_ENV, environment.name());
        // The cast needs the stored ChartDataObject to also implement Parcelable, or it throws; a
        // null chartData is saved as null and makes onCreate fetch again.
        outState.putParcelable(STATE_CHART_DATA, (Parcelable) chartData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both orientation variants are set so the label is right whichever one is visible.
     */
    private void setLeftLabel(String text) {
        labelLeftLandscape.setText(text);
        labelLeftPortrait.setText(text);
    }

    private void setRightLabel(String text) {
        labelRightLandscape.setText(text);
        labelRightPortrait.setText(text);
    }

    private void redrawChart() {
        // The toggle lists hold the sets of the chart drawn now only
        fuelLines.clear();
        speedLines.clear();
        ignitionLines.clear();
        // A new marker each time, because ChartMarkerView builds its lookup maps from chartData
        // only once, in its constructor.
        chart.setMarker(new ChartMarkerView(getApplicationContext(), R.layout.chart_tooltip, chartData));
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // Setup X Axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);

        // Without an x config, the x range and label formatting are left as they are.
        final ChartAxisConfig xConfig = chartData.getXConfig();
        if (xConfig != null) {
            xAxis.setAxisMinimum(xConfig.getMin());
            xAxis.setAxisMaximum(xConfig.getMax());
            // Granularity keeps labels at least getStep seconds apart when zoomed in.
            xAxis.setGranularity(xConfig.getStep());
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                private SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Axis values are relative to the offset. The value is cast to long before the
                    // offset is added (a float sum loses seconds), so fractional seconds are dropped.
                    return format.format(new Date(((long) value + xConfig.getOffset()) * 1000));
                }
            });
        }

        // Setup Left Y Axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(true);

        final ChartAxisConfig yLeftConfig = chartData.getYLeftConfig();
        if (yLeftConfig != null) {
            setLeftLabel(yLeftConfig.getLabel());
            leftAxis.setAxisMinimum(yLeftConfig.getMin());
            leftAxis.setAxisMaximum(yLeftConfig.getMax());
        }

        // Setup Right Y Axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setDrawGridLines(false);

        final ChartAxisConfig yRightConfig = chartData.getYRightConfig();
        if (yRightConfig != null) {
            setRightLabel(yRightConfig.getLabel());
            rightAxis.setAxisMinimum(yRightConfig.getMin());
            rightAxis.setAxisMaximum(yRightConfig.getMax());
        }

        Legend l = chart.getLegend();
        l.setEnabled(false);

        // Areas are added to this list first, so lines and markings are drawn on top of them.
        List<ILineDataSet> chartDataSets = new ArrayList<>();

        // Read after the left config is applied so the bands sit at the configured maximum; this
        // line must stay after that block.
        float ymax = leftAxis.getAxisMaximum();

        // Add the area series as filled bands at the top of the chart
        for (ChartLine area : chartData.getAreas()) {
            // A band needs a start and an end, so areas with fewer than two points draw nothing.
            // Each pair of neighbouring points whose earlier value is above zero becomes one
            // filled two-point set from the earlier time to the later; e.g. values 1, 0, 1 at
            // times 10, 20, 30 give a band 10 to 20, none for 20 to 30, and the tail band below
            // from 30.
            if (area.getValues().size() >= 2) {
                ChartDataPoint prev = null;
                for (ChartDataPoint current : area.getValues()) {
                    if (prev != null && prev.getValue() > 0) {
                        ArrayList<Entry> values = new ArrayList<>();
                        values.add(new Entry(prev.getTime(), ymax));
                        values.add(new Entry(current.getTime(), ymax));
                        final LineDataSet ds = new LineDataSet(values, "");
                        ds.setAxisDependency(AxisDependency.LEFT);
                        ds.setColor(area.getFillColor());
                        // A width of 0.01 hides the outline so only the fill shows; alpha 76 of
                        // 255 keeps it translucent, and disabled highlighting keeps the tooltip
                        // off the bands.
                        ds.setLineWidth(0.01f);
                        ds.setDrawFilled(true);
                        ds.setDrawCircles(false);
                        ds.setDrawValues(false);
                        ds.setFillAlpha(76);
                        ds.setFillColor(area.getFillColor());
                        ds.setHighlightEnabled(false);
                        chartDataSets.add(ds);

                        ArrayList<LineDataSet> typedLineList = getTypedLineList(area.getLineId());
                        if (typedLineList != null) {
                            typedLineList.add(ds);
                        }
                    }
                    prev = current;
                }

                // The last point is still on, so its band runs to the x-axis maximum that the x
                // config set above.
                if (prev != null && prev.getValue() > 0) {
                    // Add fill from the last point to the end of the axis
                    ArrayList<Entry> values = new ArrayList<>();
                    values.add(new Entry(prev.getTime(), ymax));
                    values.add(new Entry(chart.getXAxis().mAxisMaximum, ymax));
                    final LineDataSet ds = new LineDataSet(values, "");
                    ds.setAxisDependency(AxisDependency.LEFT);
                    ds.setColor(area.getFillColor());
                    ds.setLineWidth(0.01f);
                    ds.setDrawFilled(true);
                    ds.setDrawCircles(false);
                    ds.setDrawValues(false);
                    ds.setFillAlpha(76);
                    ds.setFillColor(area.getFillColor());
                    ds.setHighlightEnabled(false);
                    chartDataSets.add(ds);

                    ArrayList<LineDataSet> typedLineList = getTypedLineList(area.getLineId());
                    if (typedLineList != null) {
                        typedLineList.add(ds);
                    }
                }
            }
        }

        // Add the ChartLine series
        for (ChartLine line : this.chartData.getLines()) {
            ArrayList<Entry> values = new ArrayList<>();
            for (ChartDataPoint p : line.getValues()) {
                values.add(new Entry(p.getTime(), p.getValue()));
            }
            final LineDataSet ds = new LineDataSet(values, line.getName());
            ds.setAxisDependency(line.getAxisDependency());
            ds.setColor(line.getColor());
            ds.setValueTextColor(line.getColor());
            ds.setLineWidth(line.getWidth());
            ds.setDrawCircles(false);
            ds.setDrawValues(false);
            ArrayList<LineDataSet> typedLineList = getTypedLineList(line.getLineId());
            if (typedLineList != null) {
                typedLineList.add(ds);
            }
            chartDataSets.add(ds);
        }

        // Add the marking series
        for (ChartLine line : chartData.getMarkings()) {
            // Points are taken in pairs (first with second, third with fourth), not as a chain:
            // start is reset after every segment, so a single point or an odd trailing point draws
            // nothing.
            if (line.getValues().size() >= 1) {

                ChartDataPoint start = null;

                for (ChartDataPoint end : line.getValues()) {
                    if (start == null) {
                        start = end;
                        continue;
                    }

                    // Each pair of points forms one marking segment
                    ArrayList<Entry> values = new ArrayList<>();
                    values.add(new Entry(start.getTime(), start.getValue()));
                    values.add(new Entry(end.getTime(), end.getValue()));

                    final LineDataSet ds = new LineDataSet(values, line.getName());
                    ds.setAxisDependency(line.getAxisDependency());
                    ds.setColor(line.getColor());
                    ds.setValueTextColor(line.getColor());
                    ds.setLineWidth(line.getWidth());
                    ds.setDrawCircles(false);
                    ds.setDrawValues(false);
                    ds.setHighlightEnabled(false);
                    ds.setDrawValues(true);
                    ds.setValueTextSize(14);
                    ds.setValueFormatter(new IValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            // Only the end point, at index 1, gets a label: the change from the
                            // start point, rounded, with its sign; e.g. 40 to 55 shows "+15" and
                            // 55 to 52 shows "-3". The leading spaces push the text to the right
                            // of the point.
                            final int offset = ds.getEntryIndex(entry);
                            if (offset>0) {
                                float diff = value - values.get(offset - 1).getY();
                                return String.format(
                                        "         %1$s%2$d", diff<0?"":"+", Math.round(diff));
                            }
                            return "";
                        }
                    });
                    chartDataSets.add(ds);
                    ArrayList<LineDataSet> typedLineList = getTypedLineList(line.getLineId());
                    if (typedLineList != null) {
                        typedLineList.add(ds);
                    }
                    start = null;
                }
            }
        }

        LineData data = new LineData(chartDataSets);
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Matches by prefix, so every id starting with fuel shares the fuel button; an id with no
     * known prefix returns null, and its sets cannot be toggled.
     */
    private ArrayList<LineDataSet> getTypedLineList(String lineId) {
        if (lineId.startsWith("fuel")) {
            return fuelLines;
        }
        if (lineId.startsWith("speed")) {
            return speedLines;
        }
        if (lineId.startsWith("ignition")) {
            return ignitionLines;
        }
        return null;
    }
}
