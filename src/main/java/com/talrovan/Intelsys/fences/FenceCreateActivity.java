/*
 * Shows the fence-creation screen: it gets the view model, mirrors that model's combined loading
 * flag onto the loading indicator, hands the map fragment to the view model and forwards taps on
 * the map-type button to toggleMapType.
 */
package com.talrovan.Intelsys.fences;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;

public class FenceCreateActivity extends AppCompatActivity {
	private static final String TAG = FenceCreateActivity.class.getCanonicalName();
	@NonNull
	private FenceCreatorViewModel viewModel;
	private CompositeDisposable disposeBag = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fence_create);
		initialize();
	}

	private void initialize(){
		//init view model
		viewModel = ViewModelProviders.of(this).get(FenceCreatorViewModel.class);
		// The indicator stays hidden until all three loading flags have emitted; the subscription
		// joins disposeBag, so onDestroy stops it from updating this screen.
		disposeBag.add(viewModel.isLoading().subscribe(showLoading -> findViewById(R.id.main_loading_indicator)
				.setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE)));

		// The map fragment must be part of the layout set in onCreate, since it is looked up by id
		// and cast to SupportMapFragment.
		viewModel.initMap((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map));

		RxView.clicks(findViewById(R.id.main_action_change_map_type)).subscribe(v -> viewModel.toggleMapType());
	}

	@Override
	protected void onDestroy() {
		// Ends the loading-indicator subscription so later loading changes no longer reach this
		// activity's views.
		disposeBag.dispose();
		super.onDestroy();
	}
}
