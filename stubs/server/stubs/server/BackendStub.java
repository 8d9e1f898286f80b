// Stand-in for the app's backend (http://backend.example:8080/inteliscope/) used by tests; it is not the real
// server. Accounts, tokens, verification codes and uploads live in memory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    public static final int PORT = 8080;
    private static final String BASE = "/inteliscope/";

    private static BackendStub sRunning;

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final Random mRandom = new Random();
    private final Map<String, Account> mAccounts = new HashMap<>();      // email > account
    private final Map<String, String> mTokens = new HashMap<>();         // issued token > email
    private final Map<String, String> mFacebookTokens = new HashMap<>(); // Facebook token > email
    private final Map<String, String> mCodes = new HashMap<>();          // open verification code > email
    private final Map<String, String> mMailedCodes = new HashMap<>();    // email > last code mailed
    private final List<Upload> mUploads = new ArrayList<>();

    public static class Account {
        public final String email;
        public final String name;
        public final String type;
        public final String product;
        public String password;

        Account(String email, String name, String password, String type, String product) {
            this.email = email;
            this.name = name;
            this.password = password;
            this.type = type;
            this.product = product;
        }
    }

    public static class Upload {
        public final String email;
        public final boolean facebook;
        /** Text parts: bumper_type, upload_type, title, description, tags, category, width, height. */
        public final Map<String, String> fields;
        /** File parts: file (the video), metadata. */
        public final Map<String, byte[]> files;

        Upload(String email, boolean facebook, Map<String, String> fields, Map<String, byte[]> files) {
            this.email = email;
            this.facebook = facebook;
            this.fields = fields;
            this.files = files;
        }
    }

    /** Starts the server on 127.0.0.1:8080, or returns the one already running. */
    public static synchronized BackendStub start() throws IOException {
        if (sRunning == null) {
            sRunning = new BackendStub();
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    private BackendStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext(BASE, this::handle);
        mServer.start();
    }

    public synchronized void reset() {
        mAccounts.clear();
        mTokens.clear();
        mFacebookTokens.clear();
        mCodes.clear();
        mMailedCodes.clear();
        mUploads.clear();
    }

    /** An account that exists before the run, as if registered earlier. */
    public synchronized void addAccount(String email, String name, String password, String type, String product) {
        mAccounts.put(email, new Account(email, name, password, type, product));
    }

    public synchronized Account account(String email) {
        return mAccounts.get(email);
    }

    /**
     * What the real backend learns from Facebook: whose Facebook access token this is. A "Facebook TOKEN"
     * header is accepted when the token belongs to an email that has an account here.
     */
    public synchronized void addFacebookToken(String token, String email) {
        mFacebookTokens.put(token, email);
    }

    /** The last verification code "mailed" to this email, or null. */
    public synchronized String lastCodeFor(String email) {
        return mMailedCodes.get(email);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(mUploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            switch (path) {
                case "user/check":
                    check(exchange, json(body));
                    break;
                case "user/register":
                    register(exchange, json(body));
                    break;
                case "user/login":
                    login(exchange, json(body));
                    break;
                case "user/reset-password":
                    resetPassword(exchange, json(body));
                    break;
                case "user/change-password":
                    changePassword(exchange, json(body));
                    break;
                case "file/upload":
                    upload(exchange, body);
                    break;
                default:
                    send(exchange, 404, null);
            }
        } catch (JsonParseException | IllegalArgumentException e) {
            send(exchange, 400, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized void check(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("is_registered", mAccounts.containsKey(text(request, "email")));
        send(exchange, 200, reply);
    }

    private synchronized void register(HttpExchange exchange, JsonObject request) throws IOException {
        String email = text(request, "email");
        String name = text(request, "name");
        String password = text(request, "password");
        String type = text(request, "type");
        String product = text(request, "product");
        if (isEmpty(email) || isEmpty(name) || isEmpty(password) || isEmpty(type) || isEmpty(product)
                || mAccounts.containsKey(email)) {
            send(exchange, 400, null);
            return;
        }
        mAccounts.put(email, new Account(email, name, password, type, product));
        send(exchange, 200, tokenReply(email));
    }

    private synchronized void login(HttpExchange exchange, JsonObject request) throws IOException {
        Account account = mAccounts.get(text(request, "email"));
        if (account == null || !account.password.equals(text(request, "password"))) {
            send(exchange, 401, null);
            return;
        }
        send(exchange, 200, tokenReply(account.email));
    }

    private synchronized void resetPassword(HttpExchange exchange, JsonObject request) throws IOException {
        String email = text(request, "email");
        if (!mAccounts.containsKey(email)) {
            send(exchange, 404, null);
            return;
        }
        mCodes.values().remove(email);
        String code;
        do {
            code = String.format("%06d", mRandom.nextInt(1000000));
        } while (mCodes.containsKey(code));
        mCodes.put(code, email);
        mMailedCodes.put(email, code);
        System.out.println("BackendStub: mailed verification code " + code + " to " + email);
        send(exchange, 200, null);
    }

    private synchronized void changePassword(HttpExchange exchange, JsonObject request) throws IOException {
        String email = mCodes.get(text(request, "verification_code"));
        String password = text(request, "password");
        if (email == null || isEmpty(password)) {
            send(exchange, 400, null);
            return;
        }
        mCodes.remove(text(request, "verification_code"));
        mAccounts.get(email).password = password;
        send(exchange, 200, tokenReply(email));
    }

    private synchronized void upload(HttpExchange exchange, byte[] body) throws IOException {
        // Header: "Plain TOKEN" or "Facebook TOKEN".
        String[] auth = String.valueOf(exchange.getRequestHeaders().getFirst("Auth-Token")).split(" ", 2);
        String email = null;
        if (auth.length == 2 && auth[0].equals("Plain")) {
            email = mTokens.get(auth[1]);
        } else if (auth.length == 2 && auth[0].equals("Facebook")) {
            email = mFacebookTokens.get(auth[1]);
        }
        if (email == null || !mAccounts.containsKey(email)) {
            send(exchange, 401, null);
            return;
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            send(exchange, 400, null);
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        readParts(body, boundary.group(1), fields, files);
        if (!files.containsKey("file") || !files.containsKey("metadata")) {
            send(exchange, 400, null);
            return;
        }
        mUploads.add(new Upload(email, auth[0].equals("Facebook"), fields, files));
        send(exchange, 200, null);
    }

    /** Splits a multipart/form-data body; parts with a filename go to files, the others to fields. */
    private static void readParts(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the string split.
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = all.split(Pattern.quote("\r\n--" + boundary), -1);
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            int headersEnd = chunks[i].indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without headers");
            }
            String headers = chunks[i].substring(0, headersEnd);
            byte[] content = chunks[i].substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerParam(headers, "name");
            if (headerParam(headers, "filename") != null) {
                files.put(name, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher matcher = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private JsonObject tokenReply(String email) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, email);
        JsonObject reply = new JsonObject();
        reply.addProperty("auth_token", token);
        return reply;
    }

    private JsonObject json(byte[] body) {
        JsonObject object = mGson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return object != null ? object : new JsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
