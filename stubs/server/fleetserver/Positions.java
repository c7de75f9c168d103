/*
 * Part of the fleet server stand-in: the current state of the user's vehicles (positions XML and
 * car data JSON), taken from each vehicle's last sample at or before the server's clock.
 */
package fleetserver;

import com.google.gson.JsonObject;

import java.util.List;

import static fleetserver.FleetServer.xml;

/**
 * Reports each of the user's vehicles from its last sample at or before the server clock, skipping
 * vehicles with none. One route gives positions as XML, filtered to a single registration unless
 * allcars is "true". The other gives car data as JSON keyed by vehicle id. on_cheap_op and hydr
 * are fixed at 0, and hydraulics state is always 0.
 */
class Positions {
    static void register(FleetServer s) {
        s.route("easyMap", "google", "getposition", r -> {
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nums>\n");
            long now = r.server.now();
            for (FleetData.Vehicle v : r.server.data.vehiclesOf(r.user)) {
                if (!"true".equals(r.get("allcars")) && r.get("car") != null && !r.get("car").equals(v.regNo)) {
                    continue;
                }
                FleetData.Sample x = FleetData.at(v, now);
                if (x == null) {
                    continue;
                }
                long ignitionDate = ignitionDate(v, x);
                int ign = x.ignition ? 1 : 0;
                out.append(String.format(java.util.Locale.US, "<num car=\"%s\" lat=\"%.6f\" lon=\"%.6f\" udate=\"%d\" speed=\"%d\""
                                + " ignition=\"%d\" ignition_date=\"%d\" lasttime_anydata=\"%d\" device_removed=\"%d\""
                                + " on_cheap_op=\"0\" hydr=\"0\">",
                        xml(v.regNo), x.lat, x.lon, x.t, Math.round(x.speed), ign, ignitionDate, x.t, v.removed ? 1 : 0));
                out.append("<vcar_id>").append(v.id).append("</vcar_id>");
                out.append("<extended_car_info driverName=\"").append(xml(v.driverName))
                        .append("\" driverSurname=\"").append(xml(v.driverSurname))
                        .append("\" carModel=\"").append(xml(v.model))
                        .append("\" carUserName=\"").append(xml(v.name))
                        .append("\" carRegNo=\"").append(xml(v.regNo)).append("\"/>");
                out.append(String.format(java.util.Locale.US, "<fuel_in_tank liters=\"%.1f\" time=\"%d\"/>", x.fuel, x.t));
                out.append("<iotype type=\"ignition\" subtype=\"0\" time=\"").append(ignitionDate)
                        .append("\" state=\"").append(ign).append("\"/>");
                if (v.hydraulics) {
                    out.append("<iotype type=\"hydraulics\" subtype=\"1\" time=\"").append(x.t).append("\" state=\"0\"/>");
                }
                out.append("</num>\n");
            }
            return FleetServer.Response.xml(out.append("</nums>").toString());
        });
        s.route("easyMap", "google", "get_car_data", r -> {
            JsonObject all = new JsonObject();
            for (FleetData.Vehicle v : r.server.data.vehiclesOf(r.user)) {
                JsonObject o = new JsonObject();
                o.addProperty("reg_no", v.regNo);
                o.addProperty("on_cheap_op", false);
                o.addProperty("system_type", r.user.system);
                o.addProperty("base_object_id", v.id);
                o.addProperty("display_name_full", v.name + " (" + v.regNo + ")");
                o.addProperty("device_removed", v.removed);
                all.add(String.valueOf(v.id), o);
            }
            return FleetServer.Response.json(all.toString());
        });
    }

    /** When the ignition last changed to its state in sample x (the first sample if it never did). */
    static long ignitionDate(FleetData.Vehicle v, FleetData.Sample x) {
        List<FleetData.Sample> list = v.samples;
        long since = list.get(0).t;
        for (int i = 1; i < list.size() && list.get(i).t <= x.t; i++) {
            if (list.get(i).ignition != list.get(i - 1).ignition) {
                since = list.get(i).t;
            }
        }
        return since;
    }
}
