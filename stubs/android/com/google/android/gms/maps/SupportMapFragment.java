// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view shows the GoogleMap stand-in;
// getMapAsync hands out its one GoogleMap, posted on the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean hasView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = map.createView(inflater.getContext());
        hasView = true;
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        hasView = false;
        super.onDestroyView();
    }

    /** Must be called on the main thread; the callback always runs later, on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("getMapAsync() must be called on the main thread");
        if (hasView) deliver(callback); else waiting.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (hasView) callback.onMapReady(map); else waiting.add(callback);
        });
    }
}
