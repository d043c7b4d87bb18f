/*
 * Stand-in for the app's server, http://api.busstop.example, which can't be had here. It answers what
 * VotamClient asks (../shared/server-protocol.md) from the small data set in busstop-data.json, computing each
 * answer and its checksum from that data and the request. Sign-up and sign-in are a plain stand-in: users and
 * sessions live in memory, and every expiry it answers is already past, so the app's licence stays refused.
 * The app reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort), which start() sets.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStopServer {
    private static final String HOST = "http://api.busstop.example";

    static class User {
        String id;
        String guid;
        String login;
        String code;
        long created;
    }

    private final JSONObject data;
    private final Map<String, User> usersByGuid = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<String> issuedCodes = new ArrayList<>();
    private HttpServer server;

    public BusStopServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/busstop-data.json")), StandardCharsets.UTF_8));
    }

    /** Starts on a free loopback port and points the JVM's HTTP proxy at it; returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, List<String>> query = parse(uri.getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/voice/")) {
                body = ("sound " + path.substring(7)).getBytes(StandardCharsets.UTF_8);
                contentType = "audio/mpeg";
            } else {
                body = answer(exchange, path, query).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NotFound e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class NotFound extends Exception {
    }

    private synchronized String answer(HttpExchange exchange, String path, Map<String, List<String>> q) throws JSONException, NotFound {
        User user = sessionUser(exchange);
        switch (path) {
            case "/1/reg": {
                String guid = first(q, "guid");
                if (guid.isEmpty()) return error(1);
                if (usersByGuid.containsKey(guid)) return error(3);
                User created = new User();
                created.id = String.valueOf(1000 + usersByGuid.size());
                created.guid = guid;
                created.created = System.currentTimeMillis();
                usersByGuid.put(guid, created);
                return success(new JSONObject().put("id", created.id).put("expire", expire(created)));
            }
            case "/1/login": {
                User found = usersByGuid.get(first(q, "guid"));
                if (found == null) return error(2);
                String token = UUID.randomUUID().toString();
                sessions.put(token, found);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                return success(account(found));
            }
            case "/1/news": {
                int last = Integer.parseInt(first(q, "id").isEmpty() ? "0" : first(q, "id"));
                JSONArray news = new JSONArray();
                JSONArray all = data.getJSONArray("news");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getInt("id") > last) news.put(all.getJSONObject(i));
                }
                return news.toString();
            }
            case "/1/dic/lng":
                return withCrc(q, "items", data.getJSONArray("langs"));
            case "/1/city":
                return withCrc(q, "citys", cities(first(q, "lng"), q.get("order")));
            case "/1/route":
                return withCrc(q, "routes", routeRows(first(q, "lng"), first(q, "city"), q.get("order")));
            case "/1/route/full": {
                JSONObject route = findRoute(q.get("route"));
                if (route == null) return error(10);
                return withCrc(q, "routes", fullRoute(route));
            }
            case "/1/voice/route": {
                JSONObject route = findRoute(q.get("route"));
                if (route == null) return error(10);
                JSONArray voices = voices(route);
                if (!"single".equals(first(q, "crc"))) return withCrc(q, "arr", voices);
                JSONObject crcs = new JSONObject();
                for (int i = 0; i < voices.length(); i++) {
                    crcs.put(voices.getJSONObject(i).getString("id"), voices.getJSONObject(i).getString("crc"));
                }
                return crcs.toString();
            }
        }
        if (user == null) {
            if (path.equals("/1/info_client") || path.equals("/1/become") || path.equals("/1/promo")) return error(401);
            throw new NotFound();
        }
        switch (path) {
            case "/1/info_client":
                return account(user).put("code", user.code == null ? JSONObject.NULL : user.code).toString();
            case "/1/become":
                user.login = "user" + user.id;
                return success(new JSONObject().put("pass", UUID.randomUUID().toString().substring(0, 8))
                        .put("link", HOST + "/cabinet"));
            case "/1/promo":
                if (!"POST".equals(exchange.getRequestMethod())) {
                    if (user.code == null) {
                        user.code = "P" + user.id;
                        issuedCodes.add(user.code);
                    }
                    return new JSONObject().put("code", user.code).toString();
                }
                if (!issuedCodes.contains(first(q, "code"))) return error(404);
                return success(new JSONObject());
        }
        throw new NotFound();
    }

    private User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private JSONObject account(User user) throws JSONException {
        return new JSONObject().put("login", user.login == null ? JSONObject.NULL : user.login)
                .put("url", HOST + "/cabinet?id=" + user.id)
                .put("url2", HOST + "/pay?id=" + user.id)
                .put("expire", expire(user));
    }

    // The licence stays refused: the expiry answered is always a day before the user signed up.
    private static String expire(User user) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(user.created - 86400000L));
    }

    private JSONArray cities(String lng, List<String> order) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("cities");
        for (int i = 0; i < all.length(); i++) {
            JSONObject city = all.getJSONObject(i);
            if (city.getJSONObject("name").has(lng)) {
                list.add(new JSONObject().put("id", city.getInt("id")).put("name", city.getJSONObject("name").getString(lng))
                        .put("region", city.getJSONObject("region").optString(lng)).put("lng", lng));
            }
        }
        return sorted(list, order);
    }

    private JSONArray routeRows(String lng, String city, List<String> order) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray cityList = cities(lng, null);
        boolean cityServed = false;
        for (int c = 0; c < cityList.length(); c++) {
            cityServed |= String.valueOf(cityList.getJSONObject(c).getInt("id")).equals(city);
        }
        JSONArray all = data.getJSONArray("routes");
        for (int i = 0; cityServed && i < all.length(); i++) {
            JSONObject route = all.getJSONObject(i);
            if (String.valueOf(route.getInt("city_id")).equals(city)) {
                JSONObject full = fullRoute(route);
                list.add(new JSONObject().put("routes", new JSONArray().put(route.getInt("id")))
                        .put("name", route.getString("name")).put("subtype", route.getString("subtype"))
                        .put("from", full.getString("from")).put("to", full.getString("to"))
                        .put("dt", route.getString("dt")).put("city_id", route.getInt("city_id")));
            }
        }
        return sorted(list, order);
    }

    /** Orders the rows by the fields that the request's order parameters name, in turn. */
    private static JSONArray sorted(List<JSONObject> rows, List<String> order) {
        Comparator<JSONObject> comparator = null;
        for (String key : order == null ? new ArrayList<String>() : order) {
            Comparator<JSONObject> byKey = Comparator.comparing(row -> row.optString(key));
            comparator = comparator == null ? byKey : comparator.thenComparing(byKey);
        }
        if (comparator != null) rows.sort(comparator);
        return new JSONArray(rows);
    }

    private JSONObject findRoute(List<String> ids) throws JSONException {
        JSONArray all = data.getJSONArray("routes");
        for (int i = 0; ids != null && i < all.length(); i++) {
            if (ids.contains(String.valueOf(all.getJSONObject(i).getInt("id")))) return all.getJSONObject(i);
        }
        return null;
    }

    private JSONObject station(int id) throws JSONException {
        JSONArray all = data.getJSONArray("stations");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        throw new JSONException("no station " + id);
    }

    private JSONObject fullRoute(JSONObject route) throws JSONException {
        JSONArray ids = route.getJSONArray("stations");
        String from = station(ids.getInt(0)).getString("name");
        String to = station(ids.getInt(ids.length() - 1)).getString("name");
        JSONArray phrases = new JSONArray();
        for (JSONArray list : new JSONArray[]{data.getJSONArray("phrases"), route.getJSONArray("phrases")}) {
            for (int i = 0; i < list.length(); i++) {
                phrases.put(new JSONObject(list.getJSONObject(i).toString()).put("period", 0));
            }
        }
        JSONObject dirs = new JSONObject();
        JSONArray dirNames = route.getJSONArray("dirs");
        for (int d = 0; d < dirNames.length(); d++) {
            String dir = dirNames.getString(d);
            boolean back = dir.equals("backward");
            JSONArray stations = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject stop = station(ids.getInt(back ? ids.length() - 1 - i : i));
                stations.put(new JSONObject().put("ord", i).put("station_id", stop.getInt("id"))
                        .put("name", stop.getString("name")).put("tts", stop.getString("name"))
                        .put("loc", new JSONObject().put("x", stop.getDouble("x")).put("y", stop.getDouble("y"))));
            }
            dirs.put(dir, new JSONObject().put("id", route.getInt("id") * 10 + d).put("dir", dir)
                    .put("descr", back ? to + " - " + from : from + " - " + to).put("stations", stations));
        }
        return new JSONObject().put("name", route.getString("name")).put("subtype", route.getString("subtype"))
                .put("from", from).put("to", to).put("city_id", route.getInt("city_id"))
                .put("phrases", phrases).put("dir", dirs);
    }

    private JSONArray voices(JSONObject route) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray list = route.getJSONArray("voices");
        JSONArray ids = route.getJSONArray("stations");
        JSONArray routePhrases = fullRoute(route).getJSONArray("phrases");
        for (int v = 0; v < list.length(); v++) {
            JSONObject voice = new JSONObject(list.getJSONObject(v).toString());
            String folder = "v" + voice.getString("id") + "/";
            JSONArray stations = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                stations.put(new JSONObject().put("station_id", ids.getInt(i)).put("filename", folder + "s" + ids.getInt(i) + ".mp3"));
            }
            JSONArray phrases = new JSONArray();
            for (int i = 0; i < routePhrases.length(); i++) {
                String idn = routePhrases.getJSONObject(i).getString("idn");
                phrases.put(new JSONObject().put("idn", idn).put("filename", folder + idn + ".mp3"));
            }
            voice.put("stations", stations).put("phrases", phrases);
            result.put(voice.put("crc", crc(voice.toString())));
        }
        return result;
    }

    private static String withCrc(Map<String, List<String>> q, String name, Object content) throws JSONException {
        String crc = crc(content.toString());
        if ("single".equals(first(q, "crc"))) return new JSONObject().put("crc", crc).toString();
        return new JSONObject().put(name, content).put("crc", crc).toString();
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    private static String success(JSONObject value) throws JSONException {
        return new JSONObject().put("success", true).put("value", value).toString();
    }

    private static String error(int code) throws JSONException {
        return new JSONObject().put("success", false).put("error", code).toString();
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> result = new HashMap<>();
        if (query == null || query.isEmpty()) return result;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            result.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
        }
        return result;
    }
}
