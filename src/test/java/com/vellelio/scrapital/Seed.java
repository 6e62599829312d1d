package com.vellelio.scrapital;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.state.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import server.BackEnd;

/**
 * What the tests start from, stored through the back end's stand-in: users, their publications,
 * the session a login leaves, and the main screen with its drawer.
 */
final class Seed {
    private static final Map<String, String> emails = new HashMap<>();

    private Seed() {
    }

    /** A new user, with the account data buying needs when complete; answers id_user, as log-in gives it. */
    static String user(String name, boolean complete) throws Exception {
        TestBackEnd.post("registro", "register_username", name, "register_email", name + "@correo.mx",
                "register_password", "secreta123");
        String id = TestBackEnd.post("login", "email", name, "password", "secreta123").getString("id_user");
        emails.put(id, name + "@correo.mx");
        if (complete) {
            TestBackEnd.post("mi_cuenta", "id_user", id, "name", "Ana", "lastname", "Ruiz", "address", "Juarez 10",
                    "phone", "3312345678", "contries", "MX", "states", "JAL", "city", "Guadalajara", "zipcode", "44100");
        }
        return id;
    }

    /** The session as the login leaves it, with nothing left from another screen. */
    static void login(String id) {
        AppState session = AppState.getInstance();
        session.setUserId(id);
        session.setEmail(emails.get(id));
        session.setLocale("es_MX");
        session.setSubject("false");
        session.setDrawerItemId(0);
        session.setWishlist(null);
        session.setResidentialProducts(null);
        session.setGridProducts(null);
        session.setSellerId(null);
        session.setCurrentPublicationId(null);
    }

    /** Starts the back end with a new user "ana1" signed in, without account data; answers id_user. */
    static String signIn() throws Exception {
        TestBackEnd.start();
        String id = user("ana1", false);
        login(id);
        return id;
    }

    /**
     * The main screen, as log in (intent null) or a notification's tap opens it for the session,
     * once its start-up tasks are done.
     */
    static MainActivity mainScreen(Intent intent) {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).initializeDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestBackEnd.settle();
        return main;
    }

    /** Picks a drawer entry of the main screen, as a tap on its row does; answers what the frame then shows. */
    static Fragment choose(MainActivity main, int entry) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(entry, 0);
        TestBackEnd.settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** A "simple" or "auction" PET publication: 100 kg at $150 (auctions from $100, $500 direct); extra fields last. */
    static JSONObject industrial(String user, String title, String type, String... extra) throws Exception {
        TestBackEnd.post("publicacion", join(new String[] {"id_user", user, "choose-category", "1",
                "choose-subcategory", "10", "publication-title", title, "description", "Material limpio",
                "quantity-available", "100", "publication-price", "150", "choose-currency", "1", "choose-unit", "1",
                "choose-unit-quantity", "1", "location", "Guadalajara, Jalisco, Mexico", "publication-type", type,
                "complete_lot", "true", "start-price", "100", "direct-price", "500", "pass-min", "10",
                "publish_like_future", "true", "perform_start_date", "25/01/01", "perform_finish_date", "25/02/01"}, extra));
        return newest(user);
    }

    /** A residential listing of cans at a price, or taking offers when price is null. */
    static JSONObject residential(String user, String title, String price) throws Exception {
        String[] fields = {"id_user", user, "choose-category", "7", "choose-subcategory", "20", "publication-title", title,
                "description", "Latas limpias", "quantity-available", "5", "choose-unit-quantity", "1",
                "location", "Zapopan, Jalisco, Mexico", "harvest_hour", "9 a 12"};
        TestBackEnd.post("publicacion_residencial", price == null ? join(fields, "type_price", "get_offers")
                : join(fields, "type_price", "enable_price", "simple_price_input", price, "choose-currency", "1"));
        return newest(user);
    }

    /** The user's newest publication, as the server lists it (obten_mis_productos answers a bare array). */
    private static JSONObject newest(String user) throws Exception {
        URLConnection connection = new URL(BackEnd.baseUrl() + "/api/obten_mis_productos").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("id_user=" + user).getBytes("UTF-8"));
        return new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject(0);
    }

    private static String[] join(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
