// Stand-in for the school's server: a small HTTP server (JDK HttpServer, localhost) that answers the
// driver app's API paths from the Store (see Api), serves placeholder photos under images/ and
// answers the directions request with a path between the two points. Runs alone (main) or in tests.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each request goes through handle, which splits the raw path into decoded segments, folding a
 * leading "//" authority back into the first segment, and then picks one of three routes. A path
 * of images/<folder>/<name> gets a generated solid-colour PNG only when the store holds that file
 * name, directions/json gets a two-leg path through a corner point, and any other first two
 * segments are looked up as an Api endpoint. Endpoint parameters are merged in this order: query
 * string, then key/value pairs from the later path segments, then the body, so later sources win
 * on duplicate keys. A body is read as JSON fields, with string values form-decoded and the
 * undecoded text also kept under "raw:" + key, or else as form fields. Endpoint and directions
 * replies are JSON: an unknown endpoint gets a 404 with an empty result_arr, and any exception
 * gets a plain-text 500. Requests run on four daemon threads, and image lookups lock the shared
 * store.
 */
public final class SchoolServer {

    private final Store store = new Store();
    private final Api api = new Api(store);
    private final HttpServer server;
    private final ExecutorService executor;

    private SchoolServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on localhost at the port (0 = a free one) with the store loaded from the seed. */
    public static SchoolServer start(int port) {
        try {
            return new SchoolServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the school server on port " + port, e);
        }
    }

    /** The base URL, "http://localhost:<port>/": API paths come right after it. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the store from the seed. */
    public void reset() {
        store.reload();
    }

    /** The live store, for reading what the app sent. */
    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SchoolServer s = start(Integer.getInteger("school.port", 8765));
        System.out.println("School server running at " + s.url());
        new CountDownLatch(1).await();
    }

    // ---- requests ---------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // "//Controller/..." reads as an authority; take it back as the first segment
            String path = (uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getRawPath();
            List<String> segments = new ArrayList<>();
            for (String raw : path.split("/", -1)) {
                segments.add(decode(raw, false));
            }
            while (!segments.isEmpty() && segments.get(0).isEmpty()) {
                segments.remove(0);
            }
            if (segments.size() >= 2 && segments.get(0).equals("images")) {
                image(exchange, segments);
                return;
            }
            Map<String, String> query = formParams(uri.getRawQuery());
            if (segments.size() == 2 && segments.get(0).equals("directions") && segments.get(1).equals("json")) {
                send(exchange, 200, directions(query.get("origin"), query.get("destination")));
                return;
            }
            Api.Endpoint endpoint = segments.size() >= 2 ? api.endpoint(segments.get(0) + "/" + segments.get(1)) : null;
            if (endpoint == null) {
                send(exchange, 404, new JSONObject().put("responsecode", "404").put("result_arr", new JSONArray()));
                return;
            }
            Map<String, String> params = new HashMap<>(query);
            for (int i = 2; i < segments.size(); i += 2) {
                if (!segments.get(i).isEmpty()) {
                    params.put(segments.get(i), i + 1 < segments.size() ? segments.get(i + 1) : "");
                }
            }
            params.putAll(bodyParams(exchange.getRequestBody()));
            send(exchange, 200, api.call(endpoint, params));
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The body as a JSON object (every string field form-decoded, and also kept as sent under
     * "raw:" + key), else as form fields.
     */
    private static Map<String, String> bodyParams(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        String text = buffer.toString(StandardCharsets.UTF_8).trim();
        Map<String, String> params = new HashMap<>();
        if (text.isEmpty()) {
            return params;
        }
        if (text.startsWith("{")) {
            try {
                JSONObject body = new JSONObject(text);
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = body.opt(key);
                    String sent = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
                    params.put(key, value instanceof String ? decode(sent, true) : sent);
                    params.put("raw:" + key, sent);
                }
                return params;
            } catch (JSONException e) {
                // not JSON after all: try form fields
            }
        }
        return formParams(text);
    }

    private static Map<String, String> formParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq), true), decode(pair.substring(eq + 1), true));
            }
        }
        return params;
    }

    /** Percent-decodes; with form decoding "+" is a space. Broken escapes are kept as they are. */
    private static String decode(String text, boolean form) {
        try {
            return URLDecoder.decode(form ? text : text.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- photos -----------------------------------------------------------------------------

    /** images/student|landmark|driver/<name>: a placeholder PNG for every file name the store names. */
    private void image(HttpExchange exchange, List<String> segments) throws IOException {
        boolean known = false;
        if (segments.size() == 3 && !segments.get(2).isEmpty()) {
            String folder = segments.get(1);
            String name = segments.get(2);
            synchronized (store) {
                if (folder.equals("student")) {
                    known = Store.find(store.students, "photo", name) != null;
                } else if (folder.equals("landmark")) {
                    known = Store.find(store.students, "landmark_img", name) != null;
                } else if (folder.equals("driver")) {
                    known = Store.find(store.drivers, "photo", name) != null;
                }
            }
        }
        if (!known) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] png = placeholderPng(segments.get(2).hashCode(), 64);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** A solid square PNG (8-bit RGB) whose light colour comes from the seed number. */
    static byte[] placeholderPng(int seed, int size) throws IOException {
        byte r = (byte) (128 + ((seed >> 16) & 0x7f));
        byte g = (byte) (128 + ((seed >> 8) & 0x7f));
        byte b = (byte) (128 + (seed & 0x7f));
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, size);
        writeInt(header, size);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(png, data.length);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---- directions -------------------------------------------------------------------------

    /**
     * A path from origin to destination ("lat,lng" each): along the latitude first to a corner,
     * then along the longitude, with points between, in the shape DirectionFinder reads.
     */
    static JSONObject directions(String origin, String destination) throws JSONException {
        double[] from = point(origin);
        double[] to = point(destination);
        if (from == null || to == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
        double[] corner = {to[0], from[1]};
        JSONArray path = new JSONArray();
        path.put(latLng(from));
        for (double[][] leg : new double[][][] {{from, corner}, {corner, to}}) {
            if (leg[0][0] == leg[1][0] && leg[0][1] == leg[1][1]) {
                continue;
            }
            for (int i = 1; i <= 4; i++) {
                double f = i / 4.0;
                path.put(latLng(new double[] {leg[0][0] + (leg[1][0] - leg[0][0]) * f,
                    leg[0][1] + (leg[1][1] - leg[0][1]) * f}));
            }
        }
        if (path.length() == 1) {
            path.put(latLng(to));
        }
        JSONObject legs = new JSONObject().put("start_location", latLng(from)).put("end_location", latLng(to));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(legs)).put("overview_path", path);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", Math.round(p[0] * 1e7) / 1e7).put("lng", Math.round(p[1] * 1e7) / 1e7);
    }
}
