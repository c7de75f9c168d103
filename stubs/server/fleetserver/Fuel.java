/*
 * Part of the server stand-in (see FleetServer): the fuel chart data (JSON), the fuel report
 * (JSON), and the fuel table's column config and rows (HTML), all computed from a vehicle's samples
 * in the requested period through the drives and fuel events that Drives derives.
 */
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fleetserver.Drives.Span;
import fleetserver.FleetData.Sample;
import fleetserver.FleetData.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Fuel {
    /** The fuel table's optional columns in the app's order, with whether the config enables them. */
    static final String[][] COLUMNS = {{"drive_time", "Drive time", "1"}, {"liters_spent", "Used", "1"},
            {"liters_beg", "Tank before", "1"}, {"liters_added", "Change", "1"}, {"liters_end", "Tank after", "1"},
            {"fuelings_by_receipts", "By receipt", "0"}, {"distance", "Distance", "1"},
            {"consumption", "Consumption", "1"}, {"type", "Event", "1"}, {"addrinfo", "Location", "1"}};
    static final String SUFFIX = "_170292-180";

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String num(double v) { return String.format(Locale.US, "%.2f", v); }

    static List<Sample> period(FleetServer.Request r, String car) {
        Vehicle v = r.server.data.vehicleByRegNo(car);
        if (v == null || !r.server.data.vehiclesOf(r.user).contains(v)) return null;
        long from = Long.parseLong(r.get("time_start")), to = Long.parseLong(r.get("time_end"));
        List<Sample> s = FleetData.between(v, from, to);
        Sample last = FleetData.at(v, from);
        if (s.isEmpty() && last != null) {
            // No samples in the period: the vehicle stood where it was last seen, at both ends.
            for (long t : new long[]{from, to}) {
                Sample x = new Sample();
                x.t = t; x.lat = last.lat; x.lon = last.lon; x.ignition = last.ignition; x.fuel = last.fuel;
                s.add(x);
            }
        }
        return s;
    }

    static JsonObject axis(String mode, long min, long max, String position, String label) {
        JsonObject a = new JsonObject();
        a.addProperty("mode", mode);
        a.addProperty("min", min);
        a.addProperty("max", max);
        a.addProperty("position", position);
        a.addProperty("axisLabel", label);
        return a;
    }

    static JsonObject series(String name, String cls, String color, int yaxis, double width, String tooltip) {
        JsonObject g = new JsonObject();
        g.addProperty("name", name);
        g.addProperty("class_name", cls + SUFFIX);
        g.addProperty("color", color);
        g.addProperty("xaxis", 1);
        g.addProperty("yaxis", yaxis);
        g.addProperty("width", width);
        g.addProperty("tooltip", tooltip != null);
        if (tooltip != null) g.addProperty("tooltip_label", tooltip);
        g.add("data", new JsonArray());
        return g;
    }

    static void point(JsonObject series, long t, double v) {
        JsonArray p = new JsonArray();
        p.add(t);
        p.add(r2(v));
        series.getAsJsonArray("data").add(p);
    }

    /** The address fields of a position: the nearest known address split up, or empty fields. */
    static JsonObject addrinfo(FleetData data, Sample s) {
        FleetData.Address a = Drives.address(data, s);
        String[] parts = a == null ? new String[]{""} : a.name.split(",\\s*", 2);
        String[] street = parts[0].matches(".+\\s\\d+\\S*") ? parts[0].split("\\s+(?=\\d+\\S*$)") : new String[]{parts[0], ""};
        JsonObject o = new JsonObject();
        o.addProperty("address", a == null ? Drives.coords(s) : a.name);
        o.addProperty("addressstreet", street[0]);
        o.addProperty("addressno", street[1]);
        o.addProperty("closestcity", parts.length > 1 ? parts[1].replaceFirst("^\\d{4}\\s*(?:[A-Z]{2}\\s+)?", "") : "");
        o.addProperty("lat", s.lat);
        o.addProperty("lon", s.lon);
        return o;
    }

    /** A fuel report element spanning samples a..b. */
    static JsonObject chunk(FleetData data, Sample a, Sample b) {
        JsonObject c = new JsonObject();
        c.addProperty("start_time", a.t);
        c.addProperty("end_time", b.t);
        c.addProperty("liters_beg", r2(a.fuel));
        c.addProperty("liters_end", r2(b.fuel));
        c.addProperty("liters_added", r2(b.fuel - a.fuel));
        c.add("addrinfo", addrinfo(data, a));
        return c;
    }

    /** Adds the driving since `since` (seconds, litres spent, metres, L/100km) to an element ending that gap. */
    static double[] gap(JsonObject c, List<Span> drives, long since, double fuelBefore, Sample next) {
        long secs = 0;
        double m = 0;
        for (Span d : drives) {
            if (d.first().t >= since && d.last().t <= next.t) { secs += d.seconds(); m += d.metres(); }
        }
        double spent = fuelBefore - next.fuel;
        c.addProperty("drive_time", secs);
        c.addProperty("distance", Math.round(m));
        c.addProperty("liters_spent", r2(spent));
        c.addProperty("consumption", m > 0 ? r2(spent / m * 100000) : 0);
        return new double[]{secs, spent, Math.round(m)};
    }

    static void register(FleetServer server) {
        // Fuel chart: fuel (left axis) and speed (right axis) lines, ignition bands, fuel event marks.
        server.route("easyMap", "graphdata", null, r -> {
            List<Sample> s = period(r, r.get("car"));
            if (s == null) return FleetServer.Response.status(404);
            long from = Long.parseLong(r.get("time_start")), to = Long.parseLong(r.get("time_end"));
            JsonObject fuel = series("Fuel level", "fuel", "#1E88E5", 2, 2, "L");
            JsonObject speed = series("Speed", "speed", "#FB8C00", 1, 1, "km/h");
            JsonObject ignition = series("Ignition", "ignition", "#7CB342", 2, 0, null);
            ignition.addProperty("fill", "rgba(213, 255, 94, 0.3)");
            double maxFuel = 0, maxSpeed = 0;
            for (int i = 0; i < s.size(); i++) {
                Sample x = s.get(i);
                point(fuel, x.t, x.fuel);
                point(speed, x.t, x.speed);
                if (i == 0 || x.ignition != s.get(i - 1).ignition) point(ignition, x.t, x.ignition ? 1 : 0);
                maxFuel = Math.max(maxFuel, x.fuel);
                maxSpeed = Math.max(maxSpeed, x.speed);
            }
            JsonArray markings = new JsonArray();
            for (Span e : Drives.fuelEvents(s)) {
                boolean fill = "fill".equals(e.fuelEvent());
                JsonObject m = series(fill ? "Fuelling" : "Drain", fill ? "fuel_fill" : "fuel_drain",
                        fill ? "#43A047" : "#E53935", 2, 2, null);
                point(m, e.first().t, e.first().fuel);
                point(m, e.last().t, e.last().fuel);
                markings.add(m);
            }
            long step = Math.max(1, (to - from) / 8 / 3600) * 3600;
            JsonObject x = axis("time", from, to, "bottom", "Time");
            x.addProperty("time_step", step);
            JsonObject g = new JsonObject();
            g.add("xaxes", new JsonArray());
            g.getAsJsonArray("xaxes").add(x);
            g.add("yaxes", new JsonArray());
            g.getAsJsonArray("yaxes").add(axis("linear", 0, Math.max(10, (long) Math.ceil(maxSpeed * 1.1 / 10) * 10), "right", "Speed (km/h)"));
            g.getAsJsonArray("yaxes").add(axis("linear", 0, Math.max(50, (long) Math.ceil(maxFuel * 1.1 / 50) * 50), "left", "Fuel (L)"));
            JsonArray graphs = new JsonArray(), areas = new JsonArray();
            graphs.add(fuel);
            graphs.add(speed);
            areas.add(ignition);
            g.add("graphs", graphs);
            g.add("markings", markings);
            g.add("areas", areas);
            return FleetServer.Response.json(g.toString());
        });

        // Fuel report: start bound, fuel events (each with the driving before it), end bound, totals.
        server.route("easyLogistics", "fuel_report", "getCarDayData_cleanData", r -> {
            List<Sample> s = period(r, r.get("reg_no"));
            if (s == null) return FleetServer.Response.status(404);
            JsonArray out = new JsonArray();
            double secs = 0, spent = 0, metres = 0, gain = 0, drain = 0;
            if (!s.isEmpty()) {
                FleetData data = r.server.data;
                List<Span> drives = Drives.spans(s, true);
                Sample first = s.get(0), last = s.get(s.size() - 1);
                JsonObject start = chunk(data, first, first);
                start.addProperty("data_type", "interval_bounds");
                start.addProperty("drive_time", 0);
                out.add(start);
                long since = first.t;
                double before = first.fuel;
                for (Span e : Drives.fuelEvents(s)) {
                    JsonObject c = chunk(data, e.first(), e.last());
                    c.addProperty("type", e.fuelEvent());
                    double[] g = gap(c, drives, since, before, e.first());
                    secs += g[0]; spent += g[1]; metres += g[2];
                    if (e.change() > 0) gain += e.change(); else drain -= e.change();
                    since = e.last().t;
                    before = e.last().fuel;
                    out.add(c);
                }
                JsonObject end = chunk(data, last, last);
                end.addProperty("data_type", "interval_bounds");
                double[] g = gap(end, drives, since, before, last);
                secs += g[0]; spent += g[1]; metres += g[2];
                out.add(end);
            }
            JsonObject total = new JsonObject();
            total.addProperty("total_row", true);
            total.addProperty("drive_time", (long) secs);
            total.addProperty("liters_spent", r2(spent));
            total.addProperty("fuel_gain", r2(gain));
            total.addProperty("fuel_drain", r2(drain));
            total.addProperty("distance", (long) metres);
            total.addProperty("consumption", metres > 0 ? r2(spent / metres * 100000) : 0);
            out.add(total);
            return FleetServer.Response.json(out.toString());
        });

        // Fuel table config: the column chooser, checked inputs are shown columns.
        server.route("easyLogistics", "fuel_report", null, r -> {
            StringBuilder h = new StringBuilder("<html><body><div id=\"table_columns_change_window\" class=\"dialog\"><form>"
                    + "<label><input type=\"checkbox\" id=\"multi_tanks\" name=\"multi_tanks\" value=\"1\">Tanks separately</label>");
            for (String[] c : COLUMNS) {
                h.append("<label><input type=\"checkbox\" id=\"").append(c[0]).append("\" name=\"columns[]\" value=\"")
                        .append(c[0]).append('"').append(c[2].equals("1") ? " checked=\"checked\"" : "").append('>')
                        .append(c[1]).append("</label>");
            }
            return FleetServer.Response.html(h.append("</form></div></body></html>").toString());
        });

        // Fuel table rows: start, drives and fuel events by start time, end; one td per shown column.
        server.route("easyLogistics", "fuel_report", "getCarDayData", r -> {
            List<Sample> s = period(r, r.get("reg_no"));
            if (s == null) return FleetServer.Response.status(404);
            List<Object[]> rows = new ArrayList<>();
            if (!s.isEmpty()) {
                rows.add(new Object[]{"Start of period", new Span(s, 0, 0)});
                List<Span> events = new ArrayList<>(Drives.spans(s, true));
                for (Span e : Drives.fuelEvents(s)) {
                    int i = 0;
                    while (i < events.size() && events.get(i).first().t <= e.first().t) i++;
                    events.add(i, e);
                }
                for (Span e : events) rows.add(new Object[]{e.fuelEvent() == null ? "Drive" : e.fuelEvent().equals("fill") ? "Fuelling" : "Drain", e});
                rows.add(new Object[]{"End of period", new Span(s, s.size() - 1, s.size() - 1)});
            }
            SimpleDateFormat time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            StringBuilder h = new StringBuilder();
            for (int n = 0; n < rows.size(); n++) {
                String type = (String) rows.get(n)[0];
                Span e = (Span) rows.get(n)[1];
                boolean drive = type.equals("Drive"), event = type.equals("Fuelling") || type.equals("Drain");
                double km = drive ? e.metres() / 1000 : 0, used = e.first().fuel - e.last().fuel;
                String[] cells = {drive ? String.format("%d:%02d", e.seconds() / 3600, e.seconds() / 60 % 60) : "",
                        drive ? num(used) : "", num(e.first().fuel), event ? num(e.change()) : "", num(e.last().fuel), "",
                        drive ? num(km) : "", drive && km > 0 ? num(used / km * 100) : "", type,
                        String.format(Locale.US, "<a class=\"open_map_in_dialog\" href=\"#\" onclick=\"open_map_in_dialog(%.6f, %.6f); return false;\">%s</a>",
                                e.first().lat, e.first().lon, Drives.addressText(r.server.data, e.first()))};
                h.append("<tr class=\"data").append(type.equals("Drain") ? " drain" : "").append("\"><td class=\"table_data\">")
                        .append(n + 1).append("</td><td class=\"table_data\">").append(time.format(new Date(e.first().t * 1000)))
                        .append("</td>");
                for (int c = 0; c < COLUMNS.length; c++) {
                    if (COLUMNS[c][2].equals("1")) h.append("<td class=\"table_data\">").append(cells[c]).append("</td>");
                }
                h.append("</tr>");
            }
            return FleetServer.Response.html(h.toString());
        });
    }
}
