package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the campaign SDK's servers (runtime, stats and console), on 127.0.0.1 only. It
 * answers from a data folder and keeps what it is sent (printing it as it arrives), so that it
 * serves that back too. Every SDK server path starts with /api/.
 * <pre>
 * DATA/apps.json                 GET apps (the app definition)
 * DATA/promotions/ID.json        GET promotions/ID; all of them: GET promotions and the console list
 * DATA/images/NAME               GET /images/NAME (the images campaigns name, and the SDK's own
 *                                assets such as close.png, a campaign's X)
 * DATA/pages/NAME                GET /pages/NAME (web pages an app's web view shows)
 * DATA/answers/ROUTE.json        {"status":N,"times":K,"device":D,"body":{...}}: the next K requests
 *                                to ROUTE (path after /api/, '/' as '_'), only those whose body names
 *                                device_id D when D is given, get status N with that body
 * DATA/power/users.json          [{"email","password","session":{"token","app_id",...}}] for auth
 *                                and whoAmI
 * DATA/power/segmentations.json  {"elements":{...},"views":[...],"goals":[...]}; captures POSTed
 *                                to segmentations (new elements, screens) and re-captures PUT to
 *                                segmentations/ID are listed with them
 * DATA/received/                 what was POSTed or PUT (ROUTE.jsonl, uploads/, promotions/)
 * </pre>
 * In files served, ${server} stands for this server's HOST:PORT.
 * Run: java -cp CLASSPATH backend.CampaignBackend DATA [PORT]
 */
public class CampaignBackend {

    private final File data;
    private final HttpServer server;
    private final Map<String, List<Object>> received = new HashMap<>();
    private final Map<String, Integer> answersLeft = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> senders = new ArrayList<>();
    private boolean held;

    public CampaignBackend(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: backend.CampaignBackend DATA [PORT]");
            System.exit(2);
        }
        CampaignBackend backend = new CampaignBackend(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("campaign backend on " + backend.address() + " serving " + args[0]);
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests wait (hold) until release: a test lays out its data first.
     */
    public synchronized void hold() {
        held = true;
    }

    public synchronized void release() {
        held = false;
        notifyAll();
    }

    /**
     * Bodies received on a route ("events", "users", "logs", ...), in order of arrival.
     */
    public synchronized List<Object> received(String route) {
        List<Object> list = received.get(route);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Every request so far as "METHOD path", such as "GET apps" (path after /api/).
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * The requests whose body names that device_id.
     */
    public synchronized List<String> requests(String device) {
        List<String> from = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            if (device.equals(senders.get(i))) {
                from.add(requests.get(i));
            }
        }
        return from;
    }

    public synchronized void forget() {
        requests.clear();
        senders.clear();
        received.clear();
        answersLeft.clear();
    }

    private synchronized void waitIfHeld() throws InterruptedException {
        while (held) {
            wait();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Files are served at once: a screen may wait for an image on its main thread.
            if (!path.startsWith("/images/") && !path.startsWith("/pages/")) waitIfHeld();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            System.out.println(method + " " + path + (query == null ? "" : "?" + query)
                    + (body.length > 0 && !isMultipart(exchange) ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            if (path.startsWith("/images/") || path.startsWith("/pages/")) {
                File file = new File(data, path.substring(1));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0],
                        path.startsWith("/pages/") ? "text/html" : "image/png");
                return;
            }
            if (!path.startsWith("/api/")) {
                json(exchange, 404, new JSONObject().put("error", "no such path"));
                return;
            }
            String route = path.substring(5);
            String device = isMultipart(exchange) ? null : device(body);
            synchronized (this) {
                requests.add(method + " " + route);
                senders.add(device);
            }
            JSONObject answer = answer(route.replace('/', '_'), device);
            if (answer != null) {
                json(exchange, answer.getInt("status"), answer.opt("body"));
                return;
            }
            Map<String, String> params = params(query);
            if (isMultipart(exchange)) {
                json(exchange, 200, upload(route, params, body));
            } else if (method.equals("GET")) {
                get(exchange, route, params);
            } else {
                json(exchange, 200, posted(route, params, method, parse(body)));
            }
        } catch (Unauthorized e) {
            send(exchange, 401, "{\"data\":{\"msg\":\"wrong email or password\"}}".getBytes(StandardCharsets.UTF_8),
                    "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private void get(HttpExchange exchange, String route, Map<String, String> params) throws Exception {
        if (route.equals("apps")) {
            File apps = new File(data, "apps.json");
            json(exchange, apps.isFile() ? 200 : 404, apps.isFile() ? new JSONObject(file(apps)) : null);
        } else if (route.equals("promotions")) {
            json(exchange, 200, new JSONObject().put("data", promotions()));
        } else if (route.startsWith("promotions/")) {
            JSONObject promotion = promotion(route.substring("promotions/".length()));
            json(exchange, promotion == null ? 404 : 200, promotion);
        } else if (route.startsWith("private/whoAmI/")) {
            JSONObject session = session("token", params.get("auth"));
            json(exchange, session == null ? 401 : 200, session == null ? new JSONObject().put("error", "no session") : session);
        } else {
            json(exchange, 200, new JSONObject().put("data", new JSONArray(received(route))));
        }
    }

    /**
     * The answer to a POST or PUT: console lists and logins come from the data; anything else is
     * kept and acknowledged.
     */
    private Object posted(String route, Map<String, String> params, String method, Object sent) throws Exception {
        if (route.equals("auth")) {
            JSONObject body = (JSONObject) sent;
            JSONObject user = user(body.optString("email"), body.optString("password"));
            if (user == null) {
                throw new Unauthorized();
            }
            return user.getJSONObject("session");
        }
        if (route.matches("private/apps/[^/]+/segmentations") && params.containsKey("categories")) {
            return new JSONObject().put("data", new JSONArray().put(segmentations(params.get("categories"))));
        }
        if (route.matches("private/apps/[^/]+/promotions(/.*)?") && method.equals("POST")) {
            String id = route.replaceAll("private/apps/[^/]+/promotions/?", "");
            JSONArray list = new JSONArray();
            JSONArray all = promotions();
            for (int i = 0; i < all.length(); i++) {
                JSONObject promotion = all.getJSONObject(i);
                if (id.isEmpty() || id.equals(promotion.optString("_id"))) {
                    // The campaign's meta as GET apps serves it: what the app definition says of it
                    // goes before what its file says.
                    JSONObject meta = listed(promotion.optLong("_id"));
                    JSONObject entry = new JSONObject().put("_id", promotion.opt("_id"));
                    for (String field : new String[]{"name", "type", "trigger", "cap", "priority", "key", "enabled", "actions"}) {
                        entry.putOpt(field, meta.has(field) ? meta.opt(field) : promotion.opt(field));
                    }
                    list.put(entry.put("content", Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(promotion.toString().getBytes(StandardCharsets.UTF_8))));
                }
            }
            return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("promotions", list)));
        }
        keep(route, sent);
        if (route.matches("private/apps/[^/]+/promotions/.+") && sent instanceof JSONObject) {
            File edited = new File(data, "received/promotions/" + route.substring(route.lastIndexOf('/') + 1) + ".json");
            edited.getParentFile().mkdirs();
            Object promotion = ((JSONObject) sent).opt("promotion");
            Files.write(edited.toPath(), String.valueOf(promotion != null ? promotion : sent).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject().put("status", 200).put("kept", received(route).size());
    }

    private JSONObject upload(String route, Map<String, String> params, byte[] body) throws Exception {
        File folder = new File(data, "received/uploads");
        folder.mkdirs();
        String name = route.replace('/', '_') + "-" + (received(route).size() + 1) + ".bin";
        Files.write(new File(folder, name).toPath(), body);
        JSONObject kept = new JSONObject().put("file", name).put("bytes", body.length).put("params", new JSONObject(params));
        keep(route, kept);
        return kept;
    }

    private synchronized void keep(String route, Object sent) throws IOException {
        List<Object> list = received.get(route);
        if (list == null) {
            list = new ArrayList<>();
            received.put(route, list);
        }
        list.add(sent);
        File log = new File(data, "received/" + route.replace('/', '_') + ".jsonl");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), (sent + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private synchronized JSONObject answer(String route, String device) throws Exception {
        File file = new File(data, "answers/" + route + ".json");
        if (!file.isFile()) {
            return null;
        }
        JSONObject answer = new JSONObject(file(file));
        if (answer.has("device") && !answer.getString("device").equals(device)) {
            return null;
        }
        if (!answer.has("times")) {
            return answer;
        }
        String key = route + "@" + file.lastModified();
        int left = answersLeft.containsKey(key) ? answersLeft.get(key) : answer.getInt("times");
        if (left <= 0) {
            return null;
        }
        answersLeft.put(key, left - 1);
        return answer;
    }

    private JSONArray promotions() throws Exception {
        JSONArray all = new JSONArray();
        File[] files = new File(data, "promotions").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    all.put(promotion(file.getName().replace(".json", "")));
                }
            }
        }
        return all;
    }

    /**
     * A campaign as the console last saved it, or else as the data has it (its id from the file
     * name when the file has none).
     */
    private JSONObject promotion(String id) throws Exception {
        File edited = new File(data, "received/promotions/" + id + ".json");
        File file = edited.isFile() ? edited : new File(data, "promotions/" + id + ".json");
        JSONObject promotion = file.isFile() ? new JSONObject(file(file)) : null;
        if (promotion != null && !promotion.has("_id") && id.matches("\\d+")) {
            promotion.put("_id", Long.parseLong(id));
        }
        return promotion;
    }

    /**
     * The app definition's entry of the campaign, or an empty one.
     */
    private JSONObject listed(long id) throws Exception {
        File apps = new File(data, "apps.json");
        JSONArray all = apps.isFile() ? new JSONObject(file(apps)).optJSONArray("*") : null;
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("_id") == id) {
                return all.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private JSONObject segmentations(String categories) throws Exception {
        File file = new File(data, "power/segmentations.json");
        JSONObject all = file.isFile() ? new JSONObject(file(file)) : new JSONObject();
        JSONObject out = new JSONObject();
        if (categories.contains("element")) {
            JSONObject elements = all.optJSONObject("elements") != null ? all.getJSONObject("elements") : new JSONObject();
            JSONArray views = all.optJSONArray("views") != null ? all.getJSONArray("views") : new JSONArray();
            int n = 0;
            for (Object sent : received(route("segmentations"))) {
                // Captures by type: 0 a new element, 2 a screen, 4 a screen captured again.
                JSONObject capture = (JSONObject) sent;
                int type = capture.optInt("type");
                if (type == 2 || type == 4) {
                    String name = type == 2 ? capture.optString("name") : capture.optString("data");
                    for (int i = views.length() - 1; i >= 0; i--) {
                        if (name.equals(views.getJSONObject(i).optString("name"))) views.remove(i);
                    }
                    views.put(new JSONObject().put("id", "screen-" + (++n)).put("name", name).put("data", capture.optString("view")));
                } else if (type == 0) {
                    String id = "captured-" + (++n);
                    elements.put(id, element(capture).put("id", id));
                }
            }
            // A re-capture (PUT segmentations/ID) replaces that element.
            for (String key : new ArrayList<>(received.keySet())) {
                if (key.matches(".*/segmentations/[^/]+")) {
                    String id = key.substring(key.lastIndexOf('/') + 1);
                    List<Object> puts = received(key);
                    elements.put(id, element((JSONObject) puts.get(puts.size() - 1)).put("id", id));
                }
            }
            out.put("elements", elements).put("views", views);
        }
        if (categories.contains("goal")) {
            out.put("goals", all.optJSONArray("goals") != null ? all.get("goals") : new JSONArray());
        }
        return out;
    }

    /**
     * A captured element as the console lists it: its capture target, name and screen.
     */
    private static JSONObject element(JSONObject capture) throws Exception {
        JSONObject element = capture.optJSONObject("element") != null ? capture.getJSONObject("element") : new JSONObject();
        return element.put("name", capture.optString("name"))
                .put("screen", new JSONObject().put("name", capture.optString("view")));
    }

    /**
     * The route of captures for the console app in the users' sessions.
     */
    private String route(String tail) throws Exception {
        for (String key : new ArrayList<>(received.keySet())) {
            if (key.endsWith("/" + tail)) {
                return key;
            }
        }
        return tail;
    }

    private JSONArray users() throws Exception {
        File file = new File(data, "power/users.json");
        return file.isFile() ? new JSONArray(file(file)) : new JSONArray();
    }

    private JSONObject user(String email, String password) throws Exception {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("email").equals(email) && user.optString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject session(String key, String value) throws Exception {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject session = users.getJSONObject(i).optJSONObject("session");
            if (session != null && value != null && value.equals(session.optString(key))) {
                return session;
            }
        }
        return null;
    }

    private String file(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${server}", address());
    }

    private static Object parse(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("text", text);
    }

    /**
     * The device_id that a JSON body (or its first item) names, or null.
     */
    private static String device(byte[] body) {
        try {
            Object sent = parse(body);
            JSONObject first = sent instanceof JSONArray ? ((JSONArray) sent).optJSONObject(0) : (JSONObject) sent;
            return first == null ? null : first.optString("device_id", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static boolean isMultipart(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("multipart/form-data");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    /**
     * A login with unknown email or password.
     */
    private static class Unauthorized extends Exception {
    }
}
