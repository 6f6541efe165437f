// A stand-in for the streaming service's server, which can't be had. It answers the app's
// /api/web and /api/stb calls from the data in stubs/server/data.json, keeping its state
// (linked devices, push ids) in memory for as long as it runs.
package nordadex.cloudio.droid100.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    private static final String DATA_FILE = "stubs/server/data.json";
    private static final String NOT_REGISTERED = "This device is not registered in the system";
    private static final String[] SIZES = {"264x198", "223x330", "432x640", "640x470", "125x125"};
    private static final List<String> KINDS = Arrays.asList("channels", "videos", "series", "shows", "music");
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int POPULAR_COUNT = 3;

    private final JSONObject data;
    /** Linked devices by serial number: {device_serial_number, device_type, consumer_id, gcm_id}. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** The query of the latest request to each path, for the tests to read. */
    private final Map<String, Map<String, String>> lastQueries = new HashMap<>();
    private final HttpServer http;
    private final String url;

    /** An answer with status "error" and this message. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private StubServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StubServer start() throws IOException {
        StubServer server;
        try {
            String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            server = new StubServer(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
        server.http.start();
        System.setProperty("server.url", server.url);
        return server;
    }

    public void stop() {
        http.stop(0);
        if (url.equals(System.getProperty("server.url"))) {
            System.clearProperty("server.url");
        }
    }

    public synchronized Map<String, String> lastQuery(String path) {
        return lastQueries.get(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            lastQueries.put(exchange.getRequestURI().getPath(), q);
            Object result = answer(exchange.getRequestURI().getPath(), q);
            response.put("status", "success");
            response.put("result", result);
        } catch (Failure | JSONException | RuntimeException e) {
            response.put("status", "error");
            response.put("message", e instanceof Failure ? e.getMessage() : "Server error: " + e);
        }
        String body = new JSONObject(Collections.singletonMap("response", new JSONObject(response))).toString();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private Object answer(String path, Map<String, String> q) throws Failure, JSONException {
        String p = path == null ? "" : path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        switch (p) {
            case "/api/web/login":
                return login(q);
            case "/api/stb/unlink":
                devices.remove(device(q).getString("device_serial_number"));
                return true;
            case "/api/stb/check_registrered_device":
                return new JSONObject().put("suspended", consumer(device(q).getString("consumer_id"), NOT_REGISTERED).getInt("suspended"));
            case "/api/stb/register_gcm_device": {
                JSONObject device = device(q);
                device.put("gcm_id", param(q, "gcm_id"));
                return new JSONObject().put("device_serial_number", device.getString("device_serial_number"))
                        .put("gcm_id", device.getString("gcm_id"));
            }
            case "/api/stb/get_bundle_themes":
                return select("themes", null, null, "id", "name", "alias", "image");
            case "/api/stb/get_bundles":
                return select("bundles", "theme_alias", param(q, "theme_alias"), "id", "name", "image");
            case "/api/stb/get_bundle":
                return bundle(param(q, "bundle_id"));
            case "/api/stb/get_series_episodes":
                return episodes(param(q, "series_id"));
            case "/api/stb/get_epg_schedules":
                return epg(q);
            case "/api/stb/get_consumer_details":
                return pick(consumer(param(q, "consumer_id"), "Unknown consumer"),
                        "id", "first_name", "last_name", "email", "address", "city", "country", "phone");
            default:
                break;
        }
        if (p.startsWith("/api/stb/get_popular_") && KINDS.contains(p.substring(21))) {
            return popular(p.substring(21));
        }
        if (p.startsWith("/api/stb/get_") && KINDS.contains(p.substring(13))) {
            consumer(param(q, "consumer_id"), "Unknown consumer");
            return categories(p.substring(13));
        }
        throw new Failure("Unknown request: " + path);
    }

    /** These keys of the entries of a data array, or only of those whose key has this value. */
    private JSONArray select(String array, String key, String value, String... keys) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray entries = data.getJSONArray(array);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (key == null || entry.getString(key).equalsIgnoreCase(value)) {
                result.put(pick(entry, keys));
            }
        }
        return result;
    }

    private static String param(Map<String, String> q, String name) throws Failure {
        String value = q.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Failure("Missing parameter " + name);
        }
        return value.trim();
    }

    private JSONObject login(Map<String, String> q) throws Failure, JSONException {
        String email = q.getOrDefault("email", "").trim();
        String password = q.getOrDefault("password", "");
        JSONArray consumers = data.getJSONArray("consumers");
        for (int i = 0; i < consumers.length(); i++) {
            JSONObject c = consumers.getJSONObject(i);
            if (c.getString("email").equalsIgnoreCase(email) && c.getString("password").equals(password)) {
                String serial = param(q, "device_serial_number");
                devices.put(serial, new JSONObject().put("device_serial_number", serial)
                        .put("device_type", q.getOrDefault("device_type", "")).put("consumer_id", c.getString("id")));
                return new JSONObject().put("id", c.getInt("id"));
            }
        }
        throw new Failure("Wrong email or password");
    }

    private JSONObject device(Map<String, String> q) throws Failure {
        JSONObject device = devices.get(q.getOrDefault("device_serial_number", "").trim());
        if (device == null) {
            throw new Failure(NOT_REGISTERED);
        }
        return device;
    }

    private JSONObject consumer(String id, String unknownMessage) throws Failure, JSONException {
        JSONArray consumers = data.getJSONArray("consumers");
        for (int i = 0; i < consumers.length(); i++) {
            if (consumers.getJSONObject(i).getString("id").equals(id.trim())) {
                return consumers.getJSONObject(i);
            }
        }
        throw new Failure(unknownMessage);
    }

    private static JSONObject images(String stem) throws JSONException {
        JSONObject images = new JSONObject();
        for (String size : SIZES) {
            images.put(size, "http://images.example/" + stem + "_" + size + ".jpg");
        }
        return images;
    }

    /** These keys of a data entry, for an answer; an "image" stem becomes the "images" map. */
    private static JSONObject pick(JSONObject entry, String... keys) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String key : keys) {
            if (key.equals("image")) {
                copy.put("images", images(entry.getString(key)));
            } else {
                copy.put(key, entry.get(key));
            }
        }
        return copy;
    }

    /** All of a data entry, for an answer. */
    private static JSONObject item(JSONObject entry) throws JSONException {
        List<String> keys = new ArrayList<>();
        entry.keys().forEachRemaining(keys::add);
        return pick(entry, keys.toArray(new String[0]));
    }

    /** Every item of a kind, across its categories, as data entries. */
    private List<JSONObject> items(String kind) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray categories = data.getJSONArray(kind);
        for (int i = 0; i < categories.length(); i++) {
            JSONArray list = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < list.length(); j++) {
                items.add(list.getJSONObject(j));
            }
        }
        return items;
    }

    private JSONObject find(String kind, String id) throws JSONException {
        for (JSONObject entry : items(kind)) {
            if (entry.getString("id").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private JSONArray categories(String kind) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray categories = data.getJSONArray(kind);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray list = new JSONArray();
            JSONArray entries = category.getJSONArray("items");
            for (int j = 0; j < entries.length(); j++) {
                list.put(item(entries.getJSONObject(j)));
            }
            result.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")).put(kind, list));
        }
        return result;
    }

    /** The most viewed items of a kind, most views first (ties: lower id first). */
    private JSONArray popular(String kind) throws JSONException {
        List<JSONObject> items = items(kind);
        items.sort(Comparator.comparingInt((JSONObject e) -> -e.optInt("views"))
                .thenComparingInt(e -> e.optInt("id")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.size() && i < POPULAR_COUNT; i++) {
            result.put(item(items.get(i)));
        }
        return result;
    }

    private JSONObject bundle(String id) throws Failure, JSONException {
        JSONArray bundles = data.getJSONArray("bundles");
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject b = bundles.getJSONObject(i);
            if (!b.getString("id").equals(id)) {
                continue;
            }
            JSONArray channels = new JSONArray();
            for (String group : new String[] {"channels", "extra"}) {
                JSONArray ids = b.getJSONArray(group);
                for (int j = 0; j < ids.length(); j++) {
                    channels.put(pick(find("channels", ids.getString(j)), "id", "name", "description", "streaming_url", "image")
                            .put("is_extra", group.equals("extra") ? 1 : 0));
                }
            }
            return pick(b, "id", "name", "description", "promo_url", "image", "price").put("channels", channels);
        }
        throw new Failure("Unknown bundle");
    }

    private JSONArray episodes(String seriesId) throws Failure, JSONException {
        if (find("series", seriesId) == null) {
            throw new Failure("Unknown series");
        }
        JSONArray result = new JSONArray();
        JSONArray list = data.getJSONObject("episodes").optJSONArray(seriesId);
        for (int i = 0; list != null && i < list.length(); i++) {
            result.put(item(list.getJSONObject(i)));
        }
        return result;
    }

    private static boolean airsOn(JSONArray days, String day) throws JSONException {
        for (int i = 0; i < days.length(); i++) {
            if (days.getString(i).equalsIgnoreCase(day)) {
                return true;
            }
        }
        return false;
    }

    /** Each EPG channel's programme for the date asked: the entries that air on its weekday. */
    private JSONArray epg(Map<String, String> q) throws Failure, JSONException {
        LocalDate date;
        try {
            date = LocalDate.parse(param(q, "date"));
        } catch (DateTimeParseException e) {
            throw new Failure("Bad date " + q.get("date") + ", expected yyyy-MM-dd");
        }
        consumer(param(q, "consumer_id"), "Unknown consumer");
        String channelId = q.getOrDefault("channel_id", "").trim();
        String day = DAYS[date.getDayOfWeek().getValue() - 1];
        JSONArray result = new JSONArray();
        JSONArray schedules = data.getJSONArray("epg");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            if (!channelId.isEmpty() && !schedule.getString("channel_id").equals(channelId)) {
                continue;
            }
            JSONObject channel = find("channels", schedule.getString("channel_id"));
            List<JSONObject> programme = new ArrayList<>();
            JSONArray entries = schedule.getJSONArray("programme");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                if (!airsOn(entry.getJSONArray("days"), day)) {
                    continue;
                }
                LocalDateTime start = date.atTime(LocalTime.parse(entry.getString("time")));
                programme.add(pick(entry, "id", "title", "description", "category").put("start_time", start.format(TIME))
                        .put("end_time", start.plusMinutes(entry.getInt("duration")).format(TIME))
                        .put("duration", entry.getString("duration")));
            }
            programme.sort(Comparator.comparing((JSONObject e) -> e.optString("start_time")));
            result.put(pick(channel, "id", "name", "streaming_url", "description").put("programme", new JSONArray(programme)));
        }
        if (!channelId.isEmpty() && result.length() == 0) {
            throw new Failure("Unknown channel");
        }
        return result;
    }
}
