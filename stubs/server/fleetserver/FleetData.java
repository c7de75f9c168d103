/*
 * The fleet data set of the server stand-in, read from fleet.json: users, vehicles with their
 * timestamped samples (position, speed, ignition, fuel level), fences, places and known addresses.
 * Every reply of FleetServer is computed from these, plus the private distances saved at run time.
 */
package fleetserver;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FleetData {

    public static class User {
        public String username;
        public String password;
        public int companyId;
        public String companyName;
        public String phone;
        public String system;
        public String privacyPolicy;
        public boolean fuelData;
        public boolean distanceAdmin;
        /** Ids of the vehicles this user sees. */
        public List<Integer> vehicles = new ArrayList<>();
    }

    /** One stored sample: unix seconds, position, speed in km/h, ignition, fuel in litres. */
    public static class Sample {
        public long t;
        public double lat;
        public double lon;
        public double speed;
        public boolean ignition;
        public double fuel;
    }

    public static class Vehicle {
        public int id;
        public String regNo;
        public String deviceId;
        public String name;
        public String model;
        public String driverName;
        public String driverSurname;
        public boolean removed;
        public boolean hydraulics;
        /** Samples in time order. */
        public List<Sample> samples = new ArrayList<>();
    }

    public static class Fence {
        public int id;
        public String name;
        public String description;
        public int groupId;
        /** The polygon's corners as [lat, lon]. */
        public List<double[]> shape = new ArrayList<>();
    }

    public static class Place {
        public int id;
        public String name;
        public double lat;
        public double lon;
        public int groupId;
        public String description;
    }

    public static class Address {
        public String name;
        public double lat;
        public double lon;
    }

    public List<User> users = new ArrayList<>();
    public List<Vehicle> vehicles = new ArrayList<>();
    public List<Fence> fences = new ArrayList<>();
    public List<Place> places = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();

    /** Private distance in km saved per "deviceId@startSeconds" of a drive. */
    public final transient Map<String, Double> privateKm = new ConcurrentHashMap<>();

    public static FleetData load(String file) throws IOException {
        try (Reader in = new FileReader(file)) {
            return new Gson().fromJson(in, FleetData.class);
        }
    }

    public User user(String username) {
        for (User u : users) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    public Vehicle vehicle(int id) {
        for (Vehicle v : vehicles) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    public Vehicle vehicleByRegNo(String regNo) {
        for (Vehicle v : vehicles) {
            if (v.regNo.equals(regNo)) {
                return v;
            }
        }
        return null;
    }

    /** The vehicles a user sees. */
    public List<Vehicle> vehiclesOf(User user) {
        List<Vehicle> out = new ArrayList<>();
        for (int id : user.vehicles) {
            Vehicle v = vehicle(id);
            if (v != null) {
                out.add(v);
            }
        }
        return out;
    }

    /** The samples of a vehicle with from <= t < to (unix seconds). */
    public static List<Sample> between(Vehicle v, long from, long to) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : v.samples) {
            if (s.t >= from && s.t < to) {
                out.add(s);
            }
        }
        return out;
    }

    /** The last sample at or before t, or null. */
    public static Sample at(Vehicle v, long t) {
        Sample last = null;
        for (Sample s : v.samples) {
            if (s.t <= t) {
                last = s;
            }
        }
        return last;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The known address nearest to a point, or null when there are none. */
    public Address nearestAddress(double lat, double lon) {
        Address best = null;
        for (Address a : addresses) {
            if (best == null || km(lat, lon, a.lat, a.lon) < km(lat, lon, best.lat, best.lon)) {
                best = a;
            }
        }
        return best;
    }

    /** Whether a point lies inside a fence's polygon (ray casting). */
    public static boolean inside(Fence f, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = f.shape.size() - 1; i < f.shape.size(); j = i++) {
            double[] a = f.shape.get(i), b = f.shape.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                in = !in;
            }
        }
        return in;
    }

    /** A fence's area in square metres (shoelace formula on an equirectangular projection). */
    public static double area(Fence f) {
        if (f.shape.isEmpty()) {
            return 0;
        }
        double lat0 = Math.toRadians(f.shape.get(0)[0]), r = 6371000.0, sum = 0;
        for (int i = 0, j = f.shape.size() - 1; i < f.shape.size(); j = i++) {
            double[] a = f.shape.get(j), b = f.shape.get(i);
            double ax = Math.toRadians(a[1]) * Math.cos(lat0) * r, ay = Math.toRadians(a[0]) * r;
            double bx = Math.toRadians(b[1]) * Math.cos(lat0) * r, by = Math.toRadians(b[0]) * r;
            sum += ax * by - bx * ay;
        }
        return Math.abs(sum) / 2;
    }

    /** One of the user's vehicles named by reg number, name, device id or id; null if none. */
    public Vehicle vehicleOf(User user, String key) {
        for (Vehicle v : vehiclesOf(user)) {
            if (key != null && (key.equals(v.regNo) || key.equals(v.name) || key.equals(v.deviceId)
                    || key.equals(String.valueOf(v.id)))) {
                return v;
            }
        }
        return null;
    }
}
