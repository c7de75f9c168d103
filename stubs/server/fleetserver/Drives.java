/*
 * Part of the server stand-in (see FleetServer): derives drives, stops and fuel events from the
 * stored samples, and serves the distance admin (reqid page, drives as JSON, saving private km).
 */
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fleetserver.FleetData.Sample;
import fleetserver.FleetData.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Drives {
    /** Tank changes smaller than this while standing are sensor noise, not fuel events. */
    static final double MIN_FUEL_EVENT = 5;
    /** A known address farther away than this is not named. */
    static final double ADDRESS_RADIUS = 300;

    /** A run of samples, by index: a drive (first moving sample to the first standing one after it) or a stop. */
    static final class Span {
        final List<Sample> s;
        final int a, b;

        Span(List<Sample> s, int a, int b) { this.s = s; this.a = a; this.b = b; }

        Sample first() { return s.get(a); }
        Sample last() { return s.get(b); }
        long seconds() { return last().t - first().t; }
        double change() { return last().fuel - first().fuel; }

        double metres() {
            double m = 0;
            for (int i = a; i < b; i++) m += haversine(s.get(i), s.get(i + 1));
            return m;
        }

        boolean ignitionOff() {
            for (int i = a; i < b; i++) if (s.get(i).ignition) return false;
            return true;
        }

        /** For a stop: "fill" for a rise, "pour_off" for a fall with the ignition off, else null. */
        String fuelEvent() {
            double c = change();
            return c >= MIN_FUEL_EVENT ? "fill" : c <= -MIN_FUEL_EVENT && ignitionOff() ? "pour_off" : null;
        }
    }

    static boolean moving(Sample prev, Sample s) {
        return s.speed > 0 || s.ignition && prev != null && (prev.lat != s.lat || prev.lon != s.lon);
    }

    /** Drives (true) or stops (false) of the samples in time order; stops run from a drive's end sample to the next drive's start sample. */
    static List<Span> spans(List<Sample> s, boolean drives) {
        List<Span> driveList = new ArrayList<>(), stops = new ArrayList<>();
        int n = s.size(), i = 0, stopStart = 0;
        while (i < n) {
            if (!moving(i > 0 ? s.get(i - 1) : null, s.get(i))) { i++; continue; }
            int a = i;
            while (i < n && moving(i > 0 ? s.get(i - 1) : null, s.get(i))) i++;
            int b = Math.min(i, n - 1);
            if (a > stopStart) stops.add(new Span(s, stopStart, a));
            driveList.add(new Span(s, a, b));
            stopStart = b;
        }
        if (n > 0 && (stopStart < n - 1 || driveList.isEmpty())) stops.add(new Span(s, stopStart, n - 1));
        return drives ? driveList : stops;
    }

    /** Stops with a fuel event, in time order. */
    static List<Span> fuelEvents(List<Sample> s) {
        List<Span> out = new ArrayList<>();
        for (Span stop : spans(s, false)) if (stop.fuelEvent() != null) out.add(stop);
        return out;
    }

    static double haversine(Sample p, Sample q) {
        return FleetData.km(p.lat, p.lon, q.lat, q.lon) * 1000;
    }

    /** The nearest known address within ADDRESS_RADIUS of the sample, or null. */
    static FleetData.Address address(FleetData data, Sample at) {
        FleetData.Address a = data.nearestAddress(at.lat, at.lon);
        return a != null && FleetData.km(a.lat, a.lon, at.lat, at.lon) * 1000 <= ADDRESS_RADIUS ? a : null;
    }

    /** The coordinates as text, as the app recognises them for reverse geocoding. */
    static String coords(Sample s) {
        return String.format(Locale.US, "lat: %.5f, lon: %.5f", s.lat, s.lon);
    }

    static String addressText(FleetData data, Sample s) {
        FleetData.Address a = address(data, s);
        return a != null ? a.name : coords(s);
    }

    static String km(double metres) {
        return String.format(Locale.US, "%.2f", metres / 1000);
    }

    static void register(FleetServer server) {
        Set<String> reqids = ConcurrentHashMap.newKeySet();
        server.route("easyLogistics", "route_task_jobs", null, r -> {
            if (!"1".equals(r.get("json"))) {
                // The form page; its reqid must accompany the JSON request.
                String id = UUID.randomUUID().toString();
                reqids.add(id);
                StringBuilder cars = new StringBuilder();
                for (Vehicle v : r.server.data.vehiclesOf(r.user)) {
                    cars.append("<option value=\"").append(v.id).append("\">").append(v.regNo).append("</option>");
                }
                return FleetServer.Response.html("<html><body><form method=\"post\" action=\"index.php\">"
                        + "<input type=\"hidden\" name=\"reqid\" value=\"" + id + "\">"
                        + "<select name=\"selected_car_list\">" + cars + "</select></form></body></html>");
            }
            if (r.get("reqid") == null || !reqids.remove(r.get("reqid"))) return FleetServer.Response.status(400);
            Vehicle v = r.server.data.vehicleOf(r.user, r.get("selected_car_list"));
            if (v == null) return FleetServer.Response.status(404);
            SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
            long from = day.parse(r.get("date_formatted")).getTime() / 1000;
            long to = day.parse(r.get("date2_formatted")).getTime() / 1000 + 86400;
            JsonArray rows = new JsonArray();
            double total = 0;
            for (Span d : spans(v.samples, true)) {
                if (d.first().t < from || d.first().t >= to) continue;
                JsonObject row = new JsonObject();
                row.addProperty("car_id", v.id);
                row.addProperty("reg_no", v.regNo);
                row.addProperty("time_begin", String.valueOf(d.first().t));
                row.addProperty("time_end", String.valueOf(d.last().t));
                row.addProperty("drive_time", d.seconds());
                JsonObject addr = new JsonObject();
                addr.addProperty("begin", addressText(r.server.data, d.first()));
                addr.addProperty("end", addressText(r.server.data, d.last()));
                row.add("addrinfo", addr);
                row.addProperty("distance", km(d.metres()));
                JsonObject priv = new JsonObject();
                priv.addProperty("distance_input_id", v.deviceId);
                Double saved = r.server.data.privateKm.get(v.deviceId + "@" + d.first().t);
                if (saved != null) priv.addProperty("meters", Math.round(saved * 1000));
                else priv.addProperty("meters", "");
                row.add("route_private_distance", priv);
                rows.add(row);
                total += d.metres();
            }
            JsonObject reply = new JsonObject();
            reply.add("rows", rows);
            reply.addProperty("total_distance", km(total));
            return FleetServer.Response.json(reply.toString());
        });

        server.route("easyLogistics", "route_task_jobs", "task_job_save", r -> {
            Vehicle v = r.server.data.vehicleOf(r.user, r.get("vcar_ids[]"));
            String key = "route_private_distance[" + (v == null ? "" : v.deviceId) + "]";
            if (v == null || r.get(key) == null) return FleetServer.Response.status(404);
            double km;
            try {
                km = Double.parseDouble(r.get(key).replace(',', '.'));
            } catch (NumberFormatException e) {
                return FleetServer.Response.status(400);
            }
            for (Span d : spans(v.samples, true)) {
                if (String.valueOf(d.first().t).equals(r.get("time_begin"))) {
                    if (km < 0 || km > Double.parseDouble(km(d.metres()))) return FleetServer.Response.status(400);
                    r.server.data.privateKm.put(v.deviceId + "@" + d.first().t, km);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("success", true);
                    reply.addProperty("car_id", v.id);
                    reply.addProperty("device_id", v.deviceId);
                    reply.addProperty("time_begin", d.first().t);
                    reply.addProperty("time_end", d.last().t);
                    reply.addProperty("private_meters", Math.round(km * 1000));
                    return FleetServer.Response.json(reply.toString());
                }
            }
            return FleetServer.Response.status(404);
        });
    }
}
