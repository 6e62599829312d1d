/*
 * Robolectric tests of browsing the marketplace, redeeming credits for an article and donating
 * credits. Before each test, a user is signed in, a main screen is built and the marketplace is
 * chosen from the drawer. tile taps a tile and builds the MarketplaceActivity it started. open
 * taps an article by name and returns the intent, from which the test builds the detail or
 * donation screen. Balances are checked through toasts, the absence of a confirmation dialog, and
 * the newest credits-history movement returned by the back end.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 40-42: browsing the marketplace, redeeming credits for an article and donating them. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {
    private MainActivity host;
    private String userId;

    @Before
    public void signedIn() throws Exception {
        userId = Seed.signIn();
        host = Seed.mainScreen(null);
        Seed.choose(host, R.id.nav_marketplace);
    }

    /** Taps a tile of the marketplace's first screen and opens the screen it starts. */
    private MarketplaceActivity tile(int id) {
        // Robolectric records a started intent without launching it, so the screen is built here
        // from that intent.
        host.findViewById(id).performClick();
        MarketplaceActivity market = Robolectric.buildActivity(MarketplaceActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestBackEnd.settle();
        return market;
    }

    /** The names of the articles shown, each name view with the article's tile two levels up. */
    private static List<TextView> articles(View view) {
        List<TextView> out = new ArrayList<>();
        // The whole view tree is walked depth first, collecting every article name view at any
        // depth.
        if (view.getId() == R.id.txtArticuloNombre) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(articles(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static List<String> names(MarketplaceActivity market) {
        List<String> names = new ArrayList<>();
        for (TextView name : articles(market.findViewById(R.id.lyContenido))) names.add(name.getText().toString());
        // Sorting makes the comparison independent of layout order.
        Collections.sort(names);
        return names;
    }

    private static Intent open(MarketplaceActivity market, String name) {
        for (TextView article : articles(market.findViewById(R.id.lyContenido))) {
            // The article's grandparent is the tappable tile. If no name matches, nothing is
            // tapped and the returned intent is null.
            if (article.getText().toString().equals(name)) ((View) article.getParent().getParent()).performClick();
        }
        return shadowOf(market).getNextStartedActivity();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();
    }

    private JSONObject lastMovement() throws Exception {
        // The entry at index 0 of the history is read as the newest movement.
        return TestBackEnd.post("obten_historial_creditos", "id_user", userId, "idioma", "spanish").getJSONArray("history").getJSONObject(0);
    }

    @Test
    public void browsesProductsAndFiltersThem() {
        MarketplaceActivity market = tile(R.id.lyfondo2);
        // This tile lists four articles, and the Hogar menu filters them down to the towels.
        assertEquals(Arrays.asList("Boletos de cine", "Cupón de descuento", "Juego de toallas", "Vale de despensa"), names(market));
        market.findViewById(R.id.menuHogar).performClick();
        assertEquals(Arrays.asList("Juego de toallas"), names(market));
    }

    @Test
    public void redeemsCreditsForAnArticleWithinTheBalance() throws Exception {
        MarketplaceProductoDetalle detail = Robolectric.buildActivity(MarketplaceProductoDetalle.class,
                open(tile(R.id.lyfondo2), "Boletos de cine")).setup().get();
        NumberPicker quantity = (NumberPicker) detail.findViewById(R.id.np);

        // Two cinema tickets cost more than the balance, so a toast appears and no confirmation
        // dialog opens. One ticket is accepted and recorded as -80.
        quantity.setValue(2);
        detail.findViewById(R.id.btnComprarAhora).performClick();
        assertEquals(detail.getString(R.string.txt_creditos_insuficientes), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        quantity.setValue(1);
        detail.findViewById(R.id.btnComprarAhora).performClick();
        confirm();
        assertEquals(detail.getString(R.string.txt_compra_ok_marketplace), ShadowToast.getTextOfLatestToast());
        assertEquals("-80", lastMovement().getString("credits"));
    }

    @Test
    public void redeemsAnArticleCostingTheWholeBalance() throws Exception {
        MarketplaceProductoDetalle detail = Robolectric.buildActivity(MarketplaceProductoDetalle.class,
                open(tile(R.id.lyfondo2), "Juego de toallas")).setup().get();
        ((NumberPicker) detail.findViewById(R.id.np)).setValue(1);
        detail.findViewById(R.id.btnComprarAhora).performClick();
        confirm();
        // The towels cost 150, the whole balance, and are still accepted, so a price equal to the
        // balance passes.
        assertEquals("-150", lastMovement().getString("credits"));
    }

    @Test
    public void donatesCreditsWithinTheBalance() throws Exception {
        MarketplaceActivity market = tile(R.id.lyfondo3);
        MarketplaceDonativo donation = Robolectric.buildActivity(MarketplaceDonativo.class,
                open(market, "Fundación Árbol Verde")).setup().get();
        EditText credits = (EditText) donation.findViewById(R.id.etCreditos);

        // 0 is rejected as invalid, and 151 is one more than the 150 balance. Neither opens a
        // dialog, and 20 goes through.
        credits.setText("0");
        donation.findViewById(R.id.btnComprarAhora).performClick();
        assertEquals(donation.getString(R.string.txt_creditos_a_donar_invalido), ShadowToast.getTextOfLatestToast());
        credits.setText("151");
        donation.findViewById(R.id.btnComprarAhora).performClick();
        assertEquals(donation.getString(R.string.txt_creditos_insuficientes), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        credits.setText("20");
        donation.findViewById(R.id.btnComprarAhora).performClick();
        confirm();
        assertEquals(donation.getString(R.string.txt_donativo_ok_marketplace), ShadowToast.getTextOfLatestToast());
        assertEquals("-20", lastMovement().getString("credits"));
        // A second history call returns the same newest movement, now checked for its operation
        // name.
        assertEquals("DONATION", lastMovement().getString("operation_name"));
    }
}
