/*
 * Publishes residential sales from ResidencialSaleFragment placed in the main screen's frame, with
 * the geocoder shadowed to return one chosen address. Before each test a new user signs in, and
 * the shared AppState is cleared of subject, draft and sale step before the main screen opens.
 * Tests fill the form, tap publish, and check toasts, field errors and the server's list of the
 * user's publications. They cover a photo upload, offers mode, a retry after a refused
 * publication, a price with cents and a missing price mode.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelio.scrapital.state.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Locale;

import server.BackEnd;

/** Job 23: publish a residential sale, from the form as the sell choice opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderByName.class)
public class ResidencialSaleFragmentTest {
    /**
     * The location the server should store, built from the parts of the address set in placeFound.
     */
    private static final String PLACE = "Av. Juárez 10 Guadalajara, Jalisco, México";
    /**
     * The singleton session that the form and the main screen read; the tests reset parts of it
     * and inspect the sale step.
     */
    private final AppState session = AppState.getInstance();
    private MainActivity host;
    private String userId;

    /** The geocoder finds the place of PLACE for whatever is typed. */
    static void placeFound() {
        // The parts join into PLACE: thoroughfare and feature name give "Av. Juárez 10", followed
        // by locality, admin area and country; the latitude is expected back as "20.67".
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare("Av. Juárez");
        address.setFeatureName("10");
        address.setLocality("Guadalajara");
        address.setAdminArea("Jalisco");
        address.setCountryName("México");
        address.setLatitude(20.67);
        address.setLongitude(-103.35);
        // Clearing keeps only this address, which aRefusedPublicationIsSentAgainFromTheEditedPlace
        // later edits at index 0.
        ShadowGeocoderByName.addresses.clear();
        ShadowGeocoderByName.addresses.add(address);
    }

    @Before
    public void userWithCataloguesAndAPlace() throws Exception {
        // signIn starts the back end with "ana1" logged in without account data.
        userId = Seed.signIn();
        // The main screen takes the free-trial flag from the back end; nothing left from an earlier sale.
        session.setSubject(null);
        session.setResidentialSaleDraft(null);
        session.setSaleStep(null);
        host = Seed.mainScreen(null);
        placeFound();
    }

    private ResidencialSaleFragment openForm() {
        ResidencialSaleFragment form = new ResidencialSaleFragment();
        // commitNow followed by idling the main looper lets the fragment's view and any posted
        // start-up work finish before the form is touched.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, form).commitNow();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * priceMode is the id of a price radio button to tap, or 0 to leave the price mode unchosen.
     */
    private void fill(ResidencialSaleFragment form, String title, int priceMode) {
        text(form, R.id.etTitulo, title);
        text(form, R.id.etDesc, "Botellas de vidrio limpias");
        text(form, R.id.etCantidadDisponible, "20");
        text(form, R.id.etUbicacion, "Av Juarez 10, Guadalajara");
        text(form, R.id.etHorarioRecoleccion, "9 a 14");
        if (priceMode != 0) {
            form.getView().findViewById(priceMode).performClick();
        }
    }

    private static void text(ResidencialSaleFragment form, int id, String value) {
        ((EditText) form.getView().findViewById(id)).setText(value);
    }

    private void publish(ResidencialSaleFragment form) {
        form.getView().findViewById(R.id.lyPublicar).performClick();
        TestBackEnd.settle();
    }

    /** What the server lists as the user's publications, newest first. */
    private JSONArray myPublications() throws Exception {
        return new JSONArray(TestBackEnd.ask("obten_mis_productos", "id_user", userId));
    }

    @Test
    public void publishAtAFixedPriceWithAPhoto() throws Exception {
        ResidencialSaleFragment form = openForm();
        fill(form, "Botellas de vidrio", R.id.rbPrecio);
        text(form, R.id.etPrecio, "150");

        // The browse button starts CargaImagenes with TIPO RESIDENCIAL. The test runs that
        // activity itself, adds a gallery photo and destroys it, and the publication then carries
        // the photo.
        form.getView().findViewById(R.id.lyExaminar).performClick();
        Intent photos = shadowOf(host).getNextStartedActivity();
        assertEquals("RESIDENCIAL", photos.getStringExtra("TIPO"));
        ActivityController<CargaImagenes> screen = Robolectric.buildActivity(CargaImagenes.class, photos).setup();
        CargaImagenesTest.addFromGallery(screen, CargaImagenesTest.galleryPhoto("botellas.jpg"));
        screen.pause().stop().destroy();

        publish(form);
        assertEquals(host.getString(R.string.publica_OK), ShadowToast.getTextOfLatestToast());
        JSONArray mine = myPublications();
        assertEquals(1, mine.length());
        JSONObject sale = mine.getJSONObject(0);
        assertEquals("Botellas de vidrio", sale.getString("title_publishing"));
        assertEquals("Botellas", sale.getString("sub"));
        assertEquals("enable_price", sale.getString("type_price"));
        // The typed "150" is stored as "150.00" in MXN.
        assertEquals("150.00", sale.getString("price"));
        assertEquals("MXN", sale.getString("currency"));
        assertEquals(PLACE, sale.getString("location"));
        assertEquals("20.67", sale.getString("latitude"));
        assertEquals("9 a 14", sale.getString("harvest_hour"));
        // Fetching the stored file from the back end's product image path confirms that the upload
        // reached the server as a JPEG.
        URL image = new URL(BackEnd.baseUrl() + "/img/productos/" + sale.getString("img_publishing1"));
        assertEquals("image/jpeg", image.openConnection().getContentType());
    }

    @Test
    public void publishOpenToOffersAndThePlaceAndHoursComeBackNextTime() throws Exception {
        ResidencialSaleFragment form = openForm();
        // The step that an unfinished sale reports, also before any place is saved.
        assertEquals("RESIDENCIALENTRANDO", session.getSaleStep());
        fill(form, "Latas de aluminio", R.id.rbOfertas);
        publish(form);
        JSONObject sale = myPublications().getJSONObject(0);
        assertEquals("Latas de aluminio", sale.getString("title_publishing"));
        assertEquals("get_offers", sale.getString("type_price"));

        // A second form opened after publishing is expected to prefill the geocoded PLACE, not the
        // typed text, and the hours.
        ResidencialSaleFragment next = openForm();
        assertEquals(PLACE, ((TextView) next.getView().findViewById(R.id.etUbicacion)).getText().toString());
        assertEquals("9 a 14", ((TextView) next.getView().findViewById(R.id.etHorarioRecoleccion)).getText().toString());
    }

    @Test
    public void aRefusedPublicationIsSentAgainFromTheEditedPlace() throws Exception {
        ResidencialSaleFragment form = openForm();
        fill(form, "Latas de aluminio", R.id.rbOfertas);
        // reset empties the server, so the signed-in id no longer exists and the publication is
        // refused with the retry toast.
        BackEnd.reset();  // the server has lost the account: the publication is refused
        publish(form);
        assertEquals(host.getString(R.string.reintentar), ShadowToast.getTextOfLatestToast());

        // Recreating "ana1" on the empty server is expected to give the same id, which makes the
        // session's id valid again.
        assertEquals(userId, Seed.user("ana1", false));
        // The shadow address now geocodes to Zapopan with a new latitude, and the resend must use
        // it rather than the place geocoded on the first try.
        ShadowGeocoderByName.addresses.get(0).setLocality("Zapopan");
        ShadowGeocoderByName.addresses.get(0).setLatitude(20.72);
        text(form, R.id.etUbicacion, "Av Juarez 10, Zapopan");
        publish(form);
        assertEquals(host.getString(R.string.publica_OK), ShadowToast.getTextOfLatestToast());
        JSONObject sale = myPublications().getJSONObject(0);
        assertEquals("Av. Juárez 10 Zapopan, Jalisco, México", sale.getString("location"));
        assertEquals("20.72", sale.getString("latitude"));
    }

    @Test
    public void aPriceWithCentsIsMarked() throws Exception {
        ResidencialSaleFragment form = openForm();
        fill(form, "Botellas de vidrio", R.id.rbPrecio);
        // "12.5" is refused with the required-field error on the price, and nothing is published.
        text(form, R.id.etPrecio, "12.5");
        publish(form);
        assertEquals(host.getString(R.string.error_field_required),
                ((EditText) form.getView().findViewById(R.id.etPrecio)).getError());
        assertEquals(0, myPublications().length());
    }

    @Test
    public void noPriceModeChosenIsRefused() throws Exception {
        ResidencialSaleFragment form = openForm();
        // 0 leaves both price radio buttons unchosen, so publishing shows a dialog asking for a
        // price mode and sends nothing.
        fill(form, "Botellas de vidrio", 0);
        publish(form);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals(host.getString(R.string.txt_fija_precio), message.getText().toString());
        assertEquals(0, myPublications().length());
    }
}
