/*
 * Shows a dialog where the private part of a drive's distance is typed in, checked against the
 * drive's total and sent to the activity-scoped DrivesViewModel. newInstance puts the drive in the
 * arguments, onAttach reads it back with the view model, and onCreateView wires the save, cancel
 * and loading streams. A save click is fanned out to two chains: valid input is submitted on an
 * I/O thread and handled on the main thread, while invalid input puts an error on the text field.
 * While the view model reports loading, clicks are dropped and the form is swapped for a progress
 * indicator.
 */
package com.talrovan.Intelsys.kmadmin;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.apache.commons.lang3.math.NumberUtils;

public class SetPrivateDetailedDialogFragment extends AppCompatDialogFragment {
    private static final String TAG = SetPrivateDetailedDialogFragment.class.getName();
    private static final String ARG_DRIVE = "drive";

    /**
     * Collects every subscription made in onCreateView so onDetach can end them together.
     */
    private CompositeDisposable disposableBag = new CompositeDisposable();
    private DrivesViewModel viewModel;
    private Drive drive;

    /**
     * The drive is kept in the arguments, so a fragment recreated by the system after a
     * configuration change has it again.
     */
    public static SetPrivateDetailedDialogFragment newInstance(Drive drive) {
        SetPrivateDetailedDialogFragment frag = new SetPrivateDetailedDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DRIVE, drive);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog is enough because the content comes from onCreateView, where the title is
        // set through getDialog().
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_distance_admin_set_private_detailed, container, false);
        // onCreateDialog and onAttach have both run by now, so the dialog, drive and viewModel
        // used below are set.
        final Dialog dialog = getDialog();
        dialog.setTitle(R.string.distance_admin_title_set_private);
        dialog.setCancelable(true);
        ((TextView) view.findViewById(R.id.label_total)).setText(getString(R.string.distance_admin_private_of_x_km, drive.totalDistance));
        final EditText input = view.findViewById(R.id.input_private_distance);
        // save clicks feed both the submit chain and the validation error chain
        final PublishSubject<Object> actionDone = PublishSubject.create();
        final Observable<Object> submitDone = RxView.clicks(view.findViewById(R.id.action_save));
        // Forwarding the clicks into the subject lets both chains below share one click
        // subscription.
        submitDone.doOnSubscribe(d -> disposableBag.add(d)).subscribe(actionDone);
        // Submit chain, for example: " 12,5 " is sanitized to "12.5", validateInput returns null
        // for a total of 20, and 12.5 is submitted. The parse here cannot fail because
        // validateInput already parsed the same string.
        actionDone
                .filter(o -> !viewModel.isLoading().getValue())
                .map(o -> input.getText().toString())
                .map(this::sanitizeInput)
                .filter(v -> validateInput(v) == null)
                .observeOn(Schedulers.io())
                .flatMapSingle(value -> viewModel.submitPrivate(drive, Double.parseDouble(value)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> disposableBag.add(d))
                .subscribe(success -> {
                    // On failure the dialog stays open so the value can be corrected or sent
                    // again.
                    if (success) {
                        Toast.makeText(getContext(), R.string.distance_admin_private_distance_stored, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Log.e(TAG, "got success = false");
                        Toast.makeText(getContext(), R.string.distance_admin_error_could_not_store_private, Toast.LENGTH_SHORT).show();
                    }
                });
        // Error chain: it keeps only values that fail validateInput, so a click either submits or
        // shows a message; for "" that is the no-value message.
        actionDone
                .doOnSubscribe(d -> disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .map(o -> input.getText().toString())
                .map(this::sanitizeInput)
                .filter(value -> validateInput(value) != null)
                .map(this::validateInput)
                .subscribe(input::setError);
        final Observable<Object> cancelDone = RxView.clicks(view.findViewById(R.id.action_cancel));
        // Cancel is ignored during a submit, so the dialog cannot close while a result is pending.
        cancelDone
                .doOnSubscribe(d -> disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .subscribe(o -> dismiss());

        // Views may only be changed on the main thread, hence observeOn before toggling buttons,
        // input and indicator.
        viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> disposableBag.add(d))
                .subscribe(isLoading -> {
                    view.findViewById(R.id.buttons_bar).setVisibility(isLoading ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.input_container).setVisibility(isLoading ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.main_loading_indicator).setVisibility(isLoading ? View.VISIBLE : View.GONE);
                });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() == null) {
            throw new RuntimeException("could not init view model");
        }
        // Scoping the view model to the activity shares its loading state with the activity's
        // other users.
        viewModel = ViewModelProviders.of(getActivity()).get(DrivesViewModel.class);
        drive = (Drive) getArguments().getSerializable(ARG_DRIVE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends all click, submit and loading subscriptions, so no callback reaches the view or
        // calls dismiss() after detaching.
        disposableBag.dispose();
    }

    /**
     * Accepts both decimal separators: " 3,7 " becomes "3.7", which NumberUtils.isParsable and
     * Double.parseDouble then accept.
     */
    private String sanitizeInput(String value) {
        return value.trim().replace(',', '.');
    }

    @Nullable
    private String validateInput(String value) {
        if (value == null || value.isEmpty()) {
            return getString(R.string.distance_admin_set_private_error_no_value);
        }
        if (!NumberUtils.isParsable(value)) {
            return getString(R.string.distance_admin_set_private_error_invalid);
        } else {
            // Covers a string that isParsable accepts but parseDouble rejects; it is logged to
            // Crashlytics and reported as invalid.
            try {
                Double val = Double.parseDouble(value);
                if (val > drive.totalDistance) {
                    return getString(R.string.distance_admin_set_private_error_larger);
                }
            } catch (NumberFormatException ex) {
                Crashlytics.logException(ex);
                Log.e(TAG, "could not parse the value although should have been already catched by isParsable", ex);
                return getString(R.string.distance_admin_set_private_error_invalid);
            }
        }
        return null;
    }
}
