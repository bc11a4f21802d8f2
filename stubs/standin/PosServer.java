package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which cannot be had here. It serves the app's own https bases,
 * https://pos-sync.example/api/app/omnipos and https://vendor.example/api/app/omnipos (alike), on
 * 127.0.0.1:443: signin, check-update, categories/{businessId}, items/{businessId} and sales/sync,
 * from in-memory data seeded by stubs/standin/seed.json (or -Dstandin.seed). check-update reports
 * -Dstandin.versionCode (default 1) and -Dstandin.critical (default false). TLS uses the PKCS12
 * file that the app side trusts: -Djavax.net.ssl.trustStore (default target/standin.p12) and
 * -Djavax.net.ssl.trustStorePassword (default changeit). To run it alone, from the project root:
 * java -Djavax.net.ssl.trustStore=target/standin.p12 -cp &lt;org.json or android-all jar&gt; stubs/standin/PosServer.java
 */
public final class PosServer {

    private static final String BASE = "/api/app/omnipos";
    private static final Pattern LIST = Pattern.compile("/(categories|items)/(\\d{1,9})");
    // JVM-wide registration, so a copy of this class in another class loader (e.g. another
    // Robolectric sandbox) reloads the running stand-in instead of trying to bind again.
    private static final String MBEAN = "standin:type=PosServer";

    private static HttpsServer server;
    private static Map<Integer, JSONObject> businesses;
    private static Map<String, JSONObject> users;
    private static List<JSONObject> categories;
    private static Map<Integer, JSONObject> items;
    private static Map<String, JSONObject> sales;

    private record Reply(int status, String body) { }

    /**
     * Starts the stand-in in the background (daemon threads), or, if this JVM already runs one,
     * reloads the seed into it so stock and sales start fresh. If 443 is taken by another process,
     * it logs that and returns.
     */
    public static synchronized void start() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN);
            if (mbs.isRegistered(name)) {
                mbs.invoke(name, "run", null, null);
                return;
            }
            loadSeed();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", PosServer::serve);
            // The server's dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(s::start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            mbs.registerMBean(new StandardMBean((Runnable) PosServer::loadSeed, Runnable.class), name);
            server = s;
        } catch (BindException e) {
            System.err.println("[standin] 127.0.0.1:443 is in use; assuming a stand-in runs in another process");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in failed to start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) return;
        System.out.println("Stand-in listening on https://127.0.0.1:443 for pos-sync.example and vendor.example");
        new CountDownLatch(1).await();
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Path.of(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Replaces all data with the seed: fresh stock, no sales. */
    private static synchronized void loadSeed() {
        String path = System.getProperty("standin.seed", "stubs/standin/seed.json");
        try {
            JSONObject seed = new JSONObject(Files.readString(Path.of(path)));
            businesses = new HashMap<>();
            users = new HashMap<>();
            items = new LinkedHashMap<>();
            for (JSONObject b : entries(seed, "businesses")) businesses.put(b.getInt("id"), b);
            for (JSONObject u : entries(seed, "users")) users.put(u.getString("username"), u);
            for (JSONObject i : entries(seed, "items")) items.put(i.getInt("id"), i);
            categories = entries(seed, "categories");
            sales = new HashMap<>();
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in cannot load its seed " + path + ": " + e, e);
        }
    }

    private static List<JSONObject> entries(JSONObject seed, String key) throws Exception {
        JSONArray array = seed.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized Reply route(String method, String path, String body) throws Exception {
        if (path.startsWith(BASE)) {
            String p = path.substring(BASE.length());
            Matcher m = LIST.matcher(p);
            if (method.equals("POST") && p.equals("/signin")) return signIn(body);
            if (method.equals("GET") && p.equals("/check-update")) return checkUpdate();
            if (method.equals("POST") && p.equals("/sales/sync")) return syncSales(body);
            if (method.equals("GET") && m.matches()) return forBusiness(m.group(1), Integer.parseInt(m.group(2)));
        }
        return reply(404, message("error", "Not found: " + method + " " + path));
    }

    private static Reply signIn(String body) throws Exception {
        JSONObject in = parse(body);
        if (in == null) return reply(400, message("message", "Body must be a JSON object"));
        JSONObject user = users.get(in.optString("username"));
        if (user == null || !user.getString("password").equals(in.optString("password"))) {
            return reply(401, message("message", "Invalid username or password"));
        }
        JSONObject business = businesses.get(user.getInt("businessId"));
        if (!business.optBoolean("approved")) return reply(403, message("message", "Business not approved"));
        return reply(200, new JSONObject()
                .put("token", UUID.randomUUID().toString())
                .put("userId", user.getInt("id"))
                .put("businessId", user.getInt("businessId"))
                .put("role", user.getString("role"))
                .put("fullName", user.getString("fullName"))
                .put("businessName", business.getString("name"))
                .put("businessAddress", business.getString("address"))
                .put("businessPhone", business.getString("phone"))
                .put("businessEmail", business.getString("email"))
                .put("businessTpin", business.getString("tpin"))
                .put("logoUrl", business.getString("logoUrl")));
    }

    private static Reply checkUpdate() throws Exception {
        return reply(200, new JSONObject()
                .put("success", true)
                .put("versionCode", Integer.getInteger("standin.versionCode", 1))
                .put("url", "https://vendor.example/download")
                .put("isCritical", Boolean.getBoolean("standin.critical")));
    }

    private static Reply forBusiness(String kind, int businessId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : kind.equals("items") ? items.values() : categories) {
            if (o.getInt("business_id") == businessId) out.put(o);
        }
        return reply(200, new JSONObject().put(kind, out));
    }

    private static Reply syncSales(String body) throws Exception {
        JSONObject in = parse(body);
        JSONArray batch = in == null ? null : in.optJSONArray("sales");
        if (batch == null) return reply(400, message("message", "Body must be a JSON object with a \"sales\" array"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject sale = batch.optJSONObject(i);
            String uuid = sale == null ? "" : sale.optString("sale_uuid");
            boolean known = sales.containsKey(uuid);
            String error = uuid.isEmpty() ? "Missing sale_uuid" : known ? null : accept(sale, uuid);
            results.put(new JSONObject()
                    .put("sale_uuid", uuid)
                    .put("success", error == null)
                    .put("message", error != null ? error : known ? "Already synced" : "Synced"));
        }
        return reply(200, new JSONObject().put("results", results));
    }

    /** Checks every line against this business's stock; on success reduces it. Returns an error or null. */
    private static String accept(JSONObject sale, String uuid) throws Exception {
        int businessId = sale.optInt("business_id");
        JSONArray lines = sale.optJSONArray("items");
        if (lines == null) return "Sale " + uuid + " has no items";
        Map<Integer, Integer> wanted = new LinkedHashMap<>();
        for (int j = 0; j < lines.length(); j++) {
            JSONObject line = lines.optJSONObject(j) != null ? lines.optJSONObject(j) : new JSONObject();
            int id = line.optInt("item_id");
            int quantity = line.optInt("quantity");
            JSONObject item = items.get(id);
            if (item == null || item.getInt("business_id") != businessId) {
                return "Item " + id + " not found for business " + businessId + " (available: 0)";
            }
            if (quantity <= 0) return "Invalid quantity " + quantity + " for " + item.getString("name");
            wanted.merge(id, quantity, Integer::sum);
        }
        for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
            JSONObject item = items.get(e.getKey());
            int stock = item.getInt("quantity");
            if (e.getValue() > stock) {
                return "Insufficient stock for " + item.getString("name") + " (item " + e.getKey()
                        + "): requested " + e.getValue() + ", available " + stock;
            }
        }
        for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
            JSONObject item = items.get(e.getKey());
            item.put("quantity", item.getInt("quantity") - e.getValue());
        }
        sales.put(uuid, sale);
        return null;
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject message(String key, String text) throws Exception {
        return new JSONObject().put(key, text);
    }

    private static Reply reply(int status, JSONObject json) {
        return new Reply(status, json.toString());
    }
}
