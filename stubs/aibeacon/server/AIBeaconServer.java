// Stand-in for the AIBeacon server (node.api.example:47607 and push.api.example): a loopback HTTPS server with per-app and per-device state, seeded by seed.json.
package aibeacon.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every path the SDK's AIAPIRequest posts to. Legacy requests carry the form field "req"
 * (JSON with appId, apiKey, sdkVer and mode or data); newer ones carry the X-AIB headers and a
 * gzipped JSON body. An unknown app id or a wrong key is refused in each path's own failure form.
 * Its key pair is the JVM's trust store (javax.net.ssl.trustStore); it is seeded by
 * stubs/aibeacon/server/seed.json (or aibeacon.server.seed) and writes all it holds to the file
 * aibeacon.server.state names after each request. It runs in a JVM of its own: a test host's
 * security providers (Robolectric's) break the JDK's TLS server.
 */
public final class AIBeaconServer {
    /** Per app id: apiKey, serviceUuid, units, pushes, locationAvailability, devices (by device UUID). */
    private final JSONObject apps = new JSONObject();
    private final String statePath = System.getProperty("aibeacon.server.state");

    public static void main(final String[] args) throws Exception {
        AIBeaconServer server = new AIBeaconServer();
        server.seed(System.getProperty("aibeacon.server.seed", "stubs/aibeacon/server/seed.json"));
        server.listen(47607);
        server.listen(443);
        System.out.println("AIBeacon server stand-in listening on node.api.example:47607 and push.api.example:443");
    }

    /**
     * Starts the server once for this JVM, in a child JVM on the same class path and trust store,
     * and returns when it listens. The child ends with this JVM.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("aibeacon.server.state") != null) {
            return;
        }
        Path state = Files.createTempFile("aibeacon-server", ".json");
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String name : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "aibeacon.server.seed"}) {
            if (System.getProperty(name) != null) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.addAll(Arrays.asList("-Daibeacon.server.state=" + state, "-cp", System.getProperty("java.class.path"), AIBeaconServer.class.getName()));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            throw new IOException("the AIBeacon server stand-in did not start");
        }
        System.setProperty("aibeacon.server.state", state.toString());
    }

    /** What the server started by start() holds for a device, or null. */
    public static JSONObject device(final String appId, final String deviceUuid) throws IOException, JSONException {
        String state = new String(Files.readAllBytes(Paths.get(System.getProperty("aibeacon.server.state"))), StandardCharsets.UTF_8);
        JSONObject app = state.isEmpty() ? null : new JSONObject(state).optJSONObject(appId);
        return app == null ? null : app.getJSONObject("devices").optJSONObject(deviceUuid);
    }

    private void seed(final String path) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONArray apps = seed.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            app.put("devices", new JSONObject());
            this.apps.put(app.getString("appId"), app);
        }
    }

    private void listen(final int port) throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Binds to the loopback address only, where the real service is reached over the network.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange);
            if (this.statePath != null) {
                synchronized (this) {
                    // Written beside it and moved in, so a reader never sees a half-written file.
                    Path temp = Files.write(Paths.get(this.statePath + ".tmp"), this.apps.toString().getBytes(StandardCharsets.UTF_8));
                    Files.move(temp, Paths.get(this.statePath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(final HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            return answerHeaders(path, exchange, body.length == 0 ? null : new JSONObject(gunzip(body)));
        }
        String req = form(new String(body, StandardCharsets.US_ASCII)).get("req");
        JSONObject request = new JSONObject(req);
        JSONObject app = this.apps.optJSONObject(request.optString("appId"));
        boolean known = app != null && app.getString("apiKey").equals(request.optString("apiKey"));
        JSONObject devices = known ? app.getJSONObject("devices") : null;
        switch (path) {
            case "/Get/":
                return known && "uuid".equals(request.optString("mode")) ? app.getString("serviceUuid") : "0";
            case "/Areg/": {
                if (!known) {
                    return "";
                }
                // data: advertising id, device UUID, push token, Android id
                String[] data = request.getString("data").split(",", -1);
                JSONObject device = devices.optJSONObject(data[1]);
                if (device == null) {
                    device = new JSONObject().put("params", new JSONObject()).put("contacts", new JSONArray())
                            .put("locations", new JSONArray());
                    devices.put(data[1], device);
                }
                device.put("aaid", data[0]).put("token", data[2]).put("androidId", data[3]);
                return "1";
            }
            case "/Areg/custom-params/": {
                JSONObject data = request.getJSONObject("data");
                JSONObject device = known ? devices.optJSONObject(data.getString("uuid")) : null;
                if (device == null) {
                    return "0";
                }
                JSONObject params = data.getJSONObject("params");
                for (Iterator<String> names = params.keys(); names.hasNext();) {
                    String name = names.next();
                    device.getJSONObject("params").put(name, params.get(name));
                }
                return "1";
            }
            case "/Ping/":
            case "/Apush/reset-global-notification/":
            case "/Apush/stop-global-notification/": {
                String[] data = request.getString("data").split(",", -1);
                JSONObject device = known ? devices.optJSONObject(data[0]) : null;
                if (device == null) {
                    return "0";
                }
                if (path.equals("/Ping/")) {
                    device.put("lastActive", System.currentTimeMillis());
                } else if (path.startsWith("/Apush/stop")) {
                    device.put("globalNotificationStop", data[1]);
                } else {
                    device.remove("globalNotificationStop");
                }
                return "1";
            }
            case "/Ab/": {
                // data: unit id, device UUID, proximity, rssi, stayed time
                String[] data = request.getString("data").split(",", -1);
                JSONObject device = known ? devices.optJSONObject(data[1]) : null;
                if (device == null) {
                    return new JSONObject().put("error", "unknown device").toString();
                }
                device.put("lastContact", request.getString("data"));
                JSONObject unit = app.getJSONObject("units").optJSONObject(data[0]);
                JSONObject answer = new JSONObject();
                if (unit != null && !device.has("globalNotificationStop")) {
                    answer.put("notification", unit.getJSONObject("notification"));
                }
                return answer.toString();
            }
            case "/Sns/get-detail/": {
                // data: message id, build number, 1
                String[] data = request.getString("data").split(",", -1);
                boolean registered = known && devices.has(String.valueOf(exchange.getRequestHeaders().getFirst("X-AIB-DEVICE-UUID")));
                JSONObject push = registered ? app.getJSONObject("pushes").optJSONObject(data[0]) : null;
                return (push != null ? push : new JSONObject().put("error", "unknown message")).toString();
            }
            default:
                return null;
        }
    }

    /** The paths that name the app and device in X-AIB headers and send a gzipped JSON body. */
    private String answerHeaders(final String path, final HttpExchange exchange, final JSONObject body) throws JSONException {
        JSONObject app = this.apps.optJSONObject(String.valueOf(exchange.getRequestHeaders().getFirst("X-AIB-APP-ID")));
        boolean known = app != null && app.getString("apiKey").equals(exchange.getRequestHeaders().getFirst("X-AIB-API-KEY"));
        JSONObject device = known ? app.getJSONObject("devices").optJSONObject(
                String.valueOf(exchange.getRequestHeaders().getFirst("X-AIB-DEVICE-UUID"))) : null;
        switch (path) {
            case "/Gps/get-control/":
                return (device == null ? new JSONObject().put("error", "unknown device")
                        : new JSONObject().put("availability", app.optInt("locationAvailability", 1))).toString();
            case "/Gps/post-location/":
            case "/Ble/post-ib/":
                if (device == null || body == null) {
                    return "0";
                }
                device.getJSONArray(path.startsWith("/Gps") ? "locations" : "contacts").put(body);
                return "1";
            default:
                return null;
        }
    }

    private static String gunzip(final byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(final String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
