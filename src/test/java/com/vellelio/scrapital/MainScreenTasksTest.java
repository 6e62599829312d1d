package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.servicios.CatalogsFetchTask;
import com.vellelio.scrapital.servicios.NewUserTask;
import com.vellelio.scrapital.servicios.TrackCompraCreditosTask;
import com.vellelio.scrapital.servicios.TrackPublicacionesTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.BackEnd;

/** The background work of the main screen, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTasksTest {
    private Context context;
    private AppState session = AppState.getInstance();

    @Before
    public void setUp() throws Exception {
        TestBackEnd.start();
        context = RuntimeEnvironment.getApplication();
        new DatabaseHelper(context).initializeDatabase();
        TestBackEnd.post("registro", "register_username", "ana1", "register_email", "ana@example.org", "register_password", "secreto123");
        JSONObject login = TestBackEnd.post("login", "email", "ana@example.org", "password", "secreto123");
        session.setUserId(login.getString("id_user"));
        session.setAddress("ana@example.org");
        session.setLocale("es_MX");
    }

    @Test
    public void catalogsAreFetchedIntoTheDatabase() {
        new CatalogsFetchTask(context).execute((Void) null);
        TestBackEnd.settle();

        DatabaseHelper db = new DatabaseHelper(context);
        assertEquals("MXN", db.getCurrencies().get(0).getHolderName());
        assertEquals("Kilogramo", db.getUnits().get(0).getComment());
        assertEquals("Fletes del Centro", db.getCarriers().get(0).getApiKey());
    }

    @Test
    public void theNewUsersPromoFlagIsKeptWhereTheNextStartReadsIt() {
        session.setSubject(null);
        new NewUserTask(context).execute((Void) null);
        TestBackEnd.settle();

        assertEquals("true", session.getRegistrationStatus());
        assertEquals("true", UserPrefs.getDatePromo(context));
    }

    @Test
    public void aPurchaseAndAPublicationLeftHalfDoneAreReportedOnce() {
        session.setAmount("PAYPAL");
        session.setCurrency("MXN");
        session.setDescription("BASICASELECCIONADDONS");
        session.setExpiration("Botellas PET");
        session.setImageUrl("BASICA");

        new TrackCompraCreditosTask(context, session.getUserId(), session.getCurrency()).execute((Void) null);
        new TrackPublicacionesTask(context).execute((Void) null);
        TestBackEnd.settle();

        List<JSONObject> events = BackEnd.events();
        assertEquals(2, events.size());
        assertEquals(session.getUserId(), events.get(0).optString("id_user"));
        assertEquals("PAYPAL", events.get(0).optString("origen"));
        assertEquals("MXN", events.get(0).optString("moneda"));
        assertEquals("BASICASELECCIONADDONS", events.get(1).optString("etapa"));
        assertEquals("Botellas PET", events.get(1).optString("titulo"));
        assertEquals("BASICA", events.get(1).optString("tipo"));
        assertNull(session.getAmount());
        assertNull(session.getDescription());
    }
}
