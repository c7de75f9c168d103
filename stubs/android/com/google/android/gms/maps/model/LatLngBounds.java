// Stand-in for Google Maps' LatLngBounds: a lat/lng rectangle (may cross the 180th meridian) and its Builder.
package com.google.android.gms.maps.model;

/**
 * Not Parcelable in this stub, unlike Google Maps' LatLngBounds, so it cannot be written into a
 * Bundle or Parcel.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    private static boolean lngIn(double w, double e, double lng) {
        return w <= e ? w <= lng && lng <= e : w <= lng || lng <= e;
    }

    public boolean contains(LatLng p) {
        return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude
                && lngIn(southwest.longitude, northeast.longitude, p.longitude);
    }

    public LatLngBounds including(LatLng p) {
        return new Builder().include(southwest).include(northeast).include(p).build();
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, w <= e ? (w + e) / 2 : (w + e + 360) / 2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest) && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY, west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            double lng = p.longitude;
            if (Double.isNaN(west)) {
                west = east = lng;
            } else if (!lngIn(west, east, lng)) {
                // grow towards the side that gives the smaller box, as the real builder does
                if ((west - lng + 360) % 360 < (lng - east + 360) % 360) west = lng; else east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
