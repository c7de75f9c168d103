// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap stand-in; setters update it, remove() takes it off the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * No equals override, so markers compare by identity, unlike Google Maps, where two Marker objects
 * for the same map marker are equal.
 */
public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    /**
     * Anchor is fixed when the marker is made, since this stub has no setAnchor, unlike Google
     * Maps' Marker.
     */
    private final float anchorU, anchorV;
    private float zIndex;
    private boolean visible;
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions o) {
        if (o.getPosition() == null) throw new IllegalArgumentException("no position set");
        this.map = map;
        this.id = id;
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
        icon = o.getIcon();
        anchorU = o.getAnchorU();
        anchorV = o.getAnchorV();
        zIndex = o.getZIndex();
        visible = o.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        map.refresh();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Not in the real API: the current icon, null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.refresh();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        map.refresh();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
        map.refresh();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Only one info window is open on a map; a marker without a title shows none. */
    public void showInfoWindow() {
        if (visible && title != null && map.getMarkers().contains(this)) map.setInfoWindowMarker(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) map.setInfoWindowMarker(null);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        map.removeShape(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " '" + title + "'}";
    }
}
