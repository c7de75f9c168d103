// Stand-in for Google Maps' CameraUpdate: a camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The new position, from the current one and the map size in pixels. */
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    private final String description;
    final Move move;

    CameraUpdate(String description, Move move) {
        this.description = description;
        this.move = move;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
