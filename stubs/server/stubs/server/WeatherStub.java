// Stand-in for the weather service (http://api.openweathermap.org/data/2.5/weather) used by tests; it is not
// the real service. It answers the wind of the nearest observation a run has given it.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherStub {
    public static final int PORT = 80;
    private static final String PATH = "/data/2.5/weather";

    private static WeatherStub sRunning;

    private final HttpServer mServer;
    private final List<double[]> mObservations = new ArrayList<>(); // {lat, lon, speed, deg}

    /** Starts the server on 127.0.0.1:80, or returns the one already running. */
    public static synchronized WeatherStub start() throws IOException {
        if (sRunning == null) {
            sRunning = new WeatherStub();
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    private WeatherStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public synchronized void reset() {
        mObservations.clear();
    }

    /** Wind at a place: speed in mph (the app asks for imperial units), direction in degrees. */
    public synchronized void addObservation(double lat, double lon, double speed, double deg) {
        mObservations.add(new double[] {lat, lon, speed, deg});
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "Not found");
                return;
            }
            if (query.get("appid") == null || query.get("appid").isEmpty()) {
                send(exchange, 401, "Invalid API key");
                return;
            }
            double[] nearest;
            try {
                nearest = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "Nothing to geocode");
                return;
            }
            if (nearest == null) {
                send(exchange, 404, "No observation");
                return;
            }
            JsonObject wind = new JsonObject();
            wind.addProperty("speed", nearest[2]);
            wind.addProperty("deg", nearest[3]);
            JsonObject reply = new JsonObject();
            reply.add("wind", wind);
            send(exchange, 200, reply);
        } finally {
            exchange.close();
        }
    }

    private synchronized double[] nearest(double lat, double lon) {
        double[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (double[] observation : mObservations) {
            // Flat-earth distance, good enough to pick the closest point.
            double dLat = observation[0] - lat;
            double dLon = (observation[1] - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = observation;
            }
        }
        return best;
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("cod", status);
        reply.addProperty("message", message);
        send(exchange, status, reply);
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
