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
     * Takes UNIX seconds, like the stops' times; larger numbers are read as milliseconds, and
     * anything else as an ISO date such as 2018-05-01T10:30:00.
     */
    public void setDateTime(String time) {
        if (time.matches("\\d+")) {
            long t = Long.parseLong(time);
            dateTime = new DateTime(t < 100000000000L ? t * 1000 : t);
        } else {
            dateTime = new DateTime(time.trim().replace(' ', 'T'));
        }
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
