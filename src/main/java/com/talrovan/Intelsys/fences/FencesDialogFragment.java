/*
 * Shows the fences list as a dialog stretched to the full screen width. The host context must
 * implement the listener interface, which supplies the fence, car and selection streams and
 * receives fence and car picks. The recycler adapter built in onCreateView is handed that listener
 * directly. The listener is taken in onAttach and cleared in onDetach, so the adapter has to be
 * created between those two calls.
 */
package com.talrovan.Intelsys.fences;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.cars.Car;
import com.talrovan.Intelsys.views.main.OverviewActivityOld;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that defines the fences list pop up dialog
 */
public class FencesDialogFragment extends AppCompatDialogFragment {

    public static FencesDialogFragment newInstance() {
        return new FencesDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        return new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fence_list, container, false);
        getDialog().setTitle(R.string.fences_dialog_title);


        // Set the adapter
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // listener is already set here because onAttach runs before onCreateView; the adapter
            // subscribes to the listener's streams as soon as it is constructed.
            recyclerView.setAdapter(new FencesRecyclerViewAdapter(listener));
        }
        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Width fills the screen and height follows the content; this is applied on every resume,
        // before the superclass call.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

     @Override
     public void onAttach(Context context) {
         super.onAttach(context);
         if (context instanceof FencesDialogFragmentListener) {
             listener = (FencesDialogFragmentListener) context;
         } else {
             // A host without the listener fails at attach time rather than later inside the
             // adapter.
             throw new RuntimeException(context.toString()
                     + " must implement FencesDialogFragmentListener");
         }
     }

     @Override
     public void onDetach() {
         super.onDetach();
         listener = null;
     }

    private FencesDialogFragmentListener listener;
    public interface FencesDialogFragmentListener {
		void onFencesCarSelected(Car car);

		void onFenceSelected(Fence fence);

		Observable<List<Fence>> getFences();

	    Observable<OverviewActivityOld.Selection<Fence>> getSelectedFence();

		Observable<ArrayList<Car>> getCars();
    }
}
