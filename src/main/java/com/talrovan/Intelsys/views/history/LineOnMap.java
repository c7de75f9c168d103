package com.talrovan.Intelsys.views.history;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;

/**
 * One point of a track, filled from the string attributes of the history response.
 */
public class LineOnMap {

    private double lat;
    private double lon;
    private DateTime dateTime;
    private LatLng location;

    public void setLat(String lat) {
        this.lat = Double.parseDouble(lat);
    }

    public void setLon(String lon) {
        this.lon = Double.parseDouble(lon);
    }

    /**
     * Takes the time in UNIX seconds, like the stops' times.
     */
    public void setDateTime(String time) {
        dateTime = new DateTime(Long.parseLong(time) * 1000);
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    /**
     * Builds the LatLng from the coordinates set before.
     */
    public void setLocation() {
        location = new LatLng(lat, lon);
    }

    public LatLng getLocation() {
        return location;
    }
}
