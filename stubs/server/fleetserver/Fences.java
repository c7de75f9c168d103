/*
 * Part of the fleet server stand-in: the fence list (XML, with area and the user's vehicles inside
 * each polygon at the server's clock) and one fence's shape (JSON).
 */
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static fleetserver.FleetServer.xml;

class Fences {
    static void register(FleetServer s) {
        s.route("easyMap", null, "loadFenceList", r -> {
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fences>\n");
            for (FleetData.Fence f : r.server.data.fences) {
                List<String> names = new ArrayList<>();
                for (FleetData.Vehicle v : r.server.data.vehiclesOf(r.user)) {
                    FleetData.Sample x = FleetData.at(v, r.server.now());
                    if (x != null && FleetData.inside(f, x.lat, x.lon)) {
                        names.add(v.name);
                    }
                }
                out.append("<fence id=\"").append(f.id).append("\" name=\"").append(xml(f.name))
                        .append("\" description=\"").append(xml(f.description))
                        .append("\" sortname=\"").append(xml(f.name.toLowerCase()))
                        .append("\" area=\"").append(Math.round(FleetData.area(f)))
                        .append("\" cars_inside=\"").append(names.size()).append('"');
                if (!names.isEmpty()) {
                    out.append(" car_names=\"").append(xml(String.join(", ", names))).append('"');
                }
                out.append("/>\n");
            }
            return FleetServer.Response.xml(out.append("</fences>").toString());
        });
        s.route("easyMap", "google", "loadFence", r -> {
            for (FleetData.Fence f : r.server.data.fences) {
                if (String.valueOf(f.id).equals(r.get("id"))) {
                    JsonArray shape = new JsonArray();
                    for (double[] p : f.shape) {
                        JsonObject o = new JsonObject();
                        o.addProperty("lat", p[0]);
                        o.addProperty("lon", p[1]);
                        shape.add(o);
                    }
                    JsonArray coords = new JsonArray();
                    coords.add(shape);
                    JsonObject o = new JsonObject();
                    o.addProperty("id", f.id);
                    o.addProperty("name", f.name);
                    o.addProperty("group_id", f.groupId);
                    o.add("coords", coords);
                    return FleetServer.Response.json(o.toString());
                }
            }
            return FleetServer.Response.status(404);
        });
    }
}
