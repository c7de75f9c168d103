/*
 * Binds a list of stops into item_stop rows. Each row shows the stop's number (position plus 1),
 * its address, its time span and its stay length, with a travel band above every stop after the
 * first. Taps on the travel band or on the stop area go to the HistoryListener set from outside,
 * carrying the stop the holder last bound. setData only swaps the list, so the caller has to
 * notify the adapter before the rows redraw.
 */
package com.talrovan.Intelsys.views.history;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.talrovan.Intelsys.stops.Stop;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lists the stops of a track, each below the travel that led to it. The first stop has no travel
 * row. The number of a stop matches the label of its pin on the map.
 */
public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

    /**
     * Day, short month and 24-hour time, for example "5 Mar 14:07", in the default locale.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("d MMM HH:mm");

    /**
     * Starts empty. setData may replace it with null, which getItemCount counts as no rows.
     */
    private List<Stop> stops = new ArrayList<>();
    private HistoryListener historyListener;

    public void setHistoryListener(HistoryListener historyListener) {
        this.historyListener = historyListener;
    }

    public void setData(List<Stop> stops) {
        this.stops = stops;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stop, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Stop stop = stops.get(position);
        // Stored on the holder so that its click listeners, set once in the constructor, report
        // the stop bound last.
        holder.stop = stop;
        // Set for every position because holders are recycled: a holder that showed row 0 must
        // show its band again when it is reused for row 3.
        holder.travel.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.travelText.setText(holder.itemView.getContext().getString(R.string.history_list_travel,
                stop.getTimeIntervalBetweenStopsFormatted(), stop.getTravDist()));
        // Position 2 shows "3".
        holder.number.setText(String.valueOf(position + 1));
        holder.address.setText(stop.getLocationName());
        // A start of 0 means the server did not send the times.
        holder.times.setText(stop.getStu() == 0 ? "" : TIME_FORMAT.print(stop.getStuDateTime())
                + " - " + TIME_FORMAT.print(stop.getEtuDateTime()));
        String length = stop.getFormattedStopTime();
        // An empty formatted stop time falls back to the length text.
        holder.length.setText(length.isEmpty() ? stop.getLengthFormatted() : length);
    }

    @Override
    public int getItemCount() {
        return stops == null ? 0 : stops.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View travel;
        final TextView travelText;
        final TextView number;
        final TextView address;
        final TextView times;
        final TextView length;
        Stop stop;

        ViewHolder(View view) {
            super(view);
            travel = view.findViewById(R.id.history_travel);
            travelText = view.findViewById(R.id.history_travel_text);
            number = view.findViewById(R.id.history_stop_number);
            address = view.findViewById(R.id.history_stop_address);
            times = view.findViewById(R.id.history_stop_times);
            length = view.findViewById(R.id.history_stop_length);
            // The listeners read the holder's stop when the tap happens, so they stay correct
            // after the holder is rebound. Before the first bind they would pass null.
            travel.setOnClickListener(v -> {
                if (historyListener != null) historyListener.onTravelClicked(stop);
            });
            view.findViewById(R.id.history_stop).setOnClickListener(v -> {
                if (historyListener != null) historyListener.onStopClicked(stop);
            });
        }
    }
}
