/*
 * Stand-in for the app's back end, which cannot be had: a small HTTP server on the JDK's own
 * com.sun.net.httpserver that keeps in memory what the app sends and answers from it and from the
 * reference data in data.json. It follows the client's conventions: always HTTP 200, form POSTs,
 * literal "null" as absent, ids as plain digits, dates yyyy-MM-dd HH:mm:ss, prices with two
 * decimals as text.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.BackEnd -Dexec.classpathScope=compile
 * Tests: BackEnd.start() (idempotent, returns the base URL); BackEnd.reset() empties the stored state.
 *
 * Settings (system property, else environment variable, else default):
 *   backend.host / BACKEND_HOST   host to bind and to put in the base URL     (localhost)
 *   backend.port / BACKEND_PORT   port                                         (8765)
 *   backend.dir  / BACKEND_DIR    folder of data.json, placeholder.png, aviso.html, terminos.html
 *                                 (stubs/server, relative to the project root)
 *
 * Paths: R.string.URL_FOO_BAR -> /api/foo_bar. Images: /img/ (URL_IMAGENES), /img/productos/ (uploads),
 * /img/carriers/, /img/marketplace/; a missing image answers placeholder.png, a ".../null" one 404.
 * Pages: /aviso.html (txt_url_aviso), /terminos.html (txt_url_terminos).
 *
 * Api's constructor lists the endpoints by path; each reads the parameters and answers the keys of
 * the client class that calls it (a task in servicios/ or a screen).
 *
 * Buying credits: URL_CONFIRMA_PAGO adds a package's credits only for a payment that the PayPal
 * stand-in's payment screen confirmed (its Ledger, written only after a test asked it to);
 * URL_PAGO_MERCADOPAGO refuses every payment, as MercadoPago can't be had here.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackEnd {

    static final String HOST = setting("backend.host", "BACKEND_HOST", "localhost");
    static final int PORT = Integer.parseInt(setting("backend.port", "BACKEND_PORT", "8765"));

    private static HttpServer http;
    private static Api api;
    private static byte[] placeholder;

    private BackEnd() {
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Back-end stand-in listening on " + start());
        Thread.currentThread().join();
    }

    public static String baseUrl() {
        return "http://" + HOST + ":" + PORT;
    }

    /** Starts the server once per JVM and returns its base URL; later calls only return the URL. */
    public static synchronized String start() {
        if (http != null) return baseUrl();
        try {
            placeholder = file("placeholder.png");
            reset();
            HttpServer h = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            h.createContext("/", BackEnd::serve);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            h.start();
            http = h;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return baseUrl();
    }

    /** Drops everything stored and reloads the reference data. */
    public static synchronized void reset() {
        try {
            api = new Api(new Store(new JSONObject(new String(file("data.json"), StandardCharsets.UTF_8))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load data.json", e);
        }
    }

    /** For tests, what the app reports that no screen shows: the events of track_*, oldest first. */
    public static synchronized java.util.List<JSONObject> events() {
        return new java.util.ArrayList<>(api.s.events);
    }

    /** For tests: the push token the app registered for a user (agrega_firebaseid), or null. */
    public static synchronized String firebaseId(int userId) {
        Store.User u = api.s.users.get(userId);
        return u == null ? null : u.firebaseId;
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Req req = new Req(ex);
                Object answer;
                synchronized (BackEnd.class) {
                    answer = api.call(path.substring(5), req);
                }
                if (answer == null) send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                byte[] upload;
                synchronized (BackEnd.class) {
                    upload = path.startsWith("/img/productos/") ? api.s.images.get(name) : null;
                }
                if (name.isEmpty() || name.equals("null")) send(ex, 404, "text/plain", new byte[0]);
                else if (upload != null) send(ex, 200, "image/jpeg", upload);
                else send(ex, 200, "image/png", placeholder);
            } else if (path.equals("/aviso.html") || path.equals("/terminos.html")) {
                send(ex, 200, "text/html; charset=utf-8", file(path.substring(1)));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException | IOException | JSONException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    ("{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A request: the form fields of the body, and the raw body. */
    static final class Req {
        final String body;
        private final Map<String, String> form = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) return;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** The field, or null when it is missing, empty or the literal text "null". */
        String p(String key) {
            String v = form.get(key);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        String p(String key, String fallback) {
            String v = p(key);
            return v == null ? fallback : v;
        }

        /** An id field; "42/simple" (a map marker title) counts as 42. -1 when absent or not a number. */
        int id(String key) {
            String v = p(key);
            if (v == null) return -1;
            try {
                return Integer.parseInt(v.split("/")[0].trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        boolean flag(String key) {
            return "true".equals(p(key));
        }

        /** spanish or english, from the language field this endpoint uses. */
        String lang(String key) {
            return Store.ENGLISH.equals(p(key)) ? Store.ENGLISH : Store.SPANISH;
        }
    }

    // ---------------------------------------------------------------- settings and files

    static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) v = System.getenv(env);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** A file of the backend.dir folder. */
    static byte[] file(String name) throws IOException {
        return Files.readAllBytes(Paths.get(setting("backend.dir", "BACKEND_DIR", "stubs/server"), name));
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
