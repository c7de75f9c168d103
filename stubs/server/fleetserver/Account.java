/*
 * Part of the fleet server stand-in: the account's client configuration and push-token
 * registration, computed from the signed-in user.
 */
package fleetserver;

import com.google.gson.JsonObject;

class Account {
    static void register(FleetServer s) {
        s.route("easyMap", "google", "get_client_config", r -> {
            FleetData.User u = r.user;
            JsonObject o = new JsonObject();
            o.addProperty("company_id", u.companyId);
            o.addProperty("company_name", u.companyName);
            o.addProperty("phone", u.phone);
            o.addProperty("system", u.system);
            o.addProperty("fuel_data", u.fuelData);
            o.addProperty("fuel_menu", u.fuelData);
            o.addProperty("editing_distance_allowed", u.distanceAdmin);
            o.addProperty("privacy_policy", u.privacyPolicy);
            return FleetServer.Response.json(o.toString());
        });
        s.route("easyDeliver", "messaging", "register_gcm", r -> {
            String token = r.get("reg_id");
            boolean ok = token != null && !token.isEmpty();
            if (ok) {
                r.server.pushTokens.put(r.user.username + "/" + r.get("uuid"), token);
            }
            return FleetServer.Response.json("{\"status\":" + ok + "}");
        });
    }
}
