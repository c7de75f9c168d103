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
}
