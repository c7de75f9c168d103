/*
 * Stand-in for the fleet-tracking server that the app talks to (its /client_www/index.php endpoint
 * and the reverse.php geocoder). A small HTTPS server on this machine, built from JDK classes and
 * Gson, that computes every reply from the fleet data set in fleet.json and the request's
 * parameters. Features register their replies by tool/subtool/action in register().
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FleetServer {

    /** One request: its merged query and form parameters and the signed-in user, if any. */
    public static class Request {
        public final Map<String, String> params;
        public final FleetData.User user;
        public final FleetServer server;

        Request(Map<String, String> params, FleetData.User user, FleetServer server) {
            this.params = params;
            this.user = user;
            this.server = server;
        }

        public String get(String key) {
            return params.get(key);
        }
    }

    /** One reply. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final String body;
        public String setCookie;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response xml(String body) { return new Response(200, "text/xml; charset=utf-8", body); }
        public static Response json(String body) { return new Response(200, "application/json; charset=utf-8", body); }
        public static Response html(String body) { return new Response(200, "text/html; charset=utf-8", body); }
        public static Response status(int code) { return new Response(code, "text/plain", ""); }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public final FleetData data;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push tokens registered per "username/uuid". */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The server's clock in unix seconds; tests may replace it. */
    public java.util.function.LongSupplier clock = () -> System.currentTimeMillis() / 1000;
    /** When not 0, every request is answered with this status, as a failing server does. */
    public volatile int failWith;
    private HttpsServer httpsServer;

    public FleetServer(FleetData data) {
        this.data = data;
        register();
    }

    /** Routes a tool/subtool/action triple (null parts match a missing parameter). */
    public void route(String tool, String subtool, String action, Handler handler) {
        routes.put(tool + "/" + subtool + "/" + action, handler);
    }

    private void register() {
        // Each feature adds its routes here.
        Account.register(this);
        Positions.register(this);
        Places.register(this);
        Fences.register(this);
        History.register(this);
        Reverse.register(this);
        Fuel.register(this);
        Drives.register(this);
    }

    /** The current time of the server in unix seconds. */
    public long now() {
        return clock.getAsLong();
    }

    /** Text made safe for an XML attribute value in double quotes. */
    public static String xml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Drops every session, as the real server does when a session expires. */
    public void forgetSessions() {
        sessions.clear();
    }

    public FleetServer start(int port, String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/", this::exchange);
        httpsServer.start();
        return this;
    }

    public void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Response response;
        try {
            response = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", response.setCookie);
        }
        ex.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Response dispatch(HttpExchange ex) throws Exception {
        if (failWith != 0) {
            return Response.status(failWith);
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buffer);
        parseForm(buffer.toString(StandardCharsets.UTF_8), params);
        String path = ex.getRequestURI().getPath();

        if (path.endsWith("/reverse.php")) {
            Handler handler = routes.get("reverse/null/null");
            return handler == null ? Response.status(404) : handler.handle(new Request(params, null, this));
        }
        if (!path.endsWith("/client_www/index.php")) {
            return Response.status(404);
        }

        // Credentials in the request sign in for this request (and open a session when asked to).
        FleetData.User user = null;
        String session = sessionCookie(ex);
        if (session != null && sessions.containsKey(session)) {
            user = data.user(sessions.get(session));
        }
        String key = params.get("tool") + "/" + params.get("subtool") + "/" + params.get("action");
        String name = params.get("user");
        if (name != null) {
            FleetData.User claimed = data.user(name);
            user = claimed != null && claimed.password.equals(params.get("pass")) ? claimed : null;
            if (user == null) {
                // The form login of the other client reads a 200 with a non-empty body as refused.
                return key.equals("Public/public_client/authorize_user")
                        ? Response.html("wrong username or password") : Response.status(403);
            }
        }
        if (user == null) {
            return Response.status(403);
        }
        boolean login = params.get("tool") == null && params.get("action") == null;
        if (login || key.equals("Public/public_client/authorize_user")) {
            // A plain login: the reply body is empty and the session cookie is set.
            String id = UUID.randomUUID().toString();
            sessions.put(id, user.username);
            Response ok = Response.html("");
            ok.setCookie = "PHPSESSID=" + id + "; Path=/";
            return ok;
        }
        Handler handler = routes.get(key);
        if (handler == null) {
            // Some calls name a subtool, others of the same action do not.
            handler = routes.get(params.get("tool") + "/null/" + params.get("action"));
        }
        return handler == null ? Response.status(404) : handler.handle(new Request(params, user, this));
    }

    private static String sessionCookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Starts the server: FleetServer PORT KEYSTORE PASSWORD DATA_FILE; runs until killed. */
    public static void main(String[] args) throws Exception {
        new FleetServer(FleetData.load(args[3])).start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("fleet server on https://localhost:" + args[0]);
    }
}
