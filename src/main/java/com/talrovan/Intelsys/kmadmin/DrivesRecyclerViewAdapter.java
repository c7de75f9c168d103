/*
 * Binds drives to list rows and reports taps on them. The constructor subscribes to the listener's
 * drive stream. Each emitted list replaces the held list wholesale and then the whole list is
 * redrawn, so the rows follow the latest emission. Each ViewHolder keeps the drive it was last
 * bound to and forwards clicks with that drive.
 */
package com.talrovan.Intelsys.kmadmin;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovan.Intelsys.R;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Context: {@link DrivesListActivity} uses this adapter */
/* package-private */ class DrivesRecyclerViewAdapter
        extends RecyclerView.Adapter<DrivesRecyclerViewAdapter.ViewHolder> {

    /**
     * Supplies the drive stream and receives the drive of a tapped row.
     */
    interface Listener {
        void onDriveSelected(Drive drive);
        Observable<List<Drive>> getDrives();
    }

    private final Listener listener;
    private final ArrayList<Drive> drives;
    /**
     * Holds the subscription to the listener's drive stream.
     */
    private CompositeDisposable disposableBag = new CompositeDisposable();

    /* package_private */DrivesRecyclerViewAdapter(Listener listener) {
        drives = new ArrayList<>();
        this.listener = listener;

        DrivesRecyclerViewAdapter adapter = this;
        // Subscribes at construction, so the listener must be able to serve getDrives before it
        // creates the adapter. Because the view model emits an empty list on each new range, the
        // rows clear before the new drives arrive.
        listener.getDrives()
                .doOnSubscribe(disposable -> adapter.disposableBag.add(disposable))
                .subscribe(newDrives -> {
                    // The list is final, so its contents are swapped in place rather than
                    // replacing the reference.
                    adapter.drives.clear();
                    adapter.drives.addAll(newDrives);
                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kmadmin, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Drive drive = drives.get(position);
        if (drive != null) {
            holder.setDrive(drive);
        }
    }

    @Override
    public int getItemCount() {
        return drives.size();
    }

    /* package-private */ class ViewHolder extends RecyclerView.ViewHolder {
        private Drive drive;

        private final View view;
        private final TextView date;
        private final TextView startTime;
        private final TextView endTime;
        private final TextView startLoc;
        private final TextView endLoc;
        private final TextView totalDistance;
        private final TextView privateDistance;

        /* package-private */ ViewHolder(View view) {
            super(view);
            this.view = view;
            this.date = view.findViewById(R.id.date);
            this.startTime = view.findViewById(R.id.start_time);
            this.endTime = view.findViewById(R.id.end_time);
            this.startLoc = view.findViewById(R.id.start_address);
            this.endLoc = view.findViewById(R.id.end_address);
            this.totalDistance = view.findViewById(R.id.total_distance);
            this.privateDistance = view.findViewById(R.id.private_distance);

            ViewHolder holder = this;
            // The drive is read from the holder when the click happens. A recycled holder
            // therefore reports the drive it shows now, not the one bound when it was created.
            RxView.clicks(this.view)
                    .subscribe(o -> listener.onDriveSelected(holder.drive));
        }

        /* package-private */ void setDrive(Drive drive) {
            this.drive = drive;
            populate();
        }

        private void populate() {
            // These formatters are built for each bind and use the device's default locale and
            // time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm");
            date.setText(dateFormat.format(drive.start));
            startTime.setText(dateTimeFormat.format(drive.start));
            endTime.setText(dateTimeFormat.format(drive.end));
            startLoc.setText(drive.addressStart);
            endLoc.setText(drive.addressEnd);
            // Rounds to two decimals, so 12.345 shows as 12.35 km, with the decimal sign taken
            // from the default locale.
            totalDistance.setText(String.format("%1$.2f km", drive.totalDistance));

            // The text is cleared when no private distance is set, so a recycled row does not keep
            // the value from the drive it showed before.
            if (drive.privateDistance != null) {
                privateDistance.setText(String.format("%1$.2f km", drive.privateDistance));
            } else {
                privateDistance.setText("");
            }
        }
    }
}
