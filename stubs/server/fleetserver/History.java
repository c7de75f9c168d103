/*
 * Part of the fleet server stand-in: a vehicle's track (one num per stored sample) and its stop
 * points (standstills of 3 minutes or more) for a period, both as XML.
 */
package fleetserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static fleetserver.FleetServer.xml;

/**
 * Serves a vehicle's track and stop points for a period given as "yyyy,M,d,H,m,s" dates, or 404
 * when the user has no such vehicle. gethistory lists every sample. getStopPoints lists each run
 * of samples with speed under 1 that lasts at least 180 seconds, measured up to the next sample.
 * Each stop shows the distance driven since the previous stop, the nearest address, and an
 * enclosing fence or a place within 300 m.
 */
class History {
    static void register(FleetServer s) {
        s.route("easyMap", null, "gethistory", r -> {
            List<FleetData.Sample> list = samples(r);
            if (list == null) {
                return FleetServer.Response.status(404);
            }
            StringBuilder out = new StringBuilder("<nums>");
            for (FleetData.Sample x : list) {
                out.append(String.format(Locale.US, "<num lat=\"%.6f\" lon=\"%.6f\" time=\"%d\" speed=\"%d\" ignition=\"%d\" fuel=\"%.1f\"/>",
                        x.lat, x.lon, x.t, Math.round(x.speed), x.ignition ? 1 : 0, x.fuel));
            }
            return FleetServer.Response.xml(out.append("</nums>").toString());
        });
        s.route("easyMap", null, "getStopPoints", r -> {
            List<FleetData.Sample> list = samples(r);
            if (list == null) {
                return FleetServer.Response.status(404);
            }
            SimpleDateFormat text = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            StringBuilder out = new StringBuilder("<nums>");
            int from = 0, nr = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).speed >= 1) {
                    continue;
                }
                int j = i;
                while (j + 1 < list.size() && list.get(j + 1).speed < 1) {
                    j++;
                }
                FleetData.Sample a = list.get(i);
                long end = list.get(Math.min(j + 1, list.size() - 1)).t;
                if (end - a.t >= 180) {
                    double km = 0;
                    for (int k = from; k < i; k++) {
                        km += FleetData.km(list.get(k).lat, list.get(k).lon, list.get(k + 1).lat, list.get(k + 1).lon);
                    }
                    FleetData.Address address = r.server.data.nearestAddress(a.lat, a.lon);
                    out.append(String.format(Locale.US, "\n<num lat=\"%.6f\" lon=\"%.6f\" st=\"%s\" et=\"%s\" pt=\"%s\" ai=\"%s\" oi=\"%s\""
                                    + " nr=\"%d\" dist=\"%.2f\" stu=\"%d\" etu=\"%d\"/>",
                            a.lat, a.lon, text.format(new Date(a.t * 1000)), text.format(new Date(end * 1000)),
                            duration(end - a.t), xml(address == null ? "" : address.name), xml(landmark(r.server.data, a)),
                            ++nr, km, a.t, end));
                    from = j;
                }
                i = j;
            }
            return FleetServer.Response.xml(nr == 0 ? "<nums></nums>" : out.append("\n</nums>").toString());
        });
    }

    /** The requested vehicle's samples in the period, or null when the user has no such vehicle. */
    private static List<FleetData.Sample> samples(FleetServer.Request r) throws Exception {
        FleetData.Vehicle v = r.server.data.vehicleOf(r.user, r.get("carname"));
        if (v == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy,M,d,H,m,s");
        return FleetData.between(v, f.parse(r.get("startdate")).getTime() / 1000, f.parse(r.get("enddate")).getTime() / 1000);
    }

    /** The fence around a point, else a place within 300 m, else "". */
    private static String landmark(FleetData d, FleetData.Sample x) {
        for (FleetData.Fence f : d.fences) {
            if (FleetData.inside(f, x.lat, x.lon)) {
                return f.name;
            }
        }
        for (FleetData.Place p : d.places) {
            if (FleetData.km(x.lat, x.lon, p.lat, p.lon) < 0.3) {
                return p.name;
            }
        }
        return "";
    }

    /** A duration as the app shows it: "1 h, 30 min" or "29 min". */
    private static String duration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60;
        return h > 0 ? h + " h, " + m + " min" : m + " min";
    }
}
