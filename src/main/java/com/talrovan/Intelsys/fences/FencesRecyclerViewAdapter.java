/*
 * Lists fences in a recycler view, keeping its own copies of the fence list, the car list and the
 * selected fence. Each of these is refreshed from the listener's streams and followed by a full
 * redraw. Each row shows a fence's name, description, area and car count, plus one chip per car
 * name. Tapping a row only reports a selection to the listener; a row expands once a matching
 * selection arrives on the selection stream.
 */
package com.talrovan.Intelsys.fences;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.cars.Car;
import com.jakewharton.rxbinding2.view.RxView;
import com.nex3z.flowlayout.FlowLayout;
import com.robertlevonyan.views.chip.Chip;

import java.util.ArrayList;
import java.util.HashMap;

public class FencesRecyclerViewAdapter extends RecyclerView.Adapter<FencesRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<Fence> fences;
	private final ArrayList<Car> cars;
    private final FencesDialogFragment.FencesDialogFragmentListener listener;
    private Fence selectedFence = null;

    public FencesRecyclerViewAdapter(FencesDialogFragment.FencesDialogFragmentListener listener) {
        this.listener = listener;
        this.fences = new ArrayList<>();
        this.cars = new ArrayList<>();

	    // Each emission replaces the whole list rather than merging it, so a fence absent from the
	    // latest list disappears.
	    listener.getFences().subscribe(updatedFences -> {
			fences.clear();
			fences.addAll(updatedFences);
			notifyDataSetChanged();
	    });

	    listener.getSelectedFence().subscribe(selection -> {
			// An unselected emission clears the selection, so every row collapses on the redraw.
			if(selection.selected){
				selectedFence = selection.item;
			} else {
				selectedFence = null;
			}
		    notifyDataSetChanged();
	    });

	    listener.getCars().subscribe(updatedCars -> {
			cars.clear();
			cars.addAll(updatedCars);
			notifyDataSetChanged();
	    });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_fence_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
	    Fence fence = fences.get(position);
	    if (fence != null) {
		    holder.setFence(fence);
	    }
    }

    @Override
    public int getItemCount() {
	    return fences.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView name;
        private final TextView area;
        private final TextView description;
	    private final TextView carCount;
	    private final FlowLayout carList;
	    private final View details;
	    private Fence fence;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            this.name = view.findViewById(R.id.name_text);
            this.area = view.findViewById(R.id.area_text);
            this.description = view.findViewById(R.id.description_text);
	        this.carCount = view.findViewById(R.id.cars_text);
	        this.carList = view.findViewById(R.id.cars_list);
	        this.details = view.findViewById(R.id.details_view);

	        details.setVisibility(View.GONE);
			// Uses the holder's current fence, set on each bind, so a recycled row reports the
			// fence it shows now; tapping an expanded row sends null to deselect.
			RxView.clicks(this.view).subscribe(v -> {
				if(details.isShown()){
					listener.onFenceSelected(null);
				} else {
					listener.onFenceSelected(fence);
				}
			});
        }

        private void showDetails(){
            details.setVisibility(View.VISIBLE);
        }

	    private void hideDetails(){
		    details.setVisibility(View.GONE);
	    }

	    void setFence(Fence fence){
            this.fence = fence;
	        // Rows are matched by id, not by identity, so the selection still holds after a fresh
	        // fence list that contains an equal id.
	        if(selectedFence != null && fence.getId().equals(selectedFence.getId())){
                showDetails();
            } else {
                hideDetails();
            }
            populate();
        }

        private void populate(){
	        name.setText(fence.getName());
	        if(fence.getDescription() == null || fence.getDescription().isEmpty()) {
		        description.setVisibility(View.GONE);
	        } else {
		        description.setText(fence.getDescription());
		        description.setVisibility(View.VISIBLE);
	        }
	        // Divides the area by 10000 and rounds to the nearest whole number: an area of 25000
	        // gives 2.5, which is shown as "3 ha".
	        area.setText(String.format("%1$d ha", Math.round(fence.getArea()/10000f)));
	        carCount.setText(String.valueOf(fence.getCarCount()));
	        populateCars();
        }

        private void populateCars(){
	        // Clears the chips left from the fence this recycled row showed before.
	        carList.removeAllViews();

            // Only cars whose name appears in the fence are kept; if two cars share a name, the
            // later one in the list wins.
            HashMap<String,Car> carNameToCarPairs = new HashMap<>();
	        for (Car car: cars) {
                if(fence.getCarNames().contains(car.getName())){
	                carNameToCarPairs.put(car.getName(), car);
                }
            }
	        for (String carName : fence.getCarNames()) {
		        Chip carChip = (Chip) LayoutInflater.from(view.getContext()).inflate(R.layout.chip_car, carList, false);
		        carChip.setChipText(carName);

                Car correspondingCar = carNameToCarPairs.get(carName);
                // A name with no matching car still gets a chip, but without an icon or a click
                // handler.
                if(correspondingCar != null){
	                carChip.setChipIcon(ResourcesCompat.getDrawable(view.getResources(), Car.getIconImageResource(correspondingCar), null));
	                carChip.setHasIcon(true);

	                carChip.setOnChipClickListener(clicked -> listener.onFencesCarSelected(correspondingCar));
                }
		        carList.addView(carChip);
	        }

        }

        @Override
        public String toString(){
            return super.toString() + " '" + area.getText() + "'";
        }
    }
}
