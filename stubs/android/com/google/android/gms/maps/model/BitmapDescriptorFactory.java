// Stand-in for Google Maps' BitmapDescriptorFactory: builds BitmapDescriptors from bitmaps, resources or a default-marker hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works without any setup in this stub, unlike Google Maps, whose factory throws until the Maps
 * library is initialized.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image");
        return new BitmapDescriptor(image, 0, -1f);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, -1f);
    }

    public static BitmapDescriptor defaultMarker() {
        return defaultMarker(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(null, 0, hue);
    }
}
