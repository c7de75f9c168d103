// Stand-in for Google Maps' Polyline: a line drawn on a GoogleMap stand-in; getPoints returns a copy, remove() takes it off the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * No equals override, so polylines compare by identity, unlike Google Maps, where wrappers of the
 * same polyline are equal.
 */
public final class Polyline {
    private final GoogleMap map;
    private final String id;
    private List<LatLng> points;
    private int color;
    /**
     * zIndex and geodesic have no setters in this stub, unlike Google Maps' Polyline, which has
     * setZIndex and setGeodesic.
     */
    private float width, zIndex;
    private final boolean geodesic;
    private boolean visible;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, String id, PolylineOptions o) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(o.getPoints());
        color = o.getColor();
        width = o.getWidth();
        zIndex = o.getZIndex();
        geodesic = o.isGeodesic();
        visible = o.isVisible();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.refresh();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        map.refresh();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        map.refresh();
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.refresh();
    }

    public void remove() {
        map.removeShape(this);
    }
}
