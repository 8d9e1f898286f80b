// Stand-in for the weather service (https://api.openweathermap.org/data/2.5/weather) used by tests; it is not
// the real service. It answers the wind of the nearest observation a run has given it, over TLS with a
// certificate of its own that it makes this JVM trust.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherStub {
    public static final int PORT = 443;
    private static final String HOST = "api.openweathermap.org";
    private static final String PATH = "/data/2.5/weather";
    private static final char[] PASSWORD = "weather-stub".toCharArray();

    private static WeatherStub sRunning;

    private final HttpsServer mServer;
    private final List<double[]> mObservations = new ArrayList<>(); // {lat, lon, speed, deg}

    /** Starts the server on 127.0.0.1:443, or returns the one already running. */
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
        File keyStore = keyStore();
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The app's clients trust the JVM's default trust store: that is this certificate now.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** A key and self-signed certificate for the service's host name, made once per build by keytool. */
    private static File keyStore() throws IOException {
        File keyStore = new File(System.getProperty("build.dir", "target"), "weather-stub.p12");
        if (keyStore.exists()) {
            return keyStore;
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "weather", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD))
                .inheritIO().start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return keyStore;
    }

    public synchronized void reset() {
        mObservations.clear();
    }

    /**
     * Wind at a place: speed in mph (the app asks for imperial units), direction in degrees, or NaN
     * for calm wind, which the reply gives without a direction.
     */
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
            // Any non-empty appid is accepted here, while the real service answers 401 "Invalid
            // API key" for a key it does not know.
            if (query.get("appid") == null || query.get("appid").isEmpty()) {
                send(exchange, 401, "Invalid API key");
                return;
            }
            double[] nearest;
            try {
                // Only lat and lon are read, so a request that names the place by q, id or zip
                // gets 400 here, though the real service can look places up those ways.
                nearest = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "Nothing to geocode");
                return;
            }
            // The real service answers for any valid coordinates, but here a run that has added no
            // observation gets 404.
            if (nearest == null) {
                send(exchange, 404, "No observation");
                return;
            }
            JsonObject wind = new JsonObject();
            // The speed goes out exactly as stored whatever the units parameter asks for, while
            // the real service converts it (metres per second by default, miles per hour for
            // imperial).
            wind.addProperty("speed", nearest[2]);
            if (!Double.isNaN(nearest[3])) {
                wind.addProperty("deg", nearest[3]);
            }
            // The reply carries only wind, while the real service also sends coord, weather, main,
            // name and other fields.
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
