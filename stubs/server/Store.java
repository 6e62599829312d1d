/*
 * Stand-in for the app's back end: the in-memory store. It holds the reference data of data.json
 * (categories, currencies, units, carriers, add-ons, maps, marketplace articles, credit packages)
 * and everything the app sends (users, publications, bids, offers, sales, questions, favourites,
 * credit movements), and turns stored rows into the JSON the client reads.
 * Not thread-safe on its own: BackEnd calls it under one lock.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final String SPANISH = "spanish", ENGLISH = "english", RESIDENTIAL = "residendial";
    static final long DAY = 24L * 60 * 60 * 1000;

    final JSONObject data;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Pub> pubs = new LinkedHashMap<>();
    final List<Bid> bids = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    final List<Sale> sales = new ArrayList<>();
    final List<Question> questions = new ArrayList<>();
    final List<Credit> credits = new ArrayList<>();
    final Map<Integer, Set<Integer>> wishlist = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Integer> payments = new HashMap<>();   // PayPal payment id -> user credited
    final List<JSONObject> events = new ArrayList<>();
    private int seq;

    Store(JSONObject data) {
        this.data = data;
    }

    /** One counter for every id the server hands out, so ids are plain positive integers. */
    int next() {
        return ++seq;
    }

    static final class User {
        int id;
        String username, email, password, firebaseId;
        long created;
        boolean giftMapUsed;
        JSONObject profile;                                     // null until URL_MI_CUENTA saves one
        final Map<Integer, Long> maps = new HashMap<>();       // id_map -> expiry
    }

    static final class Pub {
        int id, user, cat, sub, currency, unit, quantityUnit, startCurrency, startUnit, quantity;
        String type, title, description, location, country, state, city, minPurchase, packDetails, harvestHour,
                typePrice, performStart, performFinish, slug;
        final String[] img = new String[4];
        double lat, lon, price, startOffer, directPrice, passMin;
        boolean open = true, finishReached, future, settled;
        long date, dateEnd;
        final List<Integer> carriers = new ArrayList<>();
        final Set<Integer> addons = new TreeSet<>();

        boolean residential() {
            return RESIDENTIAL.equals(type);
        }

        boolean active() {
            return open && dateEnd > System.currentTimeMillis();
        }
    }

    static final class Bid {
        int id, pub, user;
        double amount;
    }

    static final class Offer {
        int id, pub, user;
        double amount;
        String status = "WAITING";
    }

    static final class Sale {
        int id, pub, buyer, seller;
        double price;
        long time;
        final JSONObject rating = new JSONObject();   // seller_* and buyer_* keys once rated
    }

    static final class Question {
        int id, pub, user;
        String text, answer;
    }

    static final class Credit {
        int id, user, credits;
        long time;
        String operation;
        Integer pub, addon;
        Object title;      // a text, or a {spanish, english} name from the reference data
    }

    // ---------------------------------------------------------------- reference data

    JSONArray table(String name) {
        return data.optJSONArray(name);
    }

    int setting(String name) {
        return data.optInt(name);
    }

    List<JSONObject> rows(String table) {
        JSONArray rows = table(table);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.optJSONObject(i));
        return out;
    }

    /** The row of a reference table whose key holds the id, or null. */
    JSONObject find(String table, String key, Object id) {
        for (JSONObject row : rows(table)) if (row.optString(key).equals(String.valueOf(id))) return row;
        return null;
    }

    /** A value in the wanted language: names in data.json are {spanish, english} objects. */
    static String tr(Object value, String lang) {
        if (value instanceof JSONObject) return ((JSONObject) value).optString(lang, null);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    static String tr(JSONObject row, String key, String lang) {
        return row == null ? null : tr(row.opt(key), lang);
    }

    /** A copy of a reference row with every {spanish, english} value put in one language. */
    static JSONObject localize(JSONObject row, String lang) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = row.opt(key);
            out.put(key, value instanceof JSONObject ? tr(value, lang) : value);
        }
        return out;
    }

    /** The add-on cost for this user: add-on 2 is free during the free trial. */
    int addonCost(User u, int addon) {
        return addon == 2 && freeTrial(u) ? 0 : find("addons", "id_addon", addon).optInt("credits");
    }

    boolean freeTrial(User u) {
        return System.currentTimeMillis() - u.created < setting("free_trial_days") * DAY;
    }

    /** Map description in the form the client splits on ':': intro, then industrial and residential tags. */
    String mapDescription(JSONObject map, String lang) throws JSONException {
        StringBuilder industry = new StringBuilder(), home = new StringBuilder();
        JSONArray subs = map.getJSONArray("subcategories");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = find("subcategories", "id_sub", subs.get(i));
            JSONObject cat = find("categories", "id_cat", sub.getString("id_cat"));
            String name = tr(sub, "sub", lang).replace(":", " ");
            ("RESIDENTIAL".equals(cat.getString("type")) ? home : industry).append("<li>").append(name).append("</li>\n");
        }
        String text = "<p>" + tr(map, "intro", lang).replace(":", " ") + "</p>:<ul>\n" + industry + "</ul>";
        return home.length() == 0 ? text : text + ":<ul>\n" + home + "</ul>";
    }

    // ---------------------------------------------------------------- users and credits

    User userByLogin(String name) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(name) || u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    int balance(int user) {
        int sum = 0;
        for (Credit c : credits) if (c.user == user) sum += c.credits;
        return sum;
    }

    void credit(int user, int amount, String operation, Integer pub, Integer addon, Object title) {
        Credit c = new Credit();
        c.id = next();
        c.user = user;
        c.credits = amount;
        c.time = System.currentTimeMillis();
        c.operation = operation;
        c.pub = pub;
        c.addon = addon;
        c.title = title;
        credits.add(c);
    }

    /** Seller rating: mean of the three seller_* scores over the rated sales, "0" when unrated. */
    String rating(int seller) throws JSONException {
        double sum = 0;
        int n = 0;
        for (Sale s : sales)
            if (s.seller == seller && s.rating.has("seller_atention")) {
                sum += s.rating.getDouble("seller_atention") + s.rating.getDouble("seller_delivery")
                        + s.rating.getDouble("seller_product");
                n += 3;
            }
        return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
    }

    String username(int id) {
        User u = users.get(id);
        return u == null ? null : u.username;
    }

    // ---------------------------------------------------------------- publications

    Pub pubBySlug(String slug) {
        for (Pub p : pubs.values()) if (p.slug.equals(slug)) return p;
        return null;
    }

    Double lastBid(int pub) {
        Double best = null;
        for (Bid b : bids) if (b.pub == pub && (best == null || b.amount > best)) best = b.amount;
        return best;
    }

    Sale sale(Pub p, int buyer, double price) {
        Sale s = new Sale();
        s.id = next();
        s.pub = p.id;
        s.buyer = buyer;
        s.seller = p.user;
        s.price = price;
        s.time = System.currentTimeMillis();
        sales.add(s);
        return s;
    }

    /** An auction that ended with bids is sold to the highest bid, once. */
    void settleAuctions() {
        long now = System.currentTimeMillis();
        for (Pub p : pubs.values()) {
            if (!"auction".equals(p.type) || p.settled || p.dateEnd > now) continue;
            Bid top = null;
            for (Bid b : bids) if (b.pub == p.id && (top == null || b.amount > top.amount)) top = b;
            if (top == null) continue;
            sale(p, top.user, top.amount);
            p.settled = true;
        }
    }

    /** Every key the client reads from a publication, in one superset for all the list endpoints. */
    JSONObject pubJson(Pub p, String lang) throws JSONException {
        JSONObject cat = find("categories", "id_cat", p.cat), sub = find("subcategories", "id_sub", p.sub);
        JSONObject cur = find("currencies", "id_currency", p.currency), unit = find("units", "id_unit", p.unit);
        JSONObject qUnit = find("units", "id_unit", p.quantityUnit);
        JSONObject sCur = find("currencies", "id_currency", p.startCurrency), sUnit = find("units", "id_unit", p.startUnit);
        boolean auction = "auction".equals(p.type);
        Double last = lastBid(p.id);
        return obj("id_publishing", p.id, "id_user", p.user, "id_category", p.cat, "id_subcategory", p.sub,
                "cat", tr(cat, "cat", lang), "sub", tr(sub, "sub", lang), "cat_lang", lang,
                "cat_slug", tr(cat, "cat_slug", lang), "sub_slug", tr(sub, "sub_slug", lang),
                "title_publishing", p.title, "description_publishing", p.description,
                "img_publishing1", p.img[0], "img_publishing2", p.img[1], "img_publishing3", p.img[2],
                "img_publishing4", p.img[3], "location", p.location, "country", p.country, "state", p.state,
                "city", p.city, "latitude", String.valueOf(p.lat), "longitude", String.valueOf(p.lon),
                "price", money(p.price), "sign", tr(cur, "sign", lang), "currency", tr(cur, "name", lang),
                "unit", tr(unit, "short_name", lang), "short_name", tr(qUnit, "short_name", lang),
                "quantity_available", p.quantity, "min_purchase", p.minPurchase, "pack_details", p.packDetails, "type_price", p.typePrice,
                "harvest_hour", p.harvestHour, "date", date(p.date), "date_start", date(p.date),
                "date_end", date(p.dateEnd), "slug", p.slug, "status", p.open ? "1" : "0",
                "publication_type", p.type,
                "start_offer", auction ? money(p.startOffer) : p.residential() ? (p.active() ? "1" : "0") : null,
                "acution_currency_sign", tr(sCur, "sign", lang), "auction_currency", tr(sCur, "name", lang),
                "auction_unit_name", tr(sUnit, "name", lang), "auction_unit_short_name", tr(sUnit, "short_name", lang),
                "direct_selling_price", auction ? money(p.directPrice) : null,
                "min_offer_mount", auction ? money(p.passMin) : null, "finish_price_reached", p.finishReached ? "1" : "0",
                "is_future", p.future ? "1" : "0", "perform_start_date", p.performStart,
                "perform_finish_date", p.performFinish, "last_bid", last == null ? null : money(last));
    }

    /** The detail (URL_DETALLE_PRODUCTO, URL_OBTEN_PUBLICACION_RESIDENCIAL): list keys plus seller and offers. */
    JSONObject detailJson(Pub p, String lang) throws JSONException {
        JSONObject o = pubJson(p, lang);
        o.put("username", username(p.user));
        o.put("calificacion", rating(p.user));
        o.put("tieneofertas", offered(p.id));
        JSONObject carriers = new JSONObject();
        for (int id : p.carriers) {
            JSONObject c = find("carriers", "id_carrier", id);
            if (c != null) carriers.put(String.valueOf(carriers.length() + 1), obj("imagen", c.getString("image_path"), "url", c.getString("url_carrier")));
        }
        o.put("carriers", carriers);
        return o;
    }

    /** The ids of the bids and offers made on a publication (the client only counts them). */
    JSONArray offered(int pub) {
        JSONArray ids = new JSONArray();
        for (Bid b : bids) if (b.pub == pub) ids.put(b.id);
        for (Offer f : offers) if (f.pub == pub) ids.put(f.id);
        return ids;
    }

    static final String[] RATING_KEYS = {"seller_atention", "seller_delivery", "seller_product", "seller_comment1",
            "seller_comment2", "buyer_comunication", "buyer_payment", "buyer_comment1", "buyer_comment2"};

    /** A row of URL_COMPRAS_VENTAS_RECIENTES. */
    JSONObject saleJson(Sale s, String lang) throws JSONException {
        Pub p = pubs.get(s.pub);
        JSONObject pj = pubJson(p, lang);
        JSONObject o = obj("id_sell", s.id, "id_publishing", s.pub, "id_user_buyer", s.buyer, "id_user_seller", s.seller,
                "datetime", date(s.time), "price", money(s.price),
                "seller", username(s.seller), "buyer", username(s.buyer), "title_publishing", p.title,
                "publication_type", p.type, "img1", p.img[0], "img2", p.img[1], "img3", p.img[2], "img4", p.img[3],
                "auction_currency_sign", pj.get("acution_currency_sign"), "cat_lang", lang);
        for (String key : new String[] {"sign", "currency", "unit", "auction_currency", "auction_unit_short_name", "direct_selling_price"})
            o.put(key, pj.get(key));
        for (String key : RATING_KEYS) o.put(key, s.rating.has(key) ? s.rating.get(key) : JSONObject.NULL);
        return o;
    }

    JSONObject questionJson(Question q) throws JSONException {
        return obj("id_question", q.id, "question", q.text, "answer", q.answer, "username", username(q.user),
                "title_publishing", pubs.get(q.pub).title);
    }

    // ---------------------------------------------------------------- small helpers

    /** A JSON object from alternating keys and values; null becomes JSON null, integers become digit text. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.put((String) kv[i], v == null ? JSONObject.NULL : v instanceof Integer ? v.toString() : v);
        }
        return o;
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static double number(String text, double fallback) {
        try {
            return text == null ? fallback : Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The end of the day given as yyyy/M/d, yy/MM/dd or yyyy-MM-dd; the fallback when it is none of them. */
    static long endOfDay(String text, long fallback) {
        if (text == null) return fallback;
        try {
            String[] d = text.trim().split("[/\\- ]");
            int year = Integer.parseInt(d[0]);
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year < 100 ? 2000 + year : year, Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]), 23, 59, 59);
            return c.getTimeInMillis();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Carrier ids from a JSON array text such as ["3","7"]; anything else gives none. */
    static List<Integer> ids(String jsonArray) {
        List<Integer> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(jsonArray);
            for (int i = 0; i < a.length(); i++) out.add(Integer.parseInt(a.getString(i).trim()));
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            return out;
        }
        return out;
    }

    Set<Integer> wishlist(int user) {
        Set<Integer> set = wishlist.get(user);
        if (set == null) wishlist.put(user, set = new LinkedHashSet<>());
        return set;
    }
}
