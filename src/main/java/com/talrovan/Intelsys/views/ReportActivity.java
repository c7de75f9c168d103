/*
 * Base for report screens that keeps one selected car and a start/end date range and hands them
 * between reports. onCreate fills these from the launching intent or from saved state, and
 * onSaveInstanceState writes them back under the same keys. A subclass calls
 * onReadyForDateSelection once it can load data. With dates from the intent it goes straight to
 * onNewDateRangeSelected; otherwise it opens DateFilterDialog, whose Save button calls the same
 * method. The show methods start other report screens with the current car and range, so the
 * selection carries across.
 */
package com.talrovan.Intelsys.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.fuel.FuelChartActivity;
import com.talrovan.Intelsys.fuel.FuelPathActivity;
import com.talrovan.Intelsys.fuel.FuelTableActivity;
import com.talrovan.Intelsys.kmadmin.DrivesListActivity;
import com.talrovan.Intelsys.views.history.HistoryActivity;

import io.reactivex.disposables.SerialDisposable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ReportActivity extends BaseActivity {

    /**
     * These keys serve the intent extras read in onCreate, the extras written by
     * getIntentForReport and the saved-state bundle.
     */
    public static final String EXTRA_START_DATE = "arg_start";
    public static final String EXTRA_END_DATE = "arg_end";
    public static final String EXTRA_CAR = "arg_car";

    private Car car;

    protected NavEnvironment environment;

    /**
     * Both default to the current moment and keep that value when no dates arrive from the intent
     * or saved state.
     */
    protected Calendar start = Calendar.getInstance();
    protected Calendar end = Calendar.getInstance();

    /**
     * True only when the launching intent carried both dates; onReadyForDateSelection uses it to
     * choose between opening the dialog and reusing those dates.
     */
    boolean initedWithDates = false;

    /**
     * The report load in flight; setting the load of a newer range, or the end of the screen,
     * disposes it.
     */
    protected final SerialDisposable reportLoad = new SerialDisposable();

    @Override
    protected void onDestroy() {
        reportLoad.dispose();
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // restore state if we can
        if (savedInstanceState == null) {
            // savedInstanceState is null on a fresh launch, so the car and range come from the
            // intent; both date extras must be present, or start and end stay at the current
            // moment.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                car = extras.getParcelable(EXTRA_CAR);

                if (extras.containsKey(EXTRA_START_DATE) && extras.containsKey(EXTRA_END_DATE)) {
                    start.setTimeInMillis(extras.getLong(EXTRA_START_DATE));
                    end.setTimeInMillis(extras.getLong(EXTRA_END_DATE));
                    initedWithDates = true;
                }
            }
        } else {
            // On re-creation the values written by onSaveInstanceState are restored;
            // Bundle.getLong returns 0 for a missing key.
            start.setTimeInMillis(savedInstanceState.getLong(EXTRA_START_DATE));
            end.setTimeInMillis(savedInstanceState.getLong(EXTRA_END_DATE));
            car = savedInstanceState.getParcelable(EXTRA_CAR);
        }
    }

    public void setReportTitle() {
        Car car = getSelectedCar();
        // Reads the car stored in onCreate, so one must have come from the intent or saved state.
        setTitle(car.getName());
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable(EXTRA_CAR, car);
        // The range goes in as epoch milliseconds, the same form onCreate reads back after
        // re-creation.
        outState.putLong(EXTRA_START_DATE, start.getTimeInMillis());
        outState.putLong(EXTRA_END_DATE, end.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reports, menu);
        // Lets BaseActivity retitle, check and hide the shared items in the reports menu.
        configureOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_date_filter:
                showDatePickerDialog();
                return true;
            case R.id.action_logout:
                logout();
                return true;
            case android.R.id.home:
                // The toolbar's home arrow behaves like the Back key.
                onBackPressed();
                return true;
            default:
                // Unknown ids, including settings, support and privacy policy, go to BaseActivity.
                return super.onOptionsItemSelected(item);
        }
    }

    public Car getSelectedCar() {
        return car;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    protected void onReadyForDateSelection() {
        // The intent-supplied range is used directly; without it the user must pick a range first.
        if (!initedWithDates) {
            showDatePickerDialog();
        } else {
            onNewDateRangeSelected(start, end);
        }
    }

    public void showDatePickerDialog() {
        DateFilterDialog dialog = new DateFilterDialog(this, getPeriodDialogType());


        dialog.show();
        
        // The window layout is set after show(), once the dialog has been created; width is 6/7 of
        // the screen, so 1080 px gives 6480 / 7 = 925 px, while the height wraps the content.
        int width = getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(6 * width / 7, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Provide the type of date dialog needed for the report
     *
     * TYPE_SHORT hides the week and month periods
     * TYPE_LONG offers all predefined periods
     *
     * @return return either DateFilterDialog.TYPE_SHORT or DateFilterDialog.TYPE_LONG
     */
    public abstract int getPeriodDialogType();

    public void onNewDateRangeSelected(Calendar nstart, Calendar nend) {
        // Keeps references to the calendars passed in, not copies; from Save these are the
        // dialog's selectedStart and selectedEnd. Overriding subclasses should still update start
        // and end, since saved state and getIntentForReport read them.
        start = nstart;
        end = nend;
    }


    //region Report Intents

    /**
     * Provides an intent for navigating to the relevant report activity for the current state of selected car/period
     */
    private Intent getIntentForReport(Class reportActivity) {
        // Carries the car and range under the keys onCreate reads, so the next report starts with
        // initedWithDates true and skips the dialog.
        Intent i = new Intent(this, reportActivity);
        i.putExtra(EXTRA_CAR, getSelectedCar());
        i.putExtra(EXTRA_START_DATE, getStart().getTimeInMillis());
        i.putExtra(EXTRA_END_DATE, getEnd().getTimeInMillis());
        return i;
    }

    public void showFuelChart(NavEnvironment navEnvironment) {
        Intent i = getIntentForReport(FuelChartActivity.class);
        // The environment travels as its enum name under "state_nav_env", on top of the usual car
        // and range.
        i.putExtra("state_nav_env", navEnvironment.name());
        startActivity(i);
    }

    public void showFuelTable() {
        startActivity(getIntentForReport(FuelTableActivity.class));
    }

    public void showLocationHistory() {
        startActivity(getIntentForReport(HistoryActivity.class));
    }

    public void showFuelPath() {
        startActivity(getIntentForReport(FuelPathActivity.class));
    }

    public void showDistanceAdmin() {
        startActivity(getIntentForReport(DrivesListActivity.class));
    }

    protected void setActiveBottomNavBarItem(BottomNavigationView navigation, int navActionId) {
        View view = navigation.findViewById(navActionId);
        // performClick runs the item's click handling, so the navigation view reacts as if the
        // user had tapped it.
        view.performClick();
    }
    //endregion

    public static enum NavEnvironment {
        LOCATION_HISTORY, FUEL_REPORT
    }

    //region DateFilterDialog

    /**
     * Class for custom date picker dialog used to request start/end dates for reports
     */
    public class DateFilterDialog extends Dialog implements
            View.OnClickListener {

        public static final int TYPE_SHORT = 0;
        public static final int TYPE_LONG = 1;

        public Activity activity;
        public Calendar selectedStart;
        public Calendar selectedEnd;

        public Button save, cancel;

        public View customFields;
        public EditText customStart;
        public EditText customEnd;

        /**
         * TYPE_SHORT or TYPE_LONG from getPeriodDialogType; decides in onCreate which period
         * options are hidden.
         */
        int type;

        public DateFilterDialog(Activity activity, int type) {

            super(activity);

            this.activity = activity;
            this.type = type;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // turn title off
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Set only after requestWindowFeature, since Android accepts window features only
            // before content is added.
            setContentView(R.layout.dialog_history_date_picker);

            cancel = findViewById(R.id.btn_cancel);
            save = findViewById(R.id.btn_save);
            cancel.setOnClickListener(this);
            save.setOnClickListener(this);

            customFields = findViewById(R.id.custom_fields);
            customStart = findViewById(R.id.from);
            customEnd = findViewById(R.id.to);

            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateFilterDialog.this.dismiss();
                }
            });

            RadioGroup period = findViewById(R.id.period);

            // Short reports lose the week and month options, leaving today, yesterday and custom.
            if (type == TYPE_SHORT) {
                period.findViewById(R.id.radio_this_week).setEnabled(false);
                period.findViewById(R.id.radio_this_week).setVisibility(View.GONE);

                period.findViewById(R.id.radio_last_week).setEnabled(false);
                period.findViewById(R.id.radio_last_week).setVisibility(View.GONE);

                period.findViewById(R.id.radio_this_month).setEnabled(false);
                period.findViewById(R.id.radio_this_month).setVisibility(View.GONE);

                period.findViewById(R.id.radio_last_month).setEnabled(false);
                period.findViewById(R.id.radio_last_month).setVisibility(View.GONE);
            }

            final DateFilterDialog dialog = this;

            // Each period option fills both selected calendars and hides the custom fields; the
            // custom option only reveals the fields, leaving any earlier selection until the
            // pickers replace it.
            period.setOnCheckedChangeListener((group, checkedId) -> {

                Calendar c;

                switch (checkedId) {
                    case R.id.radio_custom:
                        dialog.customFields.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_today:
                        selectedStart = startOfDay(new Date().getTime());
                        selectedEnd = endOfDay(new Date().getTime());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                    case R.id.radio_yesterday:
                        c = Calendar.getInstance();
                        // Stepping back one day through Calendar handles month and year changes,
                        // so the 1st of a month becomes the last day of the previous one.
                        c.add(Calendar.DATE, -1);
                        selectedStart = startOfDay(c.getTimeInMillis());
                        selectedEnd = endOfDay(c.getTimeInMillis());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                    case R.id.radio_this_week:
                        c = Calendar.getInstance();
                        c.setFirstDayOfWeek(Calendar.MONDAY);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.clear(Calendar.MINUTE);
                        c.clear(Calendar.SECOND);
                        c.clear(Calendar.MILLISECOND);
                        // Setting DAY_OF_WEEK to MONDAY moves within the current week, which
                        // starts on Monday whatever the locale, so a Wednesday or a Sunday gives
                        // that week's Monday 00:00:00 and, six days later, Sunday 23:59:59.
                        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        selectedStart = startOfDay(c.getTimeInMillis());
                        c.add(Calendar.DAY_OF_YEAR, 6);
                        selectedEnd = endOfDay(c.getTimeInMillis());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                    case R.id.radio_last_week:
                        c = Calendar.getInstance();
                        c.setFirstDayOfWeek(Calendar.MONDAY);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.clear(Calendar.MINUTE);
                        c.clear(Calendar.SECOND);
                        c.clear(Calendar.MILLISECOND);
                        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        // Same Monday as for this week, then one week back, so the range is the
                        // previous Monday to Sunday.
                        c.add(Calendar.WEEK_OF_YEAR, -1);
                        selectedStart = startOfDay(c.getTimeInMillis());
                        c.add(Calendar.DAY_OF_YEAR, 6);
                        selectedEnd = endOfDay(c.getTimeInMillis());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                    case R.id.radio_this_month:
                        c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.clear(Calendar.MINUTE);
                        c.clear(Calendar.SECOND);
                        c.clear(Calendar.MILLISECOND);
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        selectedStart = startOfDay(c.getTimeInMillis());
                        // getActualMaximum gives the month's real length, so the end lands on the
                        // 30th, the 31st, or the 28th or 29th in February.
                        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                        selectedEnd = endOfDay(c.getTimeInMillis());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                    case R.id.radio_last_month:
                        c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.clear(Calendar.MINUTE);
                        c.clear(Calendar.SECOND);
                        c.clear(Calendar.MILLISECOND);
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        // The day is set to 1 before going back a month, so the start is the first
                        // of the previous month and the maximum below is that month's length.
                        c.add(Calendar.MONTH, -1);
                        selectedStart = startOfDay(c.getTimeInMillis());
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        selectedEnd = endOfDay(c.getTimeInMillis());
                        dialog.customFields.setVisibility(View.GONE);
                        break;
                }
            });

            // Both pickers open on today's date.
            Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            final DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker's monthOfYear is zero-based like Calendar's month, so it passes
                    // straight through; startOfDay then resets the time of day.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    selectedStart = startOfDay(calendar.getTimeInMillis());
                    customStart.setText(sdf.format(selectedStart.getTime()));
                }
            };
            final DatePickerDialog startDatePicker = new DatePickerDialog(activity, startDate,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Not cancelable, so Back or an outside tap does not dismiss the picker; it closes
            // only through its own buttons.
            startDatePicker.setCancelable(false);
            customStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDatePicker.show();
                }
            });

            DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    // The end becomes 23:59:59 of the chosen day, so the whole day is inside the
                    // range.
                    selectedEnd = endOfDay(calendar.getTimeInMillis());
                    customEnd.setText(sdf.format(selectedEnd.getTime()));

                }

            };
            final DatePickerDialog endDatePicker = new DatePickerDialog(activity, endDate,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            endDatePicker.setCancelable(false);
            customEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endDatePicker.show();
                }
            });

        }


        public Calendar startOfDay(Long time) {
            // Works on a fresh Calendar in the default time zone, so the caller's value is
            // untouched; hours, minutes, seconds and milliseconds become zero on the same
            // calendar day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        public Calendar endOfDay(Long time) {
            // Same pattern as startOfDay, moving to 23:59:59 of the same calendar day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            return calendar;
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_save:
                    // Both ends must be set, otherwise a toast appears and the dialog stays open.
                    // getBaseContext and onNewDateRangeSelected resolve to the enclosing activity,
                    // since Dialog defines neither.
                    if (selectedStart != null && selectedEnd != null) {
                        onNewDateRangeSelected(selectedStart, selectedEnd);
                        dismiss();
                    } else {
                        Toast.makeText(getBaseContext(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }

    }
    //endregion
}
