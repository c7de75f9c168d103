/*
 * Shows a dialog that marks a whole drive as private with one click, submitting the drive's total
 * distance through the activity-scoped DrivesViewModel. The drive comes from the arguments set in
 * newInstance and is read in onAttach, together with the view model, before onCreateView wires the
 * click and loading streams. The cancel and work buttons both just close the dialog, and clicks
 * are dropped while the view model reports loading. All subscriptions go into one
 * CompositeDisposable that onDetach disposes.
 */
package com.talrovan.Intelsys.kmadmin;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class SetPrivateSimpleDialogFragment extends AppCompatDialogFragment {
    private static final String TAG = SetPrivateSimpleDialogFragment.class.getName();
    private static final String ARG_DRIVE = "drive";

    private CompositeDisposable disposableBag = new CompositeDisposable();
    private DrivesViewModel viewModel;
    private Drive drive;

    /**
     * As in the detailed dialog, the drive is kept in the arguments, so it survives recreation by
     * the system.
     */
    public static SetPrivateSimpleDialogFragment newInstance(Drive drive) {
        SetPrivateSimpleDialogFragment frag = new SetPrivateSimpleDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DRIVE, drive);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout and title are supplied in onCreateView, so a bare Dialog is returned here.
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_distance_admin_set_private_simple, container, false);
        final Dialog dialog = getDialog();
        dialog.setTitle(R.string.distance_admin_title_set_private);
        dialog.setCancelable(true);
        ((TextView) view.findViewById(R.id.set_priv_simple_descr)).setText(getString(R.string.kmadmin_spec_priv_simple_descr, drive.totalDistance));
        // The private button submits drive.totalDistance as the private part, so a 35 km drive
        // stores 35. The call runs on an I/O thread and the result is handled on the main thread.
        RxView.clicks(view.findViewById(R.id.action_private))
                .filter(o -> !viewModel.isLoading().getValue())
                .observeOn(Schedulers.io())
                .flatMapSingle(o -> viewModel.submitPrivate(drive, drive.totalDistance))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> disposableBag.add(d))
                .subscribe(success -> {
                    // On failure the dialog stays open so the click can be repeated.
                    if (success) {
                        Toast.makeText(getContext(), R.string.distance_admin_private_distance_stored, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Log.e(TAG, "got success = false");
                        Toast.makeText(getContext(), R.string.distance_admin_error_could_not_store_private, Toast.LENGTH_SHORT).show();
                    }
                });
        // Cancel and work share one handler: neither stores anything here, and both only close the
        // dialog.
        Observable.merge(RxView.clicks(view.findViewById(R.id.action_cancel)),
                RxView.clicks(view.findViewById(R.id.action_work)))
                .doOnSubscribe(d -> disposableBag.add(d))
                .filter(o -> !viewModel.isLoading().getValue())
                .subscribe(o -> dismiss());

        // With no input field in this layout, only the button bar and the indicator are swapped
        // while loading.
        viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> disposableBag.add(d))
                .subscribe(isLoading -> {
                    view.findViewById(R.id.buttons_bar).setVisibility(isLoading ? View.GONE : View.VISIBLE);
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
        // The drive and the activity-scoped view model are read here because onCreateView needs
        // both.
        viewModel = ViewModelProviders.of(getActivity()).get(DrivesViewModel.class);
        drive = (Drive) getArguments().getSerializable(ARG_DRIVE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends every subscription so no click or submit result reaches the view after detaching.
        disposableBag.dispose();
    }

    private String sanitizeInput(String value) {
        return value.trim().replace(',', '.');
    }
}
