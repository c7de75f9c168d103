package com.talrovan.Intelsys.kmadmin;

import android.support.annotation.Nullable;
import android.text.Html;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drive represents a periode of time (probably a ride).
 */
/* package-private */ class Drive implements Serializable {
    /* package-private */ Date start;
    /* package-private */ Date end;

    /* package-private */ String addressStart;
    /* package-private */ String addressEnd;

    /* package-private */ Double totalDistance; // km

    /* package-private */ String fieldId; // used to set private km

    /* package-private */ @Nullable Double privateDistance; // km (may be null if not set yet)

    public Drive(JSONObject json) throws JSONException {
        // The server sends the times as strings of Unix seconds, so they are multiplied by 1000 to
        // get milliseconds. For example, "1500000000" becomes 1500000000000 ms.
        start = new Date(Long.parseLong(json.getString("time_begin")) * 1000);
        end = new Date(Long.parseLong(json.getString("time_end")) * 1000);

        JSONObject addrInfo = json.getJSONObject("addrinfo");
        // The addresses arrive as HTML, so they are stripped to plain text before display.
        addressStart = Html.fromHtml(addrInfo.getString("begin")).toString();
        addressEnd = Html.fromHtml(addrInfo.getString("end")).toString();

        // A decimal comma is accepted. For example, "12,5" parses as 12.5 km.
        totalDistance = Double.parseDouble(json.getString("distance").replace(',', '.')); // in km

        JSONObject routePrivateDistance = json.getJSONObject("route_private_distance");
        fieldId = routePrivateDistance.getString("distance_input_id");
        try {
            // The server gives meters. If the value is missing or not numeric, privateDistance is
            // left null to mean "not set yet".
            privateDistance = routePrivateDistance.getDouble("meters") / 1000;
        } catch (JSONException | NumberFormatException ex) {
            privateDistance = null;
        }
    }
}
