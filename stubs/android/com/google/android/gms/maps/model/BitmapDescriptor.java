// Stand-in for Google Maps' BitmapDescriptor: keeps the marker image (bitmap, resource id or default-marker hue) so it can be drawn and compared.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Hue of a default marker, or -1 for image markers. */
    public float getHue() {
        return hue;
    }
}
