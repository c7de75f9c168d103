/*
 * Gson target for the reverse-geocode reply. It maps place_id and display_name, and
 * GeocodeRepository reads only displayName.
 */
package com.talrovan.Intelsys.geocode;

import com.google.gson.annotations.SerializedName;

/* package-private */ class ReverseGeocodeResponse {

    @SerializedName("place_id")
    /* package-private */ String placeId;

    @SerializedName("display_name")
    /* package-private */ String displayName;

}
