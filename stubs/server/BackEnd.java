/*
 * Stand-in for the app's back end, which cannot be had: a small HTTP server on the JDK's own
 * com.sun.net.httpserver that keeps in memory what the app sends and answers from it and from the
 * reference data in data.json. It follows shared/notes/endpoints.md (the client's conventions: always
 * HTTP 200, form POSTs, literal "null" as absent, ids as plain digits, dates yyyy-MM-dd HH:mm:ss,
 * prices with two decimals as text).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.BackEnd -Dexec.classpathScope=compile
 * Tests: BackEnd.start() (idempotent, returns the base URL); BackEnd.reset() empties the stored state.
 *
 * Settings (system property, else environment variable, else default):
 *   backend.host / BACKEND_HOST   host to bind and to put in the base URL     (localhost)
 *   backend.port / BACKEND_PORT   port                                         (8765)
 *   backend.dir  / BACKEND_DIR    folder of data.json, placeholder.png, aviso.html, terminos.html
 *                                 (stubs/server, relative to the project root; the class path is tried next)
 *
 * Paths: R.string.URL_FOO_BAR -> /api/foo_bar. Images: /img/ (URL_IMAGENES), /img/productos/ (uploads),
 * /img/carriers/, /img/marketplace/; a missing image answers placeholder.png, a ".../null" one 404.
 * Pages: /aviso.html (txt_url_aviso), /terminos.html (txt_url_terminos).
 *
 * Buying credits: URL_CONFIRMA_PAGO and URL_PAGO_MERCADOPAGO add a package's credits only when
 * BackEnd.paymentCheck confirms the payment. Its default confirms only a PayPal payment that the
 * PayPal stand-in's payment screen confirmed (its Ledger, written only after a test asked it to);
 * every other payment is refused.
 *
 * Endpoints that no existing client class calls (endpoints.md section 3), all form POSTs that answer
 * {"success":bool,"message":"..."} plus the keys named here:
 *   login                  email (or user name), password -> id_user, username, email, session_id,
 *                          new_maps ("0" while the free map is unused), promo_date (bool: in the
 *                          free trial)
 *   oferta                 id_user, id_publicacion, oferta          bid on an auction
 *   compra                 id_user, id_publicacion, cantidad (optional)   buy now (simple, or auction direct price)
 *   obten_ofertas_residencial  id_user, id_publicacion -> offers [{id_offer, id_user, username, offer, status,
 *                          datetime}], selected (index of the ACCEPTED offer or -1); owner only
 *   oferta_residencial     id_user, id_publicacion, oferta          offer on a residential listing
 *   responde_oferta        id_user, id_oferta, respuesta ("1" accept, "0" reject)
 *   compra_residencial     id_user, id_publicacion                  buy a fixed-price residential listing
 *   favorito               id_user, id_publicacion ("42" or "42/simple") -> favorite (bool); toggles
 *   cancela_publicacion    id_user, id_publicacion, tipo            owner only
 *   envia_pregunta         id_user, id_publicacion, pregunta
 *   obten_preguntas_publicacion  slug -> questions [{id_question, question, answer, username, id_user,
 *                          id_publishing, title_publishing, slug, date, answer_date}]
 *   obten_preguntas_vendedor     id_user -> questions (same items), unanswered ones on the user's publications
 *   envia_respuesta        id_user, id_pregunta, respuesta          owner of the publication only
 *   califica               id_user, id_sell, tipo (COMPRADOR rates the seller: atencion, envio, calidad;
 *                          VENDEDOR rates the buyer: comunicacion, pago), comentario
 *   edita_publicacion      id_user, id_publicacion, titulo, descripcion, precio   owner, no bids/offers
 *   publicacion_activa     id_publicacion, tipo -> success true when open and not ended
 *   addons                 idioma, id_user -> addons [{id_addon, name, credits (this user's cost), available}]
 *   paquetes_creditos      idioma -> packages [{id_package, name, credits, bonus_credits, price, currency}]
 *   confirma_pago          id_user, id_pago, monto, moneda, fecha, estado (PayPal; the package is the one
 *                          priced monto moneda, or id_paquete)
 *   pago_mercadopago       id_user, id_paquete, token, installments, issuer_id, payment_method_id
 *   track_compra_creditos  id_user, moneda, origen
 *   track_publicaciones    id_user, etapa, titulo, tipo
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackEnd {

    /** Asks the billing stand-in whether a payment of this amount really went through. */
    public interface PaymentCheck {
        boolean confirmed(String provider, String paymentId, String amount, String currency);
    }

    /** The payment-confirmation hook. The default confirms only what the PayPal stand-in's Ledger holds. */
    public static volatile PaymentCheck paymentCheck = (provider, paymentId, amount, currency) ->
            "PAYPAL".equals(provider) && PaymentActivity.Ledger.confirmed(paymentId, amount, currency);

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
            System.setProperty("backend.started", baseUrl());
        } catch (BindException e) {
            // Another class loader of this JVM (a test sandbox) already serves this address.
            if (baseUrl().equals(System.getProperty("backend.started"))) return baseUrl();
            throw new UncheckedIOException(e);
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
        return new java.util.ArrayList<>(api.store.events);
    }

    /** For tests: the push token the app registered for a user (agrega_firebaseid), or null. */
    public static synchronized String firebaseId(int userId) {
        Store.User u = api.store.users.get(userId);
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
                    upload = path.startsWith("/img/productos/") ? api.store.images.get(name) : null;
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

    /** A request: form fields of the body and the query string, and the raw body. */
    static final class Req {
        final String body;
        private final Map<String, String> form = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("application/json")) parse(body);
        }

        private void parse(String encoded) throws UnsupportedEncodingException {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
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
            return "true".equals(p(key)) || "1".equals(p(key));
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

    /** A file of this folder: from the backend.dir folder, else from the class path next to this class. */
    static byte[] file(String name) throws IOException {
        Path path = Paths.get(setting("backend.dir", "BACKEND_DIR", "stubs/server"), name);
        if (Files.isRegularFile(path)) return Files.readAllBytes(path);
        try (InputStream in = BackEnd.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing " + name + " (set backend.dir)");
            return read(in);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
