/*
 * Part of the fleet server stand-in: reverse geocoding (reverse.php) to the nearest known address.
 */
package fleetserver;

import com.google.gson.JsonObject;

/**
 * Returns the nearest known address as JSON, with place_id being its list index plus one.
 */
class Reverse {
    static void register(FleetServer s) {
        s.route("reverse", null, null, r -> {
            if (r.get("lat") == null || r.get("lon") == null) {
                return FleetServer.Response.status(400);
            }
            FleetData.Address a = r.server.data.nearestAddress(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lon")));
            if (a == null) {
                return FleetServer.Response.json("{\"error\":\"Unable to geocode\"}");
            }
            JsonObject o = new JsonObject();
            o.addProperty("place_id", r.server.data.addresses.indexOf(a) + 1);
            o.addProperty("display_name", a.name);
            o.addProperty("lat", String.valueOf(a.lat));
            o.addProperty("lon", String.valueOf(a.lon));
            return FleetServer.Response.json(o.toString());
        });
    }
}
