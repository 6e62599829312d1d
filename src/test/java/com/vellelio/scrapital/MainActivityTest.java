/*
 * Robolectric tests of MainActivity covering its start, the home categories, the info tiles, the
 * sell button, the drawer, log-out and the questions counter. Before each test, Seed.signIn logs a
 * user in and returns its id, and each test then builds its own main screen with Seed.mainScreen.
 * A drawer choice is judged by the fragment that frame() finds in R.id.frame, and a dialog by the
 * text that message() reads. The shared AppState is set before a screen is built to steer its
 * path. TestBackEnd.settle runs after each action that waits on a back-end reply.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import server.BackEnd;

/** The main screen: its start, home, the drawer and what it reports on the next drawer choice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the same singleton the screens read, so a field set here before Seed.mainScreen
     * changes what the new screen does.
     */
    private final AppState session = AppState.getInstance();
    private MainActivity main;
    private String userId;

    @Before
    public void signedIn() throws Exception {
        userId = Seed.signIn();
    }

    private Fragment frame() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theStartFetchesTheCataloguesThePromoFlagAndSendsTheDeviceToken() {
        // The subject is cleared so that the start runs without one.
        session.setSubject(null);
        main = Seed.mainScreen(null);

        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals("MXN", db.getCurrencies().get(0).getName());
        assertEquals("Kilogramo", db.getUnits().get(0).getName());
        assertEquals("Fletes del Centro", db.getCarriers().get(0).getName());
        assertEquals("true", session.getFreeTrial());
        assertEquals("true", UserPrefs.getDatePromo(main));
        // The device token read at start must match what the back end stored for this user; the id
        // is parsed to an int because BackEnd.firebaseId takes a number.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), BackEnd.firebaseId(Integer.parseInt(userId)));
    }

    @Test
    public void homeShowsTheCategoriesAndASubcategoryOpensItsPublications() {
        main = Seed.mainScreen(null);
        LinearLayout strip = (LinearLayout) main.findViewById(R.id.lyCategorias);
        GridView grid = (GridView) main.findViewById(R.id.gridViewSubcategorias);
        // Six category views appear in the strip, and the grid holds the two subcategories of the
        // first category. Tapping the second category changes the grid to three. Going back to the
        // first category and tapping subcategory 0 opens ProductosActivity with "PET".
        assertEquals(6, strip.getChildCount());
        assertEquals(2, grid.getCount());

        strip.getChildAt(1).performClick();
        assertEquals(3, grid.getCount());
        strip.getChildAt(0).performClick();
        grid.performItemClick(null, 0, 0);
        Intent products = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductosActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("PET", products.getStringExtra("SUBCATEGORIA"));
    }

    @Test
    public void theInfoTilesOpenTheirOwnSellerType() {
        main = Seed.mainScreen(null);
        main.findViewById(R.id.lyInfoIndustrial).performClick();
        assertEquals("INDUSTRIAL", shadowOf(main).getNextStartedActivity().getStringExtra("TIPO_VENDEDOR"));
        main.findViewById(R.id.lyInfoResidencial).performClick();
        assertEquals("RESIDENCIAL", shadowOf(main).getNextStartedActivity().getStringExtra("TIPO_VENDEDOR"));
    }

    @Test
    public void theSellButtonChecksTheAccountDataOffersTheSaleTypesAndASaleLeftHalfDoneIsReported() throws Exception {
        // The sale step is cleared so that the half-done sale reported at the end is the one this
        // test starts.
        session.setSaleStep(null);
        main = Seed.mainScreen(null);
        main.findViewById(R.id.lyNavegacionVender).performClick();
        TestBackEnd.settle();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.llena_datos), message(later));
        // Declining the account-data prompt must leave the sell entry enabled, so it can be tapped
        // again.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(main.findViewById(R.id.lyNavegacionVender).isEnabled());

        // A second user made with the true flag is logged in and a fresh screen is built. For this
        // user, the sell button offers sale types instead of the data prompt.
        Seed.login(Seed.user("vende1", true));
        main = Seed.mainScreen(null);
        main.findViewById(R.id.lyNavegacionVender).performClick();
        TestBackEnd.settle();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.selecciona_tipo_venta), message(types));
        // The positive answer picks the basic industrial sale, which puts
        // VentaBasicaIndustrialFragment in the frame.
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();
        assertTrue(frame() instanceof VentaBasicaIndustrialFragment);

        // Leaving the open sale for Comprar must report it. The newest back-end event carries step
        // BASICAENTRANDO and type BASICA.
        Seed.choose(main, R.id.nav_comprar);
        List<JSONObject> events = BackEnd.events();
        JSONObject sale = events.get(events.size() - 1);
        assertEquals("BASICAENTRANDO", sale.getString("etapa"));
        assertEquals("BASICA", sale.getString("tipo"));
    }

    @Test
    public void everyDrawerEntryOpensItsScreenAndLogOutReturnsToLogIn() throws Exception {
        // The gift map and the granted location permissions are set before the screen is built,
        // and the map entries in the loop below are expected to open their fragments.
        TestBackEnd.post("compra_mapa", "id_mapa", "1", "id_user", userId, "is_regalo", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Seed.mainScreen(null);
        assertTrue(frame() instanceof ContentFragment);

        // This user's data is incomplete, so Vender shows the llena_datos prompt, and its positive
        // answer opens AccountFragment.
        Seed.choose(main, R.id.nav_vender);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.llena_datos), message(update));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();
        assertTrue(frame() instanceof AccountFragment);

        // entries and screens are parallel arrays: choosing entries[i] must put screens[i] in the
        // frame, and the run ends on nav_comprar, back at ContentFragment.
        int[] entries = {R.id.nav_favoritos, R.id.nav_historial, R.id.nav_creditos, R.id.nav_compra_mapa, R.id.nav_mapa,
                R.id.nav_marketplace, R.id.nav_micuenta, R.id.nav_comprar};
        Class<?>[] screens = {FavoritosFragment.class, HistorialFragment.class, CreditosFragment.class, MapaVentaFragment.class,
                MapaFragment.class, MarketPreFragment.class, AccountFragment.class, ContentFragment.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i], Seed.choose(main, entries[i]).getClass());
        }
        // My products starts ProductosActivity with an empty SUBCATEGORIA instead of replacing the
        // frame.
        Seed.choose(main, R.id.nav_misProductoscuenta);
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductosActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("", mine.getStringExtra("SUBCATEGORIA"));

        // A username is stored first, so the last assert shows that log-out reset it to "".
        UserPrefs.setUsername(main, "ana1");
        Seed.choose(main, R.id.nav_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", UserPrefs.getUsername(main));
    }

    @Test
    public void theQuestionsCounterOpensMyQuestions() throws Exception {
        String pub = Seed.industrial(userId, "Botellas PET", "simple").getString("id_publishing");
        // Another user asks a question on this user's publication before the screen exists, so the
        // counter should read "1".
        TestBackEnd.post("envia_pregunta", "id_user", Seed.user("compra1", false), "id_publicacion", pub, "pregunta", "¿Están limpias?");
        main = Seed.mainScreen(null);

        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // Settling after the drawer opens lets the reply behind the questions counter be handled
        // before the counter is read.
        TestBackEnd.settle();
        assertEquals("1", ((TextView) main.findViewById(R.id.numPreguntas)).getText().toString());
        main.findViewById(R.id.ly_preguntas).performClick();
        TestBackEnd.settle();
        assertTrue(frame() instanceof PreguntasFragment);
    }
}
