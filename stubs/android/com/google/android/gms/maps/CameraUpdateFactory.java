// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a position, a point, a zoom or a bounding box (Web Mercator fit).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate("position " + position, (c, w, h, d) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate("latLng " + latLng, (c, w, h, d) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate("latLng " + latLng + " zoom " + zoom, (c, w, h, d) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate("zoom " + zoom, (c, w, h, d) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    /** Centres the bounds and picks the largest zoom at which they fit the map less padding (pixels) on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate("bounds " + bounds + " padding " + padding, (c, w, h, d) -> {
            double lngFraction = bounds.northeast.longitude - bounds.southwest.longitude;
            lngFraction = (lngFraction < 0 ? lngFraction + 360 : lngFraction) / 360;
            double north = GoogleMap.worldY(bounds.northeast.latitude), south = GoogleMap.worldY(bounds.southwest.latitude);
            double tile = GoogleMap.TILE_DP * d;
            double zoom = Math.min(Math.log(Math.max(w - 2 * padding, 1) / tile / lngFraction),
                    Math.log(Math.max(h - 2 * padding, 1) / tile / (south - north))) / Math.log(2);
            LatLng centre = new LatLng(GoogleMap.latOf((north + south) / 2), bounds.getCenter().longitude);
            return new CameraPosition(centre, (float) zoom, 0f, 0f);
        });
    }
}
