/*
 * Robolectric tests of the map screens, favourites and the pick-up route, all hosted in the main
 * screen's frame. Before each test, seed starts the back end and creates a seller with an
 * industrial bottle publication at given coordinates and a residential can publication. It then
 * creates and logs in a buyer, turns guest mode off, sets device id "1" and grants location
 * permissions. A test buys maps with buyMap, opens a drawer entry with show, and reaches the
 * GoogleMap through map(), finding markers by their "id/type" titles. Results are read from marker
 * hues, toasts, dialog messages and the next started activity.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vellelio.scrapital.state.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The maps (job 38, favourites on the map), buying a map (39), the pick-up route (34) and the
 * favourites screen, in the main screen's frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MapasTest {
    /**
     * This is the shared singleton the screens read, so values set in seed or in a test apply to
     * the screens built afterwards.
     */
    private final AppState session = AppState.getInstance();
    private MainActivity host;
    private String seller;
    private String buyer;
    private JSONObject bottles;
    private JSONObject cans;

    @Before
    public void seed() throws Exception {
        TestBackEnd.start();
        seller = Seed.user("vende1", true);
        // Both lie in the map "Mayoreo" (id 0): PET and household bottles.
        bottles = Seed.industrial(seller, "Botellas PET", "simple", "locationLat", "20.67", "locationLon", "-103.35");
        cans = Seed.residential(seller, "Latas", "50");
        buyer = Seed.user("compra1", true);
        Seed.login(buyer);
        session.setGuestMode("false");
        // Device id "1" is the value that follows a first gift; withNoMapBuysTheFirstAsAGift sets
        // "0" to get the gift offer and checks that it becomes "1".
        session.setDeviceId("1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void buyMap(String user, String map, boolean gift) throws Exception {
        // The gift flag goes to the back end as the string "true" or "false".
        TestBackEnd.post("compra_mapa", "id_mapa", map, "id_user", user, "idioma", "spanish", "is_regalo", String.valueOf(gift));
    }

    /** Picks a drawer entry of a new main screen; answers what the frame then shows. */
    private Fragment show(int entry) {
        // Each call builds a new main screen and replaces host, so frame() and userMap() always
        // read the newest one.
        host = Seed.mainScreen(null);
        return Seed.choose(host, entry);
    }

    private Fragment frame() {
        return host.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The stand-in map of a support or platform map fragment. */
    private static GoogleMap map(Object mapFragment) {
        // A one-element array lets the lambda store the map, because a lambda may only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        OnMapReadyCallback keep = m -> map[0] = m;
        // The user's map screen holds a SupportMapFragment, while the buy screen holds a platform
        // MapFragment found through host.getFragmentManager().
        if (mapFragment instanceof SupportMapFragment) {
            ((SupportMapFragment) mapFragment).getMapAsync(keep);
        } else {
            ((MapFragment) mapFragment).getMapAsync(keep);
        }
        // Without settling, the callback may not have run yet and map[0] would still be null.
        TestBackEnd.settle();
        return map[0];
    }

    private GoogleMap userMap() {
        return map(host.getSupportFragmentManager().findFragmentById(R.id.mapa));
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            // Titles built as "id/type" are unique per publication, so the first match is the only
            // one.
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // The error reports how many markers the map does hold.
        throw new AssertionError("no marker " + title + " in " + map.getMarkers().size());
    }

    /** A marker's title: the publication's id and type. */
    private static String title(JSONObject publication, String type) throws Exception {
        // For example, id "7" with type "simple" gives the title "7/simple".
        return publication.getString("id_publishing") + "/" + type;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePublicationsOfTheMapPicked() throws Exception {
        // Copper is put in category 2, subcategory 12, which lies in the second map bought, "No
        // ferrosos", and not in the first.
        JSONObject copper = Seed.industrial(seller, "Cobre", "simple", "choose-category", "2", "choose-subcategory", "12");
        buyMap(buyer, "0", true);
        buyMap(buyer, "1", false);
        // Copper and cans are favourites but bottles are not, so the bottles marker stays hue 0
        // and the cans marker turns 240.
        for (JSONObject favourite : new JSONObject[] {copper, cans}) {
            TestBackEnd.post("favorito", "id_user", buyer, "id_publicacion", favourite.getString("id_publishing"));
        }
        Spinner maps = (Spinner) show(R.id.nav_mapa).getView().findViewById(R.id.spMapa);
        assertEquals(2, maps.getAdapter().getCount());
        assertEquals("No ferrosos", maps.getAdapter().getItem(1));

        GoogleMap map = userMap();
        // One marker a publication, however many favourites there are; a favourite's is blue.
        assertEquals(2, map.getMarkers().size());
        assertEquals(0f, marker(map, title(bottles, "simple")).getIcon().getHue(), 0);
        assertEquals(240f, marker(map, title(cans, "residendial")).getIcon().getHue(), 0);

        // Choosing the second map redraws the markers, leaving only copper.
        maps.setSelection(1);
        TestBackEnd.settle();
        assertEquals(1, map.getMarkers().size());
        marker(map, title(copper, "simple"));
    }

    @Test
    public void opensAPublicationFromItsMarkerButNotOneNoLongerOpen() throws Exception {
        buyMap(buyer, "0", true);
        show(R.id.nav_mapa);
        GoogleMap map = userMap();
        Marker marker = marker(map, title(bottles, "simple"));
        // clickMarker returns the info window view, whose snippet joins the title, currency, price
        // and unit.
        assertEquals("Botellas PET MXN150.00 / kg", text(map.clickMarker(marker), R.id.snippet));

        map.clickInfoWindow(marker);
        TestBackEnd.settle();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(VistaProductoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bottles.getString("slug"), opened.getStringExtra("SLUG"));
        assertEquals(bottles.getString("id_publishing"), opened.getStringExtra("ID_PRODUCTO"));

        // Cancelling the can publication keeps its marker on the map, but opening it is then
        // refused with a toast and starts nothing.
        TestBackEnd.post("cancela_publicacion", "id_user", seller, "id_publicacion", cans.getString("id_publishing"),
                "tipo", "RESIDENCIAL");
        map.clickInfoWindow(marker(map, title(cans, "residendial")));
        TestBackEnd.settle();
        assertEquals("no esta disponible", toast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void marksAFavouriteFromTheMapAndFindsItInFavourites() throws Exception {
        buyMap(buyer, "0", true);
        show(R.id.nav_mapa);
        GoogleMap map = userMap();
        // A long click on the info window marks the publication as a favourite.
        map.longClickInfoWindow(marker(map, title(bottles, "simple")));
        TestBackEnd.settle();
        assertEquals("Agregado a favoritos", toast());

        // Ten seconds later the markers are drawn again: the favourite one in blue.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After the redraw, bottles is blue (240) and the non-favourite residential cans marker is
        // 120. This differs from the 0 of a non-favourite simple publication in the first test.
        assertEquals("LIMPIANDO MAPA", toast());
        assertEquals(240f, marker(map, title(bottles, "simple")).getIcon().getHue(), 0);
        assertEquals(120f, marker(map, title(cans, "residendial")).getIcon().getHue(), 0);

        // The favourites icon on the map screen opens a list holding only the bottle publication.
        frame().getView().findViewById(R.id.imgFavoritos).performClick();
        TestBackEnd.settle();
        GridView favourites = (GridView) frame().getView().findViewById(R.id.gridFavoritos);
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("Botellas PET", text(favourites.getAdapter().getView(0, null, favourites), R.id.txtTituloProducto));
    }

    /** Taps the buy button and answers the confirmation's message, confirming it. */
    private String buy() {
        // The message is read before the positive click, because clicking dismisses the dialog.
        frame().getView().findViewById(R.id.btnComprarMapa).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();
        return message;
    }

    @Test
    public void withNoMapBuysTheFirstAsAGift() throws Exception {
        // With device id "0" and no map owned, the maps entry redirects to MapaVentaFragment and
        // moves the drawer selection to nav_compra_mapa.
        session.setDeviceId("0");
        show(R.id.nav_mapa);
        assertTrue(frame() instanceof MapaVentaFragment);
        assertEquals(R.id.nav_compra_mapa, session.getDrawerItemId());
        Spinner maps = (Spinner) frame().getView().findViewById(R.id.spNombreMapa);
        // Four maps are for sale. The detail texts list each material followed by a space, which
        // is why they end in a trailing space.
        assertEquals(4, maps.getAdapter().getCount());
        assertEquals("PET Polietileno Acero Cartón ", text(frame().getView(), R.id.tvDetalleMapa));
        assertEquals("Botellas ", text(frame().getView(), R.id.tvDetalleMapaResidencial));
        // Before any purchase, the buy screen's map already shows both seeded publications.
        assertEquals(2, map(host.getFragmentManager().findFragmentById(R.id.mapa)).getMarkers().size());

        // The first purchase is offered as a gift and sets device id "1", which is why the second
        // purchase below is paid.
        assertEquals(host.getString(R.string.txt_regalo_mapa), buy());
        assertEquals("Mapa comprado", toast());
        assertEquals("1", session.getDeviceId());
        // A second map bought on the same screen is paid, not asked for as a second gift.
        buy();
        assertEquals("Mapa comprado", toast());

        // Map 0 is bought twice but listed once among the user's maps.
        Spinner mine = (Spinner) show(R.id.nav_mapa).getView().findViewById(R.id.spMapa);
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("Mayoreo", mine.getAdapter().getItem(0));
    }

    @Test
    public void buysALaterMapWithCreditsButNotWithoutEnough() throws Exception {
        // 150 credits at registration; 130 spent on maps leave 20.
        buyMap(buyer, "0", false);
        buyMap(buyer, "0", false);
        buyMap(buyer, "2", false);
        Spinner maps = (Spinner) show(R.id.nav_compra_mapa).getView().findViewById(R.id.spNombreMapa);

        // The price is quoted between two strings. The map at position 3 costs 20, exactly the
        // balance left, and is accepted; that leaves 0, so map 1 is refused.
        maps.setSelection(3);
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.confirmacion_compra_mapa_1) + " 20 "
                + host.getString(R.string.confirmacion_compra_mapa_2), buy());
        assertEquals("Mapa comprado", toast());

        maps.setSelection(1);
        TestBackEnd.settle();
        buy();
        assertEquals("Créditos insuficientes", toast());

        Spinner mine = (Spinner) show(R.id.nav_mapa).getView().findViewById(R.id.spMapa);
        // Three maps are owned: map 0, counted once despite two purchases, and the two others.
        assertEquals(3, mine.getAdapter().getCount());
        assertEquals("Orgánico", mine.getAdapter().getItem(2));
    }

    @Test
    public void leavingTheMapsStopsTheirLocationUpdates() throws Exception {
        buyMap(buyer, "0", true);
        show(R.id.nav_mapa);
        // Passing through the map-buying screen and then leaving for Comprar must leave no
        // location listener registered.
        Seed.choose(host, R.id.nav_compra_mapa);
        Seed.choose(host, R.id.nav_comprar);
        LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void plansARouteForTwoTickedPurchases() throws Exception {
        // One industrial and one residential purchase give the route one stop of each kind.
        TestBackEnd.post("compra", "id_user", buyer, "id_publicacion", bottles.getString("id_publishing"));
        TestBackEnd.post("compra_residencial", "id_user", buyer, "id_publicacion", cans.getString("id_publishing"));
        View purchases = null;
        // The history screen hosts its tabs as child fragments, and the purchases tab is the
        // HistComprasFragment.
        for (Fragment tab : show(R.id.nav_historial).getChildFragmentManager().getFragments()) {
            if (tab instanceof HistComprasFragment) purchases = tab.getView();
        }
        GridView grid = (GridView) purchases.findViewById(R.id.gridComprasVentas);
        for (int i = 0; i < 2; i++) {
            // Each row is built fresh from the adapter and its route box is ticked; the two
            // markers asserted below show that both ticks took effect.
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.chkRuta).performClick();
        }
        purchases.findViewById(R.id.lyRutasContenedor).performClick();
        TestBackEnd.settle();

        // The route map sits inside the frame's fragment, and its markers are titled by
        // publication title, not by "id/type".
        GoogleMap map = map(frame().getChildFragmentManager().findFragmentById(R.id.mapa));
        assertEquals(2, map.getMarkers().size());
        // The bottle stop keeps the seeded latitude 20.67, within 0.001.
        assertEquals(20.67, marker(map, "Botellas PET").getPosition().latitude, 0.001);
        marker(map, "Latas");
    }

    @Test
    public void opensEachKindOfPublicationFromFavouritesAndTheMapOnlyWithLocation() throws Exception {
        // An auction publication is added so the favourites hold one publication of each kind.
        JSONObject bales = Seed.industrial(seller, "Pacas de PET", "auction");
        for (JSONObject favourite : new JSONObject[] {bottles, bales, cans}) {
            TestBackEnd.post("favorito", "id_user", buyer, "id_publicacion", favourite.getString("id_publishing"));
        }
        buyMap(buyer, "0", true);
        GridView grid = (GridView) show(R.id.nav_favoritos).getView().findViewById(R.id.gridFavoritos);
        assertEquals(3, grid.getAdapter().getCount());
        // The favourites list in the reverse of the order they were marked, and each kind opens
        // its own screen with its slug and id.
        Class<?>[] screens = {VistaProductoResidencial.class, VistaProductoAvanzadoActivity.class, VistaProductoActivity.class};
        JSONObject[] shown = {cans, bales, bottles};
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, 0);
            Intent opened = shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(shown[i].getString("slug"), opened.getStringExtra("SLUG"));
            assertEquals(shown[i].getString("id_publishing"), opened.getStringExtra("ID_PRODUCTO"));
        }

        // The map icon shows for a map owner; without the location permission it asks for it.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View mapIcon = frame().getView().findViewById(R.id.imgMapa);
        assertEquals(View.VISIBLE, mapIcon.getVisibility());
        mapIcon.performClick();
        // With fine location denied, the tap stays on favourites and requests the permission; once
        // the permission is granted, the same tap opens MapaFragment.
        assertTrue(frame() instanceof FavoritosFragment);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mapIcon.performClick();
        TestBackEnd.settle();
        assertTrue(frame() instanceof MapaFragment);
    }
}
