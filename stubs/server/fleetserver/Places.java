/*
 * Part of the fleet server stand-in: the company's places (map objects) as JSON, at most "limit".
 */
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Lists the server's places as JSON under "objects", stopping at the optional limit; picture_path
 * is always empty.
 */
class Places {
    static void register(FleetServer s) {
        s.route("easyMap", null, "getObjects", r -> {
            int limit = r.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.get("limit"));
            JsonArray list = new JsonArray();
            for (FleetData.Place p : r.server.data.places) {
                if (list.size() >= limit) {
                    break;
                }
                JsonObject o = new JsonObject();
                o.addProperty("obj_id", p.id);
                o.addProperty("lat", p.lat);
                o.addProperty("lon", p.lon);
                o.addProperty("name", p.name);
                o.addProperty("group_id", p.groupId);
                o.addProperty("picture_path", "");
                o.addProperty("description", p.description);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("objects", list);
            return FleetServer.Response.json(o.toString());
        });
    }
}
