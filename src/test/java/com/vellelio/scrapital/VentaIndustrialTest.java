/*
 * Drives the industrial sell form inside the main screen through the basic publication and the
 * two-step advanced one, against the in-JVM back end, and reads the results back from the server's
 * API. Before each test, the setup signs in and clears the drafts and the cached credit balance
 * held in the AppState singleton. Each test then opens the form afresh in the main frame. Helpers
 * fill fields, attach photos through the photos screen, and pick a carrier and add-ons in the
 * dialogs that the publish button leads to. TestBackEnd.settle follows each step that starts
 * background work, so assertions see finished requests, posted dialogs and toasts.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.paypal.android.sdk.payments.PayPalService;
import com.vellelio.scrapital.state.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackEnd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 21 and 22: the basic and the advanced (auction) industrial sale, from the sell form in the main frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoderByName.class)
public class VentaIndustrialTest {
    /**
     * The app-wide session singleton; clearing its drafts in setup keeps a form left by an earlier
     * test from coming back in the next one.
     */
    private final AppState session = AppState.getInstance();
    /**
     * The main screen whose R.id.frame holds the sell form; every fragment lookup starts from its
     * support fragment manager.
     */
    private MainActivity host;
    /**
     * Id of the signed-in seller, used to query that user's publications and credit balance on the
     * server.
     */
    private String userId;

    @Before
    public void userWithCataloguesAndCredits() throws Exception {
        userId = Seed.signIn();
        // The main screen takes the free-trial flag from the back end; nothing left from an earlier sale.
        session.setSubject(null);
        session.setCreditBalance(null);
        session.setIndustrialSaleDraft(null);
        session.setAdvancedSaleDraft(null);
        session.setMainView(null);
        // Built only after the session is emptied, so the main screen starts without a draft or a
        // cached balance.
        host = Seed.mainScreen(null);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();  // the push services the main screen starts
        // Puts a found address in place for the form's location lookup; the second test later
        // reads the first entry of ShadowGeocoderByName.addresses, so that list must not be empty
        // here.
        ResidencialSaleFragmentTest.placeFound();
    }

    /** The sell form in the main frame, once its credits fetch is done. */
    private View openForm() {
        // Uses replace, so the frame holds only the new form and findFragmentById answers it. The
        // commit is posted, and it runs when settle idles the main looper.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, new VentaBasicaIndustrialFragment()).commit();
        // Waits for both the pending commit and the credits request the form starts, before its
        // view is read.
        TestBackEnd.settle();
        return host.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /** Its "advanced" tab: the pager's step one and step two. */
    private List<Fragment> openAdvanced() {
        // Advancing the clock by 50 ms runs work posted with a delay in that span. Settle's plain
        // idle only runs what is already due.
        openForm().findViewById(R.id.txtAvanzada).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        TestBackEnd.settle();
        // Child fragment 0 is step one, which holds the title, description and photos. Child
        // fragment 1 is step two, which holds the price and auction terms.
        return host.getSupportFragmentManager().findFragmentById(R.id.frame).getChildFragmentManager().getFragments();
    }

    private static void text(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /**
     * The title is a parameter, so a test can pass an empty one to provoke the required-field
     * error. The full-lot box is clicked, which toggles it from whatever state it has rather than
     * setting it.
     */
    private static void fill(View form, String title) {
        text(form, R.id.etTitulo, title);
        text(form, R.id.etDesc, "Pacas de botella PET");
        text(form, R.id.etCantidadDisponible, "100");
        text(form, R.id.etUbicacion, "Av Juarez 10, Guadalajara");
        form.findViewById(R.id.chkLoteCompleto).performClick();
    }

    /** Taps "examine" on a form and adds gallery photos on the photos screen it opens. */
    private void attach(View form, String tipo, String... photos) throws Exception {
        // The examine tap must start the photos screen. Its intent's TIPO extra names the form it
        // came from, BASICA or AVANZADA in these tests.
        form.findViewById(R.id.lyExaminar).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(tipo, intent.getStringExtra("TIPO"));
        // The photos screen is built from that same intent, fed gallery photos, then taken down in
        // lifecycle order, as leaving it would.
        ActivityController<CargaImagenes> screen = Robolectric.buildActivity(CargaImagenes.class, intent).setup();
        for (String photo : photos) {
            CargaImagenesTest.addFromGallery(screen, CargaImagenesTest.galleryPhoto(photo));
        }
        screen.pause().stop().destroy();
    }

    /** In the dialog shown under tag, ticks the list's rows and confirms. */
    private static void choose(FragmentManager manager, String tag, int list, int check, int... rows) {
        // The dialog is looked up by tag in the manager passed in. For the advanced form that is
        // the step fragments' manager, not the activity's.
        View dialog = ((DialogFragment) manager.findFragmentByTag(tag)).getView();
        // Rows are reached by position among the list's laid-out children. Passing no rows
        // confirms the dialog with nothing ticked.
        for (int row : rows) {
            ((CheckBox) ((ListView) dialog.findViewById(list)).getChildAt(row).findViewById(check)).performClick();
        }
        // Confirming can start requests or open the next dialog, hence the settle before the
        // caller looks for it.
        dialog.findViewById(R.id.btnConfirmar).performClick();
        TestBackEnd.settle();
    }

    /** Picks the first carrier, then the add-ons of the given rows, as the publish button's dialogs ask. */
    private static void carrierAndAddons(FragmentManager manager, int... addons) {
        // The carrier dialog is only looked up after the publish tap's background work and posted
        // UI changes have run.
        TestBackEnd.settle();
        choose(manager, "dialogotransportistas", R.id.lvTransportistas, R.id.chkTransp, 0);
        // An empty addons array still confirms the add-on dialog, so the sale goes out with no
        // extras.
        choose(manager, "sometag", R.id.lvAddons, R.id.chkAddon, addons);
    }

    /**
     * This user's publications as the server lists them; each test publishes at most one, read at
     * index 0.
     */
    private JSONArray myPublications() throws Exception {
        return new JSONArray(TestBackEnd.ask("obten_mis_productos", "id_user", userId));
    }

    /** Step two of an auction: $150, from $100 in steps of $10, finished when $500 is bid. */
    private static void auctionTerms(View two) {
        text(two, R.id.etPrecio, "150");
        text(two, R.id.etOfertaInicial, "100");
        text(two, R.id.etPasoMin, "10");
        // Clicking toggles the finish-at-price box; the refusal test clicks it a second time to
        // untick it.
        two.findViewById(R.id.chkFinaliza).performClick();
        text(two, R.id.EtPrecioVentaDirecta, "500");
    }

    /** The end date a publication gets when none is picked: one month from today, as the server keeps it. */
    private static String oneMonthAhead() {
        // Calendar.add with MONTH clamps to the last day of a shorter month, so 31 January becomes
        // 28 or 29 February. The time part is the fixed end of day the server stores.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(end.getTime());
    }

    @Test
    public void publishABasicSaleWithTwoPhotosACarrierAndAddOns() throws Exception {
        View form = openForm();
        // Attaches pacas1.jpg and pacas2.jpg in that order; the assertions below expect them in
        // image slots 1 and 2.
        attach(form, "BASICA", "pacas1.jpg", "pacas2.jpg");
        fill(form, "Pacas de PET");
        text(form, R.id.etPrecio, "150");
        // Publish validates the form; only a valid form goes on to the carrier dialog picked in
        // carrierAndAddons.
        form.findViewById(R.id.lyPublicar).performClick();
        // Banner (10 credits) and "publish now", a gift during the free trial.
        carrierAndAddons(host.getSupportFragmentManager(), 0, 1);

        assertEquals(host.getString(R.string.publica_OK), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(host).getNextStartedActivity();
        // A successful publish opens the products screen with an empty SUBCATEGORIA extra.
        assertEquals(ProductosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("SUBCATEGORIA"));
        // The public list for subcategory PET shows the new title. Its slug must equal the one in
        // the seller's own list, so both lists point to the same publication.
        JSONObject listed = new JSONArray(TestBackEnd.ask("productos_por_subcategoria", "subcategoria", "PET")).getJSONObject(0);
        assertEquals("Pacas de PET", listed.getString("title_publishing"));
        JSONObject mine = myPublications().getJSONObject(0);
        assertEquals(listed.getString("slug"), mine.getString("slug"));
        // The typed price 150 is stored with two decimals, as 150.00.
        assertEquals("150.00", mine.getString("price"));
        // Stored image names end in an underscore plus the gallery file name.
        assertTrue(mine.getString("img_publishing1").endsWith("_pacas1.jpg"));
        assertTrue(mine.getString("img_publishing2").endsWith("_pacas2.jpg"));
        JSONObject detail = TestBackEnd.post("detalle_producto", "slug", mine.getString("slug"));
        // The carrier picked in the dialog appears in the publication's detail under key 1.
        assertEquals("carrier1.png", detail.getJSONObject("carriers").getJSONObject("1").getString("imagen"));
        // The balance after publishing; with the banner's 10 credits taken off, 140 implies the
        // seeded user started at 150.
        assertEquals("140", TestBackEnd.ask("obtener_creditos_usuario", "id_user", userId));
    }

    @Test
    public void aMissingFieldIsRefusedAndTooFewCreditsLeadToTheCreditsScreenKeepingTheDraft() throws Exception {
        // Spends 145 credits before the form opens. With 150 at the start this leaves 5, fewer
        // than the 10 the banner add-on costs.
        TestBackEnd.post("compra_marketplace", "id_user", userId, "id_article", "6", "credits", "145");
        View form = openForm();
        fill(form, "");
        // A price with a fraction, 150.5, gets the same required-field error as the empty title.
        text(form, R.id.etPrecio, "150.5");
        ((Spinner) form.findViewById(R.id.spSubCategoria)).setSelection(1);
        // Lets the work started by the subcategory change finish before publishing.
        TestBackEnd.settle();
        form.findViewById(R.id.lyPublicar).performClick();
        assertEquals(host.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.etTitulo)).getError());
        assertEquals(host.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.etPrecio)).getError());
        // No carrier dialog shows that validation stopped the publish flow.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialogotransportistas"));

        text(form, R.id.etTitulo, "Pacas de PET");
        text(form, R.id.etPrecio, "150");
        form.findViewById(R.id.lyPublicar).performClick();
        // Picks only add-on 0, the banner, which the balance cannot pay. The alert that follows is
        // confirmed with its positive button, leading to the credits screen checked below.
        carrierAndAddons(host.getSupportFragmentManager(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();

        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof CreditosFragment);
        // Opening the credits screen starts the PayPal payment service.
        assertEquals(PayPalService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(0, myPublications().length());

        // Going back pops the credits screen. The rebuilt form must still hold the typed title and
        // subcategory row 1, Polietileno, from the draft.
        host.getSupportFragmentManager().popBackStackImmediate();
        TestBackEnd.settle();
        form = host.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        assertEquals("Pacas de PET", ((EditText) form.findViewById(R.id.etTitulo)).getText().toString());
        assertEquals("Polietileno", ((Spinner) form.findViewById(R.id.spSubCategoria)).getSelectedItem());

        // Published later without add-ons, from another place that the geocoder finds.
        ShadowGeocoderByName.addresses.get(0).setLatitude(20.72);
        // A new address text makes publish look the place up again, now with latitude 20.72.
        text(form, R.id.etUbicacion, "Av Vallarta 5, Zapopan");
        form.findViewById(R.id.lyPublicar).performClick();
        // No add-ons, so the 5 remaining credits are not needed.
        carrierAndAddons(host.getSupportFragmentManager());
        JSONObject sale = myPublications().getJSONObject(0);
        assertEquals("20.72", sale.getString("latitude"));
        // No end date was picked, so the default of one month ahead applies.
        assertEquals(oneMonthAhead(), sale.getString("date_end"));
    }

    @Test
    public void aDraftLeftWithAMinimumLotComesBackAsLeft() {
        View form = openForm();
        // Toggles the full-lot box; leaving and reopening the form must bring back that state.
        form.findViewById(R.id.chkLoteCompleto).performClick();
        form = openForm();  // the sell form opened again: the draft left comes back
        form.findViewById(R.id.chkLoteCompleto).performClick();
        text(form, R.id.etLoteCompleto, "20");
        form = openForm();
        // Both the box as left and the minimum lot of 20 come back from the draft kept in the
        // session.
        assertFalse(((CheckBox) form.findViewById(R.id.chkLoteCompleto)).isChecked());
        assertEquals("20", ((EditText) form.findViewById(R.id.etLoteCompleto)).getText().toString());
    }

    @Test
    public void anAuctionRefusedOnceGoesAgainWithTheBoxAsLeftAndTheSameEndDate() throws Exception {
        List<Fragment> steps = openAdvanced();
        View two = steps.get(1).getView();
        fill(steps.get(0).getView(), "Subasta de PET");
        auctionTerms(two);
        BackEnd.reset();  // the server has lost the account: the publication is refused
        two.findViewById(R.id.lyPublicar).performClick();
        // No add-ons. The server no longer knows the account, so it refuses, and the error toast
        // shows.
        carrierAndAddons(steps.get(1).getFragmentManager());
        assertEquals(host.getString(R.string.publica_Err), ShadowToast.getTextOfLatestToast());

        // Creating ana1 again answers the same id, so the form's user exists once more and the
        // second attempt can succeed.
        assertEquals(userId, Seed.user("ana1", false));
        // Unticks the finish-at-price box that auctionTerms ticked, so the stored auction has
        // finish_price_reached 0.
        two.findViewById(R.id.chkFinaliza).performClick();
        two.findViewById(R.id.lyPublicar).performClick();
        carrierAndAddons(steps.get(1).getFragmentManager());
        assertEquals(host.getString(R.string.publica_OK), ShadowToast.getTextOfLatestToast());
        JSONObject auction = myPublications().getJSONObject(0);
        assertEquals("0", auction.getString("finish_price_reached"));
        // The end date is still the one-month default after the refused attempt.
        assertEquals(oneMonthAhead(), auction.getString("date_end"));
    }

    @Test
    public void publishAnAuctionInTwoStepsAfterLeavingTheFormOnce() throws Exception {
        openAdvanced();
        // Pops the advanced form once; opening it again must give a working two-step pager.
        host.getSupportFragmentManager().popBackStackImmediate();
        List<Fragment> steps = openAdvanced();
        View one = steps.get(0).getView(), two = steps.get(1).getView();
        attach(one, "AVANZADA", "pacas.jpg", "prensa.jpg");
        fill(one, "Subasta de PET");
        auctionTerms(two);
        text(two, R.id.etDetallesEmbalaje, "Pacas de 500 kg");
        two.findViewById(R.id.lyPublicar).performClick();
        carrierAndAddons(steps.get(1).getFragmentManager(), 0);

        assertEquals(host.getString(R.string.publica_OK), ShadowToast.getTextOfLatestToast());
        JSONObject auction = myPublications().getJSONObject(0);
        assertEquals("Subasta de PET", auction.getString("title_publishing"));
        assertEquals("auction", auction.getString("publication_type"));
        // Start offer 100 and step 10 from auctionTerms are stored with two decimals.
        assertEquals("100.00", auction.getString("start_offer"));
        assertEquals("10.00", auction.getString("min_offer_mount"));
        assertTrue(auction.getString("img_publishing1").endsWith("_pacas.jpg"));
        assertTrue(auction.getString("img_publishing2").endsWith("_prensa.jpg"));
        assertEquals("Pacas de 500 kg", auction.getString("pack_details"));
        // A bid of 500 equals the finish price set in auctionTerms, so the server ends the auction
        // in the bidder's favour.
        assertEquals("Ganaste la subasta", TestBackEnd.post("oferta", "id_user", Seed.user("puja1", true),
                "id_publicacion", auction.getString("id_publishing"), "oferta", "500").getString("message"));
        // The banner's 10 credits; no auction base during the free trial.
        assertEquals("140", TestBackEnd.ask("obtener_creditos_usuario", "id_user", userId));
    }

    @Test
    public void anAuctionWithoutAStartingOfferIsRefused() throws Exception {
        List<Fragment> steps = openAdvanced();
        View two = steps.get(1).getView();
        fill(steps.get(0).getView(), "Subasta de PET");
        text(two, R.id.etPrecio, "150");
        // Only the price is set on step two, so the starting offer and the minimum step are
        // missing.
        two.findViewById(R.id.lyPublicar).performClick();

        assertEquals(host.getString(R.string.proporciona_campos), ShadowToast.getTextOfLatestToast());
        // The refusal happens before any carrier dialog, and nothing reaches the server.
        assertNull(steps.get(1).getFragmentManager().findFragmentByTag("dialogotransportistas"));
        assertEquals(0, myPublications().length());
    }
}
