/*
 * A stand-in for the app's web API (race sharing, race progress, waypoint search), written from
 * what the client sends and reads. It keeps what it is sent in memory, plus the waypoints of its
 * own small data file (stubs/server/waypoints.json, loaded at start), and answers from them.
 * Every reply carries payloadHash, the Base64 HMAC-SHA256 of the uncompressed body under the key
 * the app's getHmacKey() gives (a setting here), and is gzipped when the client asks for gzip.
 * The client's host names reach it through stubs/server/hosts (-Djdk.net.hosts.file).
 *
 * GET  /1.0                     {"url": base URL}
 * POST /1.0/r                   gzipped race JSON -> {"shortId": 8 characters, "uuid": the race's}
 * GET  /1.0/r/<shortId>         the race, its shortcode filled in
 * POST /1.0/e                   gzipped {"events": [...]} -> {"shortId", "uuid"} of their race
 * GET  /1.0/w/<lat>/<lon>/<nm>  {"count", "waypoints"} within nm nautical miles, from the data
 *                               file and the marks of the races it holds
 *
 * Start: main [port [hmacKey]], or -Dwebapi.port / -Dwebapi.hmacKey (and -Dwebapi.waypoints for another
 * data file); it listens on 127.0.0.1, port 80 by default.
 */
package com.zensaro.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebApiServer {

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String[] LINE_ENDS = { "startLinePort", "startLineStarboard", "finishLinePort", "finishLineStarboard" };

    /** Races by short id, and the progress events received, in arrival order. */
    public final Map<String, JsonObject> races = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

    private final JsonArray waypoints;
    private final String hmacKey;
    private final HttpServer server;
    private final Random random = new Random();

    public static WebApiServer start(int port, String hmacKey) throws IOException {
        return new WebApiServer(port, hmacKey);
    }

    private WebApiServer(int port, String hmacKey) throws IOException {
        this.hmacKey = hmacKey;
        waypoints = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(System.getProperty("webapi.waypoints", "stubs/server/waypoints.json"))), StandardCharsets.UTF_8)).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("webapi.port", "80"));
        String key = args.length > 1 ? args[1] : System.getProperty("webapi.hmacKey");
        if (key == null) {
            System.err.println("usage: WebApiServer [port [hmacKey]]  (or -Dwebapi.port, -Dwebapi.hmacKey)");
            System.exit(2);
        }
        start(port, key);
        System.out.println("Web API stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        JsonElement reply;
        int status = 200;
        try {
            if (ex.getRequestMethod().equals("GET") && path.equals("/1.0")) {
                JsonObject o = new JsonObject();
                o.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/1.0");
                reply = o;
            } else if (ex.getRequestMethod().equals("POST") && path.equals("/1.0/r")) {
                reply = keepRace(readBody(ex).getAsJsonObject());
            } else if (ex.getRequestMethod().equals("GET") && p.length == 4 && p[2].equals("r") && races.containsKey(p[3])) {
                reply = races.get(p[3]);
            } else if (ex.getRequestMethod().equals("POST") && path.equals("/1.0/e")) {
                reply = keepEvents(readBody(ex).getAsJsonObject());
            } else if (ex.getRequestMethod().equals("GET") && p.length == 6 && p[2].equals("w")) {
                reply = waypointsNear(Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]));
            } else {
                status = 404;
                reply = error("not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error(e.toString());
        }
        send(ex, status, reply.toString());
    }

    private synchronized JsonObject keepRace(JsonObject race) {
        String uuid = race.get("uuid").getAsString();
        String shortId = shortIdOf(uuid);
        if (shortId == null) {
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    b.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
                }
                shortId = b.toString();
            } while (races.containsKey(shortId));
        }
        race.addProperty("shortcode", shortId);
        races.put(shortId, race);
        return ids(shortId, uuid);
    }

    private JsonObject keepEvents(JsonObject progress) {
        String uuid = null;
        for (JsonElement e : progress.getAsJsonArray("events")) {
            events.add(e.getAsJsonObject());
            uuid = e.getAsJsonObject().has("raceId") ? e.getAsJsonObject().get("raceId").getAsString() : uuid;
        }
        return ids(uuid == null ? null : shortIdOf(uuid), uuid);
    }

    private JsonObject waypointsNear(double lat, double lon, double rangeNm) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement w : waypoints) {
            all.add(w.getAsJsonObject());
        }
        synchronized (races) {
            for (JsonObject race : races.values()) {
                List<JsonElement> marks = new ArrayList<JsonElement>();
                for (String end : LINE_ENDS) {
                    marks.add(race.get(end));
                }
                if (race.has("marks")) {
                    race.getAsJsonArray("marks").forEach(marks::add);
                }
                for (JsonElement m : marks) {
                    if (m != null && m.isJsonObject() && m.getAsJsonObject().has("waypoint")) {
                        JsonObject w = m.getAsJsonObject().getAsJsonObject("waypoint").deepCopy();
                        if (!w.has("set") || w.get("set").getAsString().isEmpty()) {
                            w.addProperty("set", race.has("name") ? race.get("name").getAsString() : "Shared races");
                        }
                        if (!w.has("symbol")) {
                            w.addProperty("symbol", "");
                        }
                        all.add(w);
                    }
                }
            }
        }
        JsonArray near = new JsonArray();
        for (JsonObject w : all) {
            if (distanceNm(lat, lon, w.get("latitude").getAsDouble(), w.get("longitude").getAsDouble()) <= rangeNm && !near.contains(w)) {
                near.add(w);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", near.size());
        o.add("waypoints", near);
        return o;
    }

    private String shortIdOf(String uuid) {
        synchronized (races) {
            for (Map.Entry<String, JsonObject> r : races.entrySet()) {
                if (uuid.equals(r.getValue().get("uuid").getAsString())) {
                    return r.getKey();
                }
            }
        }
        return null;
    }

    private static JsonObject ids(String shortId, String uuid) {
        JsonObject o = new JsonObject();
        o.addProperty("shortId", shortId);
        o.addProperty("uuid", uuid);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Great-circle distance in nautical miles. */
    private static double distanceNm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3440.065 * Math.asin(Math.sqrt(a));
    }

    private static JsonElement readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("payloadHash", hmac(body));
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream z = new GZIPOutputStream(zipped)) {
                z.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String hmac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
