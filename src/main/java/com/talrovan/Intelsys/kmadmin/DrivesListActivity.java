/*
 * Lists the selected car's drives for a date range and opens a dialog to set a drive's private
 * distance when one is tapped. onCreate builds the view model before it makes the adapter, because
 * the adapter's constructor calls getDrives, which reads viewModel. The view model gets the car,
 * the report's range and an ApiClient logged in with the last saved credentials. Its loading,
 * empty and error streams drive a progress bar, a label and toasts. Every subscription, including
 * the adapter's drive stream, joins disposableBag, which onDestroy disposes.
 */
package com.talrovan.Intelsys.kmadmin;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talrovan.Intelsys.ApiClient;
import com.talrovan.Intelsys.AppKt;
import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.views.ReportActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Calendar;
import java.util.List;

public class DrivesListActivity extends ReportActivity implements DrivesRecyclerViewAdapter.Listener {

    private static final String TAG = DrivesListActivity.class.getName();
    /**
     * Both dialog variants are shown under this one tag, so the fragment manager finds either by
     * the same name.
     */
    private static final String FRAGMENT_SET_PRIVATE_DIALOG_TAG = "set_private_dialog";

    /** Used to determine dialog to be shown. */
    private enum DialogType {
        DETAILED,
        SIMPLE
    }

    /**
     * Assigned in initialize, so it is null until onCreate has run that.
     */
    @NonNull private DrivesViewModel viewModel;
    private CompositeDisposable disposableBag = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drives_list);
        // Must run before the adapter is built below, or getDrives would be called on an unset
        // view model.
        initialize();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setReportTitle();

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.drives_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new DrivesRecyclerViewAdapter(this));
    }

    private void initialize() {
        // ViewModelProviders hands back the same DrivesViewModel after a configuration change, so
        // a rotation keeps the loaded drives and the running requests.
        viewModel = ViewModelProviders.of(this).get(DrivesViewModel.class);
        viewModel.setCar(getSelectedCar().getId());
        // The api client is not set yet, so this only records the range and clears the list. The
        // first fetch starts when the adapter calls getDrives.
        viewModel.setDateRange(start.getTime(), end.getTime());

        ApiClient apiClient = new ApiClient(getApplicationContext());
        // Logs in with the username and password last saved in the app preferences.
        apiClient.setCredentials(AppKt.getPrefs().getLastUsername(), AppKt.getPrefs().getLastPassword());
        viewModel.setApiClient(apiClient);

        final DrivesListActivity activity = this;

        final ProgressBar loadingIndicator = findViewById(nl.regentmobile.demtech.R.id.login_loading);
        // Visibility is switched on the main thread; the flag is true while a fetch or a save is
        // running.
        viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> activity.disposableBag.add(disposable))
                .subscribe(isLoading -> {
                    if (isLoading) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });

        final View noDataLabel = findViewById(R.id.label_no_drives);
        // The label shows only when the list is empty and nothing is loading, so it does not flash
        // during a fetch.
        viewModel.isNoData()
                .doOnSubscribe(disposable -> activity.disposableBag.add(disposable))
                .subscribe(isNoData -> {
                    if (isNoData) {
                        noDataLabel.setVisibility(View.VISIBLE);
                    } else {
                        noDataLabel.setVisibility(View.GONE);
                    }
                });

        // Each error carries a string resource id that is shown as a short toast.
        viewModel.getErrors()
                .doOnSubscribe(disposable -> activity.disposableBag.add(disposable))
                .subscribe(errorMessage -> {
                    Toast.makeText(activity.getApplicationContext(), errorMessage.resId, Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onNewDateRangeSelected(Calendar startDate, Calendar endDate) {
        super.onNewDateRangeSelected(startDate, endDate);
        // The view model empties the list first and then reloads for the new range once no other
        // fetch is running.
        viewModel.setDateRange(startDate.getTime(), endDate.getTime());
    }

    @Override
    public void onDriveSelected(Drive drive) {
        // Taps are ignored while a fetch or a save runs, so no dialog opens for a list that is
        // about to be replaced.
        if (viewModel.isLoading().getValue()) {
            return;
        }

        if (determineDialogType() == DialogType.DETAILED) {
            SetPrivateDetailedDialogFragment dialog = SetPrivateDetailedDialogFragment.newInstance(drive);
            dialog.show(getSupportFragmentManager(), FRAGMENT_SET_PRIVATE_DIALOG_TAG);
        } else {
            SetPrivateSimpleDialogFragment dialog = SetPrivateSimpleDialogFragment.newInstance(drive);
            dialog.show(getSupportFragmentManager(), FRAGMENT_SET_PRIVATE_DIALOG_TAG);
        }
    }

    /**
     * Returns DETAILED for every call.
     */
    private DialogType determineDialogType() {
        return DialogType.DETAILED;
    }

    @Override
    public Observable<List<Drive>> getDrives() {
        // The adapter's subscription joins disposableBag too, so onDestroy ends it.
        return viewModel.getDrives().doOnSubscribe(disposable -> disposableBag.add(disposable));
    }

    @Override
    protected void onDestroy() {
        // Disposed before super so that no stream callback touches views of a destroyed activity.
        disposableBag.dispose();
        super.onDestroy();
    }

    @Override
    public int getPeriodDialogType() {
        return DateFilterDialog.TYPE_LONG;
    }

}
