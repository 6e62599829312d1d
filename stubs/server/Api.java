/*
 * Stand-in for the app's back end: one method per endpoint, /api/<name> for R.string.URL_<NAME>.
 * Each endpoint reads the parameters and answers the keys of the client class that calls it.
 * Every answer is built from the Store; rules kept here: credits never go below zero, the first map
 * is a gift once, credits are bought only through a confirmed payment, and nobody buys, bids on or
 * asks about their own publication.
 */
package server;

import static server.Store.DAY;
import static server.Store.ENGLISH;
import static server.Store.RESIDENTIAL;
import static server.Store.SPANISH;
import static server.Store.endOfDay;
import static server.Store.ids;
import static server.Store.money;
import static server.Store.number;
import static server.Store.obj;
import static server.Store.tr;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.BackEnd.Req;
import server.Store.Bid;
import server.Store.Offer;
import server.Store.Pub;
import server.Store.Question;
import server.Store.Sale;
import server.Store.User;

/**
 * Maps each back-end endpoint name to a handler and runs it against one shared Store. The
 * constructor fills the routes table, and call looks the name up and returns that handler's
 * answer. Handlers read request values through Req (p for text, id for numbers, lang, flag). They
 * then change the Store's users, publications, bids, offers, sales, questions and credit rows, and
 * answer with JSON built by obj, ok and fail. Handlers that spend credits compare the cost with
 * s.balance before they call s.credit with a negative amount, so a refused request leaves the
 * balance as it was. Both publish handlers build through complete and newPub, and the industrial
 * one then charges add-ons through charge.
 */
final class Api {
    /**
     * One endpoint. It gets the parsed request and returns the answer that call passes back, and a
     * JSONException raised while building that answer reaches the caller of call.
     */
    interface Handler {
        Object handle(Req r) throws JSONException;
    }

    /** The publish_* flags of URL_PUBLICACION and URL_REPUBLICACION, in add-on id order 1..5. */
    static final String[] ADDON_FLAGS = {"publish_banner", "publish_now", "publish_email_list",
            "publish_one_month_finish", "publish_get_data_offers"};
    /**
     * Profile keys that checkUserdata requires to be non-blank after trimming. user_address2 and
     * user_company are written by miCuenta but are left out here, so an empty value in either does
     * not make the profile incomplete.
     */
    static final String[] PROFILE_REQUIRED = {"name", "lastname", "user_address1", "user_city", "user_zip_code",
            "user_phone", "user_country", "user_state"};
    /**
     * Finds the first "(lat, lng)" pair, with optional spaces and minus signs. For "lat/lng:
     * (19.43,-99.13)", group 1 is "19.43" and group 2 is "-99.13".
     */
    static final Pattern LAT_LNG = Pattern.compile("\\(\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*\\)");

    /**
     * The store that every handler reads and changes. Apart from the routes table, handlers keep
     * no state of their own between calls.
     */
    final Store s;
    /**
     * Endpoint name, the part after /api/, to its handler. It is filled only in the constructor.
     */
    private final Map<String, Handler> routes = new HashMap<>();

    /**
     * The lambdas below read s when they run, not when they are registered, so s only has to be
     * set before the first call. The order of the puts does not matter unless a name is put twice,
     * in which case the later handler replaces the earlier one.
     */
    Api(Store store) {
        s = store;
        // account
        routes.put("registro", this::registro);
        routes.put("login", this::login);
        routes.put("obten_nuevo_usuario", this::nuevoUsuario);
        routes.put("check_userdata", this::checkUserdata);
        routes.put("mi_cuenta", this::miCuenta);
        routes.put("mi_cuenta_obten_datos", this::miCuentaDatos);
        routes.put("agrega_firebaseid", this::firebaseId);
        // catalogs
        routes.put("categorias", this::categorias);
        // The currencies table is sent as stored, with no localisation, unlike categories and
        // units.
        routes.put("monedas", r -> obj("currencies", s.table("currencies")));
        routes.put("unidades", this::unidades);
        routes.put("get_transportistas", r -> obj("carriers", s.table("carriers")));
        routes.put("addons", this::addons);
        // browsing
        routes.put("productos_por_subcategoria", this::porSubcategoria);
        routes.put("obten_mis_productos", this::misProductos);
        routes.put("detalle_producto", this::detalle);
        routes.put("last_bid", this::lastBid);
        routes.put("obten_publicacion_residencial", this::residencial);
        // Looks the publication up twice. An unknown id answers success false with no message, not
        // a fail() answer.
        routes.put("publicacion_activa", r -> obj("success", pub(r, "id_publicacion") != null && pub(r, "id_publicacion").active()));
        routes.put("obten_favoritos_usuario", this::favoritos);
        routes.put("favorito", this::favorito);
        routes.put("get_gps_publicaciones", this::gps);
        // publishing
        routes.put("sube_imagen", this::subeImagen);
        routes.put("publicacion", this::publicacion);
        routes.put("publicacion_residencial", this::publicacionResidencial);
        routes.put("addons_por_publicacion", this::addonsPorPublicacion);
        // One handler serves both routes. The flag sets which kind of publication the given id
        // must be.
        routes.put("republicacion", r -> republicacion(r, false));
        routes.put("republicacion_residencial", r -> republicacion(r, true));
        routes.put("cancela_publicacion", this::cancela);
        routes.put("edita_publicacion", this::edita);
        // buying, bids and offers
        routes.put("compra", r -> compra(r, false));
        routes.put("oferta", this::oferta);
        routes.put("compra_residencial", r -> compra(r, true));
        routes.put("oferta_residencial", this::ofertaResidencial);
        routes.put("obten_ofertas_residencial", this::ofertasResidencial);
        routes.put("responde_oferta", this::respondeOferta);
        routes.put("compras_ventas_recientes", this::comprasVentas);
        routes.put("califica", this::califica);
        // questions
        routes.put("envia_pregunta", this::enviaPregunta);
        routes.put("obten_preguntas_publicacion", this::preguntasPublicacion);
        routes.put("obten_preguntas_vendedor", this::preguntasVendedor);
        // Counts the questions that have no answer yet on publications owned by id_user.
        routes.put("obten_numero_preguntas", r -> obj("questions", unanswered(r.id("id_user")).size(), "success", true));
        routes.put("envia_respuesta", this::enviaRespuesta);
        // credits, maps, marketplace
        routes.put("obtener_creditos_usuario", r -> String.valueOf(s.balance(r.id("id_user"))));
        routes.put("obten_historial_creditos", this::historial);
        routes.put("paquetes_creditos", this::paquetes);
        routes.put("confirma_pago", this::confirmaPago);
        // Gives the same failure as an unconfirmed PayPal payment whatever is sent, so this route
        // never adds credits.
        routes.put("pago_mercadopago", r -> fail("El pago no está confirmado"));   // MercadoPago can't be had here
        routes.put("obten_mapas", this::mapas);
        routes.put("obten_mapas_usuario", this::mapasUsuario);
        routes.put("obten_publicaciones_mapa", this::publicacionesMapa);
        routes.put("compra_mapa", this::compraMapa);
        routes.put("obten_categorias_existentes_marketplace", this::categoriasMarketplace);
        routes.put("articulos_marketplace", this::articulos);
        routes.put("compra_marketplace", this::compraMarketplace);
        // funnel tracking
        routes.put("track_compra_creditos", r -> track(r, "id_user", "moneda", "origen"));
        routes.put("track_publicaciones", r -> track(r, "id_user", "etapa", "titulo", "tipo"));
    }

    /** The answer of an endpoint: a JSONObject, a JSONArray or a bare text; null when there is no such endpoint. */
    Object call(String name, Req r) throws JSONException {
        // An unknown name gives null, while a known handler that refuses still gives a JSON answer
        // with success false, so a caller can tell the two apart.
        Handler h = routes.get(name);
        return h == null ? null : h.handle(r);
    }

    // ---------------------------------------------------------------- account

    private Object registro(Req r) throws JSONException {
        String name = r.p("register_username"), mail = r.p("register_email"), pass = r.p("register_password");
        // Every message key starts empty, and a non-empty value marks an error. The whole object
        // is returned, so each field carries its own message, or "" when that field is fine.
        JSONObject m = obj("register_username", "", "register_email", "", "register_password", "",
                "register_name_fundation", "", "register_website_fundation", "");
        // The length bounds are inclusive: "abc" is refused, while "abcd" and a 12-character name
        // pass.
        if (name == null || name.length() < 4 || name.length() > 12) m.put("register_username", "El usuario debe tener de 4 a 12 caracteres");
        else if (s.userByLogin(name) != null) m.put("register_username", "Ese usuario ya existe");
        // The only format check is that an "@" is present, so "a@" passes.
        if (mail == null || !mail.contains("@")) m.put("register_email", "Escribe un correo válido");
        else if (s.userByLogin(mail) != null) m.put("register_email", "Ese correo ya está registrado");
        if (pass == null || pass.length() < 8) m.put("register_password", "La contraseña debe tener al menos 8 caracteres");
        // The institution name is required only when user_type is FUNDACION. The website value is
        // never checked.
        if ("FUNDACION".equals(r.p("user_type")) && r.p("register_name_fundation") == null) m.put("register_name_fundation", "Escribe el nombre de la institución");
        // register_website_fundation is not in this loop, so it can never block a registration.
        // The loop returns at the first error key, but m already holds every message found so far.
        for (String key : Arrays.asList("register_username", "register_email", "register_password", "register_name_fundation"))
            if (!m.getString(key).isEmpty()) return obj("success", false, "messages", m);
        User u = new User();
        u.id = s.next();
        u.username = name;
        u.email = mail;
        u.password = pass;
        u.created = System.currentTimeMillis();
        // The user is stored before the gift below, so the credit row refers to a user that
        // already exists.
        s.users.put(u.id, u);
        // The registration gift is the registration_credits setting. It shows in the credit
        // history with operation_name GIFT_REGISTRATION.
        s.credit(u.id, s.setting("registration_credits"), "GIFT_REGISTRATION", null, null, null);
        return obj("success", true);
    }

    private Object login(Req r) throws JSONException {
        // The email field is matched against both usernames and emails, the same lookup registro
        // uses for its duplicate checks. Surrounding spaces are trimmed first.
        User u = r.p("email") == null ? null : s.userByLogin(r.p("email").trim());
        if (u == null) return fail("Usuario no registrado");
        // equals with a missing password parameter (null) gives false, so a request without a
        // password is answered "Contraseña incorrecta".
        if (!u.password.equals(r.p("password"))) return fail("Contraseña incorrecta");
        // A fresh session_id is generated on every login and is not kept in the store. new_maps is
        // "1" once the gift map has been taken.
        return obj("success", true, "id_user", u.id, "username", u.username, "email", u.email,
                "session_id", UUID.randomUUID().toString(), "new_maps", u.giftMapUsed ? "1" : "0",
                "promo_date", s.freeTrial(u));
    }

    private Object nuevoUsuario(Req r) throws JSONException {
        // Unlike login, the email is not trimmed. An unknown email answers promo_date false.
        User u = r.p("email") == null ? null : s.userByLogin(r.p("email"));
        return obj("promo_date", u != null && s.freeTrial(u));
    }

    /** True only when the profile of URL_MI_CUENTA is complete. */
    private Object checkUserdata(Req r) throws JSONException {
        User u = user(r, "id_user");
        boolean complete = u != null && u.profile != null;
        // Once complete is false it stays false, and the && short-circuit keeps u.profile from
        // being read when the user or the profile is missing.
        for (String key : PROFILE_REQUIRED) complete = complete && !u.profile.optString(key).trim().isEmpty();
        return obj("success", complete);
    }

    private Object miCuenta(Req r) throws JSONException {
        User u = user(r, "id_user");
        if (u == null) return obj("success", false);
        // Replaces the whole profile and renames form fields to profile keys: address becomes
        // user_address1, contries becomes user_country, states becomes user_state and zipcode
        // becomes user_zip_code. A missing field is stored as "", which checkUserdata counts as
        // incomplete.
        u.profile = obj("name", r.p("name", ""), "lastname", r.p("lastname", ""), "user_address1", r.p("address", ""),
                "user_address2", r.p("address2", ""), "user_phone", r.p("phone", ""), "user_country", r.p("contries", ""),
                "user_state", r.p("states", ""), "user_city", r.p("city", ""), "user_zip_code", r.p("zipcode", ""),
                "user_company", r.p("company", ""));
        return obj("success", true);
    }

    private Object miCuentaDatos(Req r) throws JSONException {
        User u = user(r, "id_user");
        if (u == null || u.profile == null) return obj("success", false);
        JSONObject o = obj("success", true);
        // Reads back exactly the ten keys miCuenta writes. Since miCuenta always writes all ten,
        // getString finds each one.
        for (String key : new String[] {"name", "lastname", "user_address1", "user_address2", "user_phone", "user_country",
                "user_state", "user_city", "user_zip_code", "user_company"})
            o.put(key, u.profile.getString(key));
        return o;
    }

    private Object firebaseId(Req r) throws JSONException {
        // This endpoint names the user id_usuario, not id_user.
        User u = user(r, "id_usuario");
        if (u != null) u.firebaseId = r.p("firebaseid");
        return obj("success", u != null);
    }

    // ---------------------------------------------------------------- catalogs

    private Object categorias(Req r) throws JSONException {
        // The language parameter of this endpoint is named lenguaje, while most others use idioma.
        String lang = r.lang("lenguaje");
        JSONArray cats = new JSONArray(), subs = new JSONArray();
        for (JSONObject c : s.rows("categories")) cats.put(Store.localize(c, lang));
        for (JSONObject sub : s.rows("subcategories")) {
            JSONObject o = Store.localize(sub, lang);
            // Each subcategory also carries its parent category's name in the same language, found
            // through its id_cat.
            o.put("cat", tr(s.find("categories", "id_cat", sub.getString("id_cat")), "cat", lang));
            subs.put(o);
        }
        return obj("categories", cats, "subcategories", subs);
    }

    private Object unidades(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject u : s.rows("units")) out.put(Store.localize(u, r.lang("idioma")));
        return obj("units", out);
    }

    /** The add-on catalogue; credits is what this user pays (add-on 2 is free during the free trial). */
    private Object addons(Req r) throws JSONException {
        User u = user(r, "id_user");
        JSONArray out = new JSONArray();
        for (JSONObject a : s.rows("addons")) {
            int id = a.getInt("id_addon");
            // With no matching user, credits is the catalogue price as stored. Otherwise it is
            // addonCost for that user. available is always false.
            out.put(obj("id_addon", id, "name", tr(a, "name", r.lang("idioma")),
                    "credits", u == null ? a.getString("credits") : String.valueOf(s.addonCost(u, id)), "available", false));
        }
        return obj("success", true, "addons", out);
    }

    // ---------------------------------------------------------------- browsing

    /** Active industrial publications of the subcategory named in either language, in that language. */
    private Object porSubcategoria(Req r) throws JSONException {
        String name = r.p("subcategoria");
        JSONArray out = new JSONArray();
        // Spanish names are tried first. The first language with a matching subcategory sets the
        // language of every item, and break stops the search there. "Tomate" on a Spanish name
        // answers in Spanish; a name found only in English answers in English; a name found in
        // neither answers [].
        for (String lang : new String[] {SPANISH, ENGLISH}) {
            Set<Integer> subs = new HashSet<>();
            for (JSONObject sub : s.rows("subcategories"))
                if (name != null && name.trim().equalsIgnoreCase(tr(sub, "sub", lang))) subs.add(sub.getInt("id_sub"));
            if (subs.isEmpty()) continue;
            for (Pub p : newestFirst())
                if (subs.contains(p.sub) && p.active() && !p.residential()) out.put(s.pubJson(p, lang));
            break;
        }
        return out;
    }

    private Object misProductos(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (Pub p : newestFirst()) if (p.user == r.id("id_user")) out.put(s.pubJson(p, r.lang("idioma")));
        return out;
    }

    private Object detalle(Req r) throws JSONException {
        Pub p = s.pubBySlug(r.p("slug", ""));
        return p == null ? fail("Publicación no encontrada") : s.detailJson(p, r.lang("lang"));
    }

    private Object lastBid(Req r) throws JSONException {
        Pub p = s.pubBySlug(r.p("slug", ""));
        if (p == null) return fail("Publicación no encontrada");
        Double last = s.lastBid(p.id);
        // With no bids, last_bid is given null instead of an object holding offer.
        return obj("success", true, "last_bid", last == null ? null : obj("offer", money(last)));
    }

    private Object residencial(Req r) throws JSONException {
        Pub p = s.pubBySlug(r.p("slug", ""));
        // Both the error text and the detail object go under "messages", and the detail is always
        // in Spanish.
        if (p == null) return obj("success", false, "messages", "Publicación no encontrada");
        return obj("success", true, "messages", s.detailJson(p, SPANISH));
    }

    private Object favoritos(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : s.wishlist(r.id("id_user"))) out.put(s.pubJson(s.pubs.get(id), r.lang("idioma")));
        return obj("wishlist", out);
    }

    /** Toggles the favourite; favorite tells whether it is one now. */
    private Object favorito(Req r) throws JSONException {
        User u = user(r, "id_user");
        Pub p = pub(r, "id_publicacion");
        if (u == null || p == null) return fail("Publicación no encontrada");
        Set<Integer> list = s.wishlist(u.id);
        // remove returns true when the id was already in the set, so added is its negation. With
        // {5}, toggling 5 removes it and answers false. Toggling 7 finds nothing to remove,
        // answers true and adds 7. The change is made to the set that s.wishlist returned.
        boolean added = !list.remove(p.id);
        if (added) list.add(p.id);
        return obj("success", true, "favorite", added, "message", added ? "Agregado a favoritos" : "Quitado de favoritos");
    }

    /** Body: [{"idPublicacion":"42","tipoPublicacion":…}]; the type is looked up, not trusted. */
    private Object gps(Req r) throws JSONException {
        JSONArray wanted;
        try {
            // The request body must be a whole JSON array. Any other body answers "Solicitud no
            // válida" before any lookup.
            wanted = new JSONArray(r.body);
        } catch (JSONException e) {
            return fail("Solicitud no válida");
        }
        JSONArray home = new JSONArray(), industry = new JSONArray();
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject item = wanted.optJSONObject(i);
            // A missing item, or an idPublicacion that is missing or not a number, becomes the id
            // -1 for the lookup.
            Pub p = item == null ? null : s.pubs.get((int) number(item.optString("idPublicacion"), -1));
            // The group is taken from the stored publication's own kind, so tipoPublicacion is
            // never read. Publications are included whatever their state, and always in Spanish.
            if (p != null) (p.residential() ? home : industry).put(s.pubJson(p, SPANISH));
        }
        return obj("success", true, "pubResidencial", home, "pubIndustrial", industry);
    }

    // ---------------------------------------------------------------- publishing

    private Object subeImagen(Req r) throws JSONException {
        byte[] bytes;
        try {
            // The MIME decoder accepts line breaks in the text. Invalid base64 and an empty img
            // both end as zero bytes and are refused below.
            bytes = java.util.Base64.getMimeDecoder().decode(r.p("img", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) return fail("Imagen no válida");
        // The fresh id prefix keeps two uploads with the same file name apart. Characters outside
        // letters, digits, ".", "_" and "-" are dropped, so "mi foto(1).jpg" becomes
        // "mifoto1.jpg".
        String name = s.next() + "_" + r.p("nombre_img", "imagen.jpg").replaceAll("[^A-Za-z0-9._-]", "");
        s.images.put(name, bytes);
        // url is the key under which the bytes are stored in s.images.
        return obj("url", name);
    }

    /** Simple or auction publication; charges the chosen add-ons and, after the free trial, the auction base. */
    private Object publicacion(Req r) throws JSONException {
        User u = user(r, "id_user");
        // complete requires the chosen category to have type INDUSTRY.
        if (!complete(r, u, "INDUSTRY")) return fail("Faltan datos de la publicación");
        boolean auction = "auction".equals(r.p("publication-type"));
        List<Integer> addons = selectedAddons(r);
        // Auctions pay the advanced_publish_credits base only after the free trial ends. With a
        // base of 10 and add-ons costing 3 and 5, the balance must be at least 18.
        int base = auction && !s.freeTrial(u) ? s.setting("advanced_publish_credits") : 0;
        // The check comes before newPub, so a refused request stores no publication and spends
        // nothing.
        if (base + cost(u, addons) > s.balance(u.id)) return fail("Créditos insuficientes");
        Pub p = newPub(r, u, auction ? "auction" : "simple");
        p.quantityUnit = r.id("choose-unit-quantity");
        p.price = number(r.p("publication-price"), 0);
        p.currency = r.id("choose-currency");
        p.unit = r.id("choose-unit");
        // With complete_lot set, minPurchase is null, and compra then sells the whole quantity at
        // once.
        p.minPurchase = r.flag("complete_lot") ? null : r.p("min_purchase");
        // The text "false" means there are no pack details.
        p.packDetails = "false".equals(r.p("pack_details")) ? null : r.p("pack_details");
        p.dateEnd = endOfDay(r.p("date_end"), p.dateEnd);
        // Form fields img1 to img4 fill img[0] to img[3].
        for (int i = 0; i < 4; i++) p.img[i] = r.p("img" + (i + 1));
        p.carriers.addAll(ids(r.p("carriers")));
        if (auction) {
            p.startOffer = number(r.p("start-price"), p.price);
            // A negative id for the start currency or start unit falls back to the one chosen for
            // the price.
            p.startCurrency = r.id("choose-start-currency") < 0 ? p.currency : r.id("choose-start-currency");
            p.startUnit = r.id("choose-start-unit") < 0 ? p.unit : r.id("choose-start-unit");
            p.directPrice = number(r.p("direct-price"), 0);
            p.passMin = number(r.p("pass-min"), 0);
            p.finishReached = "1".equals(r.p("finish_when_price_reached"));
            p.future = r.flag("publish_like_future");
            p.performStart = p.future ? r.p("perform_start_date") : null;
            p.performFinish = p.future ? r.p("perform_finish_date") : null;
            // Charged after newPub has given p its id, so the history row can name the
            // publication.
            s.credit(u.id, -base, "ADVANCED_PUBLISH", p.id, null, null);
        }
        charge(u, p, addons);
        return obj("success", true);
    }

    private Object publicacionResidencial(Req r) throws JSONException {
        User u = user(r, "id_user");
        if (!complete(r, u, "RESIDENTIAL")) return fail("Faltan datos de la publicación");
        Pub p = newPub(r, u, RESIDENTIAL);
        // Residential listings use the quantity unit as their price unit too.
        p.quantityUnit = p.unit = r.id("choose-unit-quantity");
        // The default "get_offers" sets no price. compra with residential true then refuses,
        // because the price stays 0.
        p.typePrice = r.p("type_price", "get_offers");
        if ("enable_price".equals(p.typePrice)) {
            p.price = number(r.p("simple_price_input"), 0);
            p.currency = r.id("choose-currency");
        }
        p.harvestHour = r.p("harvest_hour");
        // Residential publishing charges no credits and takes no add-ons. Only one image is kept.
        p.img[0] = r.p("img");
        return obj("success", true);
    }

    private Object addonsPorPublicacion(Req r) throws JSONException {
        Pub p = pub(r, "idPublicacion");
        if (p == null) return fail("Publicación no encontrada");
        JSONArray out = new JSONArray();
        // Add-on names are always given in Spanish, in the order p.addons returns them.
        for (int a : p.addons) out.put(obj("addon_name", tr(s.find("addons", "id_addon", a), "name", SPANISH)));
        return obj("success", true, "message", out);
    }

    /** Opens the owner's publication again, charging the add-ons chosen (the residential form offers none). */
    private Object republicacion(Req r, boolean residential) throws JSONException {
        String lang = r.lang("idioma");
        User u = user(r, "idUser");
        Pub p = pub(r, "idPublicacion");
        // The caller must own the publication, and its kind must match the route. Otherwise the
        // answer is "not found" in the request's language.
        if (u == null || p == null || p.user != u.id || p.residential() != residential)
            return fail(t(lang, "Publicación no encontrada", "Publication not found"));
        List<Integer> addons = selectedAddons(r);
        if (cost(u, addons) > s.balance(u.id)) return fail(t(lang, "Créditos insuficientes", "Not enough credits"));
        // The publication is reopened before charge, so the add-on rows are written for a
        // publication that is open again.
        reopen(p);
        charge(u, p, addons);
        return ok(t(lang, "Publicación reactivada", "Publication published again"));
    }

    private Object cancela(Req r) throws JSONException {
        Pub p = own(r);
        if (p == null) return fail("Publicación no encontrada");
        // Only closes the publication. Its bids, offers and end date are left unchanged.
        p.open = false;
        return ok("Publicación cancelada");
    }

    /** Owner only, and only while nobody has bid or offered. */
    private Object edita(Req r) throws JSONException {
        Pub p = own(r);
        if (p == null) return fail("Publicación no encontrada");
        // Any entry in s.offered blocks editing.
        if (s.offered(p.id).length() > 0) return fail("No se puede editar una publicación con ofertas");
        double price = number(r.p("precio"), p.price);
        // A missing precio keeps the current price. Text that parses to NaN, or a negative value,
        // is refused before any field changes.
        if (Double.isNaN(price) || price < 0) return fail("Precio no válido");
        p.title = r.p("titulo", p.title);
        p.description = r.p("descripcion", p.description);
        p.price = price;
        return ok("Publicación actualizada");
    }

    // ---------------------------------------------------------------- buying, bids and offers

    /**
     * Buy now: a simple publication at its price (the whole lot, or its minimum purchase), an auction
     * at its direct price, a residential listing at its fixed price.
     */
    private Object compra(Req r, boolean residential) throws JSONException {
        User u = user(r, "id_user");
        Pub p = pub(r, "id_publicacion");
        // The publication's kind must match the route, so compra_residencial cannot buy an
        // industrial publication and compra cannot buy a residential one.
        if (u == null || p == null || p.residential() != residential) return fail("Publicación no encontrada");
        if (p.user == u.id) return fail("No puedes comprar tu propia publicación");
        if (!p.active()) return fail("La publicación ya no está disponible");
        if ("simple".equals(p.type)) {
            // The quantity sold is minPurchase (1 when it cannot be parsed), or the whole stock
            // when there is none, and never more than the stock. With stock 100 and minPurchase
            // "30", 30 are sold and 70 remain. With stock 20 and the same minPurchase, 20 are
            // sold.
            int quantity = Math.min(p.minPurchase == null ? p.quantity : (int) number(p.minPurchase, 1), p.quantity);
            if (quantity <= 0) return fail("Cantidad no disponible");
            s.sale(p, u.id, p.price);
            p.quantity -= quantity;
            // The publication stays open only while stock remains.
            p.open = p.quantity > 0;
            return ok("Compra realizada");
        }
        // Auctions are bought at their direct price and residential listings at their fixed price.
        // A price of 0 or less means there is no direct purchase.
        double price = residential ? p.price : p.directPrice;
        if (price <= 0) return fail(residential ? "Esta publicación solo recibe ofertas" : "Esta subasta no tiene precio de compra directa");
        s.sale(p, u.id, price);
        p.open = false;
        // settled is set together with closing, and reopen clears it again for auctions.
        p.settled = true;
        return ok("Compra realizada");
    }

    private Object oferta(Req r) throws JSONException {
        User u = user(r, "id_user");
        Pub p = pub(r, "id_publicacion");
        if (u == null || p == null || !"auction".equals(p.type)) return fail("Subasta no encontrada");
        if (p.user == u.id) return fail("No puedes ofertar en tu propia publicación");
        if (!p.active()) return fail("La subasta ya terminó");
        Double last = s.lastBid(p.id);
        // The first bid must reach startOffer. Each later bid must exceed the last by passMin,
        // with 0.01 as the least step. With a last bid of 100 and passMin 5 the minimum is 105.
        // With passMin 0 it is 100.01.
        double least = last == null ? p.startOffer : last + Math.max(p.passMin, 0.01);
        double amount = number(r.p("oferta"), Double.NaN);
        // The 1e-9 allowance accepts a bid whose binary rounding lands just below the minimum. The
        // negated >= also refuses NaN, which is what unparsable text becomes.
        if (!(amount + 1e-9 >= least) || Double.isInfinite(amount)) return fail("La oferta mínima es " + money(least));
        Bid b = new Bid();
        b.id = s.next();
        b.pub = p.id;
        b.user = u.id;
        b.amount = amount;
        s.bids.add(b);
        // When finish_when_price_reached is set and a bid reaches the direct price, the auction
        // ends at once and is sold at the bid amount, which may be above the direct price.
        if (p.finishReached && p.directPrice > 0 && amount >= p.directPrice) {
            s.sale(p, u.id, amount);
            p.open = false;
            p.settled = true;
            return ok("Ganaste la subasta");
        }
        return ok("Oferta registrada");
    }

    private Object ofertaResidencial(Req r) throws JSONException {
        User u = user(r, "id_user");
        Pub p = pub(r, "id_publicacion");
        if (u == null || p == null || !p.residential()) return fail("Publicación no encontrada");
        if (p.user == u.id) return fail("No puedes ofertar en tu propia publicación");
        if (!p.active()) return fail("La publicación ya no está disponible");
        double amount = number(r.p("oferta"), Double.NaN);
        // Only positive, finite amounts are accepted, and the same user may send any number of
        // offers.
        if (!(amount > 0) || Double.isInfinite(amount)) return fail("Escribe una oferta válida");
        Offer o = new Offer();
        o.id = s.next();
        o.pub = p.id;
        o.user = u.id;
        o.amount = amount;
        s.offers.add(o);
        return ok("Oferta enviada");
    }

    private Object ofertasResidencial(Req r) throws JSONException {
        Pub p = own(r);
        if (p == null) return fail("Publicación no encontrada");
        JSONArray out = new JSONArray();
        // selected is the position in offers of the offer marked ACCEPTED, or -1 when there is
        // none.
        int selected = -1;
        for (Offer o : s.offers) {
            if (o.pub != p.id) continue;
            if ("ACCEPTED".equals(o.status)) selected = out.length();
            out.put(obj("id_offer", o.id, "username", s.username(o.user), "offer", money(o.amount), "status", o.status));
        }
        JSONObject answer = obj("success", true, "offers", out);
        answer.put("selected", selected);
        return answer;
    }

    /** Accepting sells the listing to that offer and rejects the others. */
    private Object respondeOferta(Req r) throws JSONException {
        User u = user(r, "id_user");
        Offer o = null;
        // The search runs over the whole list, so an offer later in the list with the same id
        // would be the one used.
        for (Offer f : s.offers) if (f.id == r.id("id_oferta")) o = f;
        Pub p = o == null ? null : s.pubs.get(o.pub);
        // Only the owner of the offer's publication may answer it.
        if (u == null || p == null || p.user != u.id) return fail("Oferta no encontrada");
        if (!"WAITING".equals(o.status)) return fail("La oferta ya fue respondida");
        // Any respuesta other than "1" rejects only this offer.
        if (!"1".equals(r.p("respuesta"))) {
            o.status = "REJECTED";
            return ok("Oferta rechazada");
        }
        for (Offer f : s.offers) if (f.pub == p.id && "WAITING".equals(f.status)) f.status = "REJECTED";
        o.status = "ACCEPTED";
        // The sale is recorded at the offered amount, and the listing closes. settled is not
        // changed here.
        s.sale(p, o.user, o.amount);
        p.open = false;
        return ok("Oferta aceptada");
    }

    private Object comprasVentas(Req r) throws JSONException {
        // Auctions are settled before sales are read, so any sale that call records is included in
        // this answer.
        s.settleAuctions();
        int user = r.id("id_user");
        JSONArray purchases = new JSONArray(), sales = new JSONArray();
        // Walks the sales from the end of the list back to the start.
        for (int i = s.sales.size() - 1; i >= 0; i--) {
            Sale sale = s.sales.get(i);
            if (sale.buyer == user) purchases.put(s.saleJson(sale, r.lang("idioma")));
            if (sale.seller == user) sales.put(s.saleJson(sale, r.lang("idioma")));
        }
        return obj("purchases", purchases, "sales", sales);
    }

    /** COMPRADOR: the buyer rates the seller (atencion, envio, calidad); VENDEDOR: the seller rates the buyer. */
    private Object califica(Req r) throws JSONException {
        User u = user(r, "id_user");
        Sale sale = null;
        for (Sale x : s.sales) if (x.id == r.id("id_sell")) sale = x;
        boolean buyer = "COMPRADOR".equals(r.p("tipo"));
        // tipo chooses which side of the sale is rating, and the user must be that side of it.
        if (u == null || sale == null || (buyer ? sale.buyer : sale.seller) != u.id) return fail("Operación no encontrada");
        // Scores are paired with keys by index, and the last key holds the comment. The buyer
        // gives three scores and the seller two.
        String[] keys = buyer ? new String[] {"seller_atention", "seller_delivery", "seller_product", "seller_comment1"}
                : new String[] {"buyer_comunication", "buyer_payment", "buyer_comment1"};
        String[] fields = buyer ? new String[] {"atencion", "envio", "calidad"} : new String[] {"comunicacion", "pago"};
        // Each side can rate a sale only once, which is checked on its first score key.
        if (sale.rating.has(keys[0])) return fail("Ya calificaste esta operación");
        for (int i = 0; i < fields.length; i++) {
            // Scores are clamped to the range 0 to 5, and a missing score counts as 0.
            double score = Math.max(0, Math.min(5, number(r.p(fields[i]), 0)));
            // Whole scores are stored without decimals. 4.0 becomes "4", 4.5 stays "4.5", and 7 is
            // clamped to "5".
            sale.rating.put(keys[i], score == Math.rint(score) ? String.valueOf((int) score) : String.valueOf(score));
        }
        sale.rating.put(keys[keys.length - 1], r.p("comentario", ""));
        return ok("Calificación guardada");
    }

    // ---------------------------------------------------------------- questions

    private Object enviaPregunta(Req r) throws JSONException {
        User u = user(r, "id_user");
        Pub p = pub(r, "id_publicacion");
        if (u == null || p == null) return fail("Publicación no encontrada");
        if (p.user == u.id) return fail("No puedes preguntar en tu propia publicación");
        if (r.p("pregunta") == null) return fail("Escribe tu pregunta");
        Question q = new Question();
        q.id = s.next();
        q.pub = p.id;
        q.user = u.id;
        q.text = r.p("pregunta");
        s.questions.add(q);
        return ok("Pregunta enviada");
    }

    private Object preguntasPublicacion(Req r) throws JSONException {
        Pub p = s.pubBySlug(r.p("slug", ""));
        if (p == null) return fail("Publicación no encontrada");
        JSONArray out = new JSONArray();
        for (Question q : s.questions) if (q.pub == p.id) out.put(s.questionJson(q));
        return obj("success", true, "questions", out);
    }

    private Object preguntasVendedor(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (Question q : unanswered(r.id("id_user"))) out.put(s.questionJson(q));
        return obj("success", true, "questions", out);
    }

    private Object enviaRespuesta(Req r) throws JSONException {
        User u = user(r, "id_user");
        Question q = null;
        for (Question x : s.questions) if (x.id == r.id("id_pregunta")) q = x;
        // Only the owner of the question's publication may answer. Answering again replaces the
        // earlier answer.
        if (u == null || q == null || s.pubs.get(q.pub).user != u.id) return fail("Pregunta no encontrada");
        if (r.p("respuesta") == null) return fail("Escribe tu respuesta");
        q.answer = r.p("respuesta");
        return ok("Respuesta enviada");
    }

    // ---------------------------------------------------------------- credits

    private Object historial(Req r) throws JSONException {
        String lang = r.lang("idioma");
        JSONArray out = new JSONArray();
        // Walks the credit rows from the end of the list back to the start, keeping only this
        // user's rows.
        for (int i = s.credits.size() - 1; i >= 0; i--) {
            Store.Credit c = s.credits.get(i);
            if (c.user != r.id("id_user")) continue;
            Pub p = c.pub == null ? null : s.pubs.get(c.pub);
            // The current title of the publication is used while it exists. Otherwise the row's
            // own title is translated.
            out.put(obj("id_history", c.id, "id_user", c.user, "operation_date", Store.date(c.time), "credits", c.credits,
                    "title_publishing", p != null ? p.title : tr(c.title, lang), "id_publishing", c.pub,
                    "addon_name", c.addon == null ? null : tr(s.find("addons", "id_addon", c.addon), "name", lang),
                    "language", lang, "operation_name", c.operation));
        }
        return obj("history", out);
    }

    private Object paquetes(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : s.rows("credit_packages")) out.put(Store.localize(p, r.lang("idioma")));
        return obj("success", true, "packages", out);
    }

    /**
     * Adds the credits (and bonus) of the package priced monto moneda, once per PayPal payment, and
     * only when the PayPal stand-in's Ledger holds that payment for that price and currency.
     */
    private Object confirmaPago(Req r) throws JSONException {
        User u = user(r, "id_user");
        String paymentId = r.p("id_pago");
        JSONObject pack = null;
        for (JSONObject p : s.rows("credit_packages"))
            if (p.getString("price").equals(r.p("monto")) && p.getString("currency").equals(r.p("moneda"))) pack = p;
        if (u == null || pack == null || paymentId == null) return fail("Pago no válido");
        Integer paidBy = s.payments.get(paymentId);
        // A payment id already used by the same user answers success without adding credits again.
        // If another user used it, the request is refused.
        if (paidBy != null) return paidBy == u.id ? ok("Pago ya registrado") : fail("Pago no válido");
        // The Ledger entry must match the payment id, the price and the currency, so a payment for
        // a cheaper package cannot buy a dearer one.
        if (!PaymentActivity.Ledger.confirmed(paymentId, pack.getString("price"), pack.getString("currency")))
            return fail("El pago no está confirmado");
        s.payments.put(paymentId, u.id);
        s.credit(u.id, pack.getInt("credits"), "PURCHASE_CREDITS", null, null, pack.get("name"));
        // Bonus credits get their own history row, and only when the package has a positive bonus.
        if (pack.getInt("bonus_credits") > 0) s.credit(u.id, pack.getInt("bonus_credits"), "GIFT_PURCHASE", null, null, pack.get("name"));
        return ok("Créditos agregados");
    }

    // ---------------------------------------------------------------- maps

    private Object mapas(Req r) throws JSONException {
        String lang = r.lang("idioma");
        JSONArray out = new JSONArray();
        for (JSONObject m : s.rows("maps"))
            out.put(obj("id_map", m.getString("id_map"), "translation_name", tr(m, "translation_name", lang),
                    "translation_description", s.mapDescription(m, lang), "image", m.getString("image"),
                    "credits", m.getString("credits")));
        return obj("maps", out);
    }

    /** The maps the user owns that have not expired. */
    private Object mapasUsuario(Req r) throws JSONException {
        User u = user(r, "id_user");
        JSONArray out = new JSONArray();
        for (JSONObject m : s.rows("maps")) {
            // u.maps holds the expiry time in milliseconds for each map id. An unknown user gets
            // an empty list.
            Long expires = u == null ? null : u.maps.get(m.getInt("id_map"));
            if (expires != null && expires > System.currentTimeMillis())
                out.put(obj("id_map", m.getString("id_map"), "translation_name", tr(m, "translation_name", r.lang("idioma"))));
        }
        return obj("messages", out);
    }

    private Object publicacionesMapa(Req r) throws JSONException {
        String lang = r.lang("idioma");
        JSONObject m = s.find("maps", "id_map", r.id("id_mapa"));
        if (m == null) return obj("success", false, "messages", t(lang, "Mapa no encontrado", "Map not found"));
        Set<Integer> subs = new HashSet<>();
        // The map holds a list of subcategory ids. Publications of either kind in those
        // subcategories are shown, as long as they are active.
        for (int i = 0; i < m.getJSONArray("subcategories").length(); i++) subs.add(m.getJSONArray("subcategories").getInt(i));
        JSONArray out = new JSONArray();
        for (Pub p : newestFirst()) if (p.active() && subs.contains(p.sub)) out.put(s.pubJson(p, lang));
        return obj("success", true, "messages", out);
    }

    /** A gift (is_regalo) is granted once per user; otherwise the map's credits are spent. Buying again extends it. */
    private Object compraMapa(Req r) throws JSONException {
        String lang = r.lang("idioma");
        User u = user(r, "id_user");
        JSONObject m = s.find("maps", "id_map", r.id("id_mapa"));
        if (u == null || m == null) return obj("success", false, "messages", t(lang, "Mapa no encontrado", "Map not found"));
        boolean gift = r.flag("is_regalo");
        // The gift is refused once giftMapUsed is set, whichever map is asked for.
        if (gift && u.giftMapUsed) return obj("success", false, "messages", t(lang, "Ya usaste tu mapa de regalo", "Your free map was already used"));
        int price = gift ? 0 : m.getInt("credits");
        if (price > s.balance(u.id)) return obj("success", false, "messages", t(lang, "Créditos insuficientes", "Not enough credits"));
        // giftMapUsed is set only after every check has passed, so a refused request keeps the
        // gift available.
        if (gift) u.giftMapUsed = true;
        else s.credit(u.id, -price, "MAP", null, null, m.get("translation_name"));
        Long current = u.maps.get(m.getInt("id_map"));
        // Buying again extends from whichever is later, now or the current expiry. With 10 days
        // left and map_days 30, the map runs 40 days from now. An expired map runs 30 days from
        // now.
        long from = Math.max(System.currentTimeMillis(), current == null ? 0 : current);
        u.maps.put(m.getInt("id_map"), from + s.setting("map_days") * DAY);
        return obj("success", true, "messages", t(lang, "Mapa comprado", "Map purchased"));
    }

    // ---------------------------------------------------------------- marketplace

    private Object categoriasMarketplace(Req r) throws JSONException {
        // TreeSet gives each category id once, in ascending order.
        Set<Integer> ids = new TreeSet<>();
        for (JSONObject a : s.rows("market_articles")) ids.add(a.getInt("id_category_marketplace"));
        if (ids.isEmpty()) return obj("success", false, "messages", t(r.lang("idioma"), "No hay artículos", "No articles"));
        JSONArray out = new JSONArray();
        for (int id : ids) out.put(obj("id_category_marketplace", id));
        // Success puts the list under "message", while the empty case answers under "messages".
        return obj("success", true, "message", out);
    }

    /** id_categoria 0 = categories 1-3 (products), 4 = 4, 5 and 7 (services), anything else = that category. */
    private Object articulos(Req r) throws JSONException {
        String lang = r.lang("idioma"), cat = r.p("id_categoria", "0");
        // The "0" and "4" groups are fixed lists. Any other value selects only that category,
        // compared as text.
        List<String> wanted = "0".equals(cat) ? Arrays.asList("1", "2", "3") : "4".equals(cat) ? Arrays.asList("4", "5", "7")
                : Collections.singletonList(cat);
        JSONArray out = new JSONArray();
        for (JSONObject a : s.rows("market_articles")) {
            if (!wanted.contains(a.getString("id_category_marketplace"))) continue;
            JSONObject o = Store.localize(a, lang);
            o.put("language", lang);
            // The localized name and description are copied under translation_name and
            // translation_description.
            o.put("translation_name", o.get("name_article"));
            o.put("translation_description", o.get("description_article"));
            out.put(o);
        }
        return obj("success", true, "articulos", out);
    }

    /** Redeems (a whole number of articles) or donates (foundations, category 6) credits, within the balance. */
    private Object compraMarketplace(Req r) throws JSONException {
        User u = user(r, "id_user");
        JSONObject a = s.find("market_articles", "id_article", r.id("id_article"));
        if (u == null || a == null) return fail("Artículo no encontrado");
        // The amount is cut to a whole number, so "2.9" counts as 2.
        int amount = (int) number(r.p("credits"), 0);
        boolean donation = "6".equals(a.getString("id_category_marketplace"));
        // Apart from donations, the amount must be a multiple of the article's price. With a price
        // of 50, 150 buys three and 120 is refused. Donations accept any positive amount.
        if (amount <= 0 || (!donation && amount % a.getInt("credits") != 0)) return fail("Cantidad de créditos no válida");
        if (amount > s.balance(u.id)) return fail("Créditos insuficientes");
        s.credit(u.id, -amount, donation ? "DONATION" : "MARKETPLACE", null, null, a.get("name_article"));
        return ok("OK");
    }

    private Object track(Req r, String... keys) throws JSONException {
        JSONObject event = new JSONObject();
        for (String key : keys) event.put(key, r.p(key, ""));
        s.events.add(event);
        return obj("success", true);
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok(String message) throws JSONException {
        // ok and fail share one shape and differ only in success. Their text goes under "message",
        // not "messages".
        return obj("success", true, "message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return obj("success", false, "message", message);
    }

    static String t(String lang, String spanish, String english) {
        // Any language other than ENGLISH, including a missing one, gets the Spanish text.
        return ENGLISH.equals(lang) ? english : spanish;
    }

    private User user(Req r, String key) {
        return s.users.get(r.id(key));
    }

    private Pub pub(Req r, String key) {
        return s.pubs.get(r.id(key));
    }

    /** The publication id_publicacion when id_user owns it, else null. */
    private Pub own(Req r) {
        Pub p = pub(r, "id_publicacion");
        return p != null && p.user == r.id("id_user") ? p : null;
    }

    private List<Pub> newestFirst() {
        // Copies the values so that reversing the list does not reorder the store. The result is
        // newest first only when s.pubs iterates oldest first.
        List<Pub> list = new ArrayList<>(s.pubs.values());
        Collections.reverse(list);
        return list;
    }

    private List<Question> unanswered(int owner) {
        List<Question> out = new ArrayList<>();
        // Keeps questions that have no answer yet on publications owned by owner.
        for (Question q : s.questions) if (q.answer == null && s.pubs.get(q.pub).user == owner) out.add(q);
        return out;
    }

    private List<Integer> selectedAddons(Req r) {
        List<Integer> out = new ArrayList<>();
        // Flag index i maps to add-on id i + 1, so publish_now selects add-on 2.
        for (int i = 0; i < ADDON_FLAGS.length; i++) if (r.flag(ADDON_FLAGS[i])) out.add(i + 1);
        return out;
    }

    private int cost(User u, List<Integer> addons) {
        int sum = 0;
        for (int a : addons) sum += s.addonCost(u, a);
        return sum;
    }

    /** Spends the add-ons' credits (the balance was checked before), one history row each. */
    private void charge(User u, Pub p, List<Integer> addons) {
        for (int a : addons) {
            // Each add-on is its own negative row, tagged with the publication and the add-on id.
            // Its id is also added to p.addons.
            s.credit(u.id, -s.addonCost(u, a), "FEATURED_PUBLISH", p.id, a, null);
            p.addons.add(a);
        }
    }

    private void reopen(Pub p) {
        p.open = true;
        // A reopened publication gets a full new period from now, not from its old end date.
        p.dateEnd = System.currentTimeMillis() + s.setting("publication_days") * DAY;
        if ("auction".equals(p.type)) {
            // Walks the bid list from the end so that removing a bid does not skip the next one.
            // With the bids gone, the next bid starts again from startOffer.
            for (int i = s.bids.size() - 1; i >= 0; i--) if (s.bids.get(i).pub == p.id) s.bids.remove(i);
            p.settled = false;
        }
    }

    /** Whether a publish form names its user, a category of this type and a title. */
    private boolean complete(Req r, User u, String type) throws JSONException {
        JSONObject cat = s.find("categories", "id_cat", r.id("choose-category"));
        // The user must exist, the chosen category must exist with exactly this type, and the
        // title must be present.
        return u != null && cat != null && type.equals(cat.getString("type")) && r.p("publication-title") != null;
    }

    /** A publication with the fields both publish forms send: owner, category, text, place and dates. */
    private Pub newPub(Req r, User u, String type) {
        Pub p = new Pub();
        p.id = s.next();
        p.user = u.id;
        p.type = type;
        p.cat = r.id("choose-category");
        p.sub = r.id("choose-subcategory");
        p.title = r.p("publication-title");
        p.description = r.p("description", "");
        p.quantity = (int) number(r.p("quantity-available"), 0);
        p.date = System.currentTimeMillis();
        p.dateEnd = p.date + s.setting("publication_days") * DAY;
        // "Café Orgánico 100%" is decomposed and stripped of accents to "cafe organico 100%". Each
        // run of other characters becomes "-", and dashes at the ends are trimmed, giving
        // "cafe-organico-100". A title made only of symbols falls back to "publicacion".
        String slug = Normalizer.normalize(p.title, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase()
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // The id suffix keeps slugs unique when titles repeat, for example "cafe-organico-100-42".
        p.slug = (slug.isEmpty() ? "publicacion" : slug) + "-" + p.id;
        // "lat/lng: (19.43,-99.13)" takes country, state and city from the profile; an address ends in ", state, country".
        p.location = r.p("location");
        Matcher m = LAT_LNG.matcher(p.location == null ? "" : p.location);
        boolean coordinates = m.find();
        // locationLat and locationLon, when sent, override the coordinates found in the text.
        p.lat = number(r.p("locationLat"), coordinates ? number(m.group(1), 0) : 0);
        p.lon = number(r.p("locationLon"), coordinates ? number(m.group(2), 0) : 0);
        // With coordinates there are no address parts, so country, state and city come from the
        // profile. A one-part address takes all three from the profile.
        String[] parts = p.location == null || coordinates ? new String[0] : p.location.split("\\s*,\\s*");
        JSONObject profile = u.profile == null ? new JSONObject() : u.profile;
        p.country = parts.length >= 2 ? parts[parts.length - 1] : profile.optString("user_country", null);
        p.state = parts.length >= 2 ? parts[parts.length - 2] : profile.optString("user_state", null);
        // "Av. Reforma 12, 06600 Cuauhtémoc, CDMX, México" gives country México and state CDMX.
        // Its city is "06600 Cuauhtémoc" with the leading digits removed, giving "Cuauhtémoc". The
        // city needs at least three parts.
        p.city = parts.length >= 3 ? parts[parts.length - 3].replaceFirst("^\\d+\\s*", "") : profile.optString("user_city", null);
        // The publication is stored before it is returned, so the fields that callers set
        // afterwards go into the stored object.
        s.pubs.put(p.id, p);
        return p;
    }
}
