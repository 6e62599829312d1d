/*
 * Seeds residential listings for one seller on the in-JVM back end. It opens the residential
 * screen either as a buyer or, with SOY_VENDEDOR true, as the owner. The tests cover offering on a
 * listing without a price, buying one with a price, and the owner rejecting and accepting offers.
 * Offers rows are read by asking the list's adapter for row views.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The residential listing as the favourites, the map and "my publications" open it (SLUG,
 * ID_PRODUCTO, SOY_VENDEDOR): offering, buying, and the owner's answer to the offers.
 */
@RunWith(RobolectricTestRunner.class)
public class VistaProductoResidencialTest {
    private String seller;

    @Before
    public void seed() throws Exception {
        TestBackEnd.start();
        seller = Seed.user("vende1", true);
    }

    /**
     * Returns the rlPrincipal view after a settle, so the listing's fetch has filled it.
     */
    private View open(JSONObject listing, boolean mine) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaProductoResidencial.class)
                .putExtra("SLUG", listing.getString("slug")).putExtra("ID_PRODUCTO", listing.getString("id_publishing"))
                .putExtra("SOY_VENDEDOR", mine);
        View screen = Robolectric.buildActivity(VistaProductoResidencial.class, intent).setup().get()
                .findViewById(R.id.rlPrincipal);
        TestBackEnd.settle();
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The offers list's row at position. */
    private static View offer(View screen, int position) {
        ListView offers = (ListView) screen.findViewById(R.id.lvOfertas);
        // Passing null as convertView asks the adapter for a newly bound row each call, reflecting
        // the data at that moment.
        return offers.getAdapter().getView(position, null, offers);
    }

    @Test
    public void offersOnAListingThatTakesOffersButNotAnEmptyOne() throws Exception {
        // A null price makes a listing that takes offers, shown by the offer label in place of a
        // price.
        JSONObject cans = Seed.residential(seller, "Latas", null);
        Seed.login(Seed.user("compra1", true));
        View screen = open(cans, false);
        assertEquals(screen.getContext().getString(R.string.txt_ofertar), text(screen, R.id.txtPrecioProducto));
        assertEquals("Botellas", text(screen, R.id.tvSubcategoria));

        // Offering with an empty amount opens a dialog asking for one.
        screen.findViewById(R.id.lyOfertarRes).performClick();
        TestBackEnd.settle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getContext().getString(R.string.txt_escribe_tu_oferta), message.getText().toString());

        ((EditText) screen.findViewById(R.id.etOfertar)).setText("80");
        screen.findViewById(R.id.lyOfertarRes).performClick();
        TestBackEnd.settle();
        assertEquals("Oferta enviada", ShadowToast.getTextOfLatestToast());

        Seed.login(seller);
        // As owner, the offer of 80 appears in row 0 stored as 80.00.
        assertEquals("80.00", text(offer(open(cans, true), 0), R.id.tvOferta));
    }

    @Test
    public void buysAListingAtItsPrice() throws Exception {
        // Price 50 shows as $ 50.00 MXN.
        JSONObject cans = Seed.residential(seller, "Latas", "50");
        Seed.login(Seed.user("compra1", true));
        View screen = open(cans, false);
        assertEquals("$ 50.00 MXN", text(screen, R.id.txtPrecioProducto));
        screen.findViewById(R.id.lyComprar).performClick();
        TestBackEnd.settle();
        assertEquals("Compra realizada", ShadowToast.getTextOfLatestToast());
        // Reopened after the purchase, the listing shows as finished.
        assertEquals(View.VISIBLE, open(cans, false).findViewById(R.id.lyFinalizado).getVisibility());
    }

    @Test
    public void ownerRejectsOneOfferAndAcceptsAnother() throws Exception {
        JSONObject cans = Seed.residential(seller, "Latas", null);
        String id = cans.getString("id_publishing");
        TestBackEnd.post("oferta_residencial", "id_user", Seed.user("compra1", true), "id_publicacion", id, "oferta", "60");
        TestBackEnd.post("oferta_residencial", "id_user", Seed.user("compra2", true), "id_publicacion", id, "oferta", "70");
        Seed.login(seller);
        View screen = open(cans, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lvOfertas).getVisibility());

        // The first row is tapped after the second was bound: the tapped row drops its buttons.
        View first = offer(screen, 0);
        offer(screen, 1);
        first.findViewById(R.id.btnRechazar).performClick();
        TestBackEnd.settle();
        assertEquals("Oferta rechazada", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, first.findViewById(R.id.lyBotones).getVisibility());
        // A newly bound row 0 reads REJECTED from the adapter's data, while row 1 still offers its
        // accept button.
        assertEquals("REJECTED", text(offer(screen, 0), R.id.txtEstatus));
        assertEquals(View.VISIBLE, offer(screen, 1).findViewById(R.id.btnAceptar).getVisibility());

        offer(screen, 1).findViewById(R.id.btnAceptar).performClick();
        TestBackEnd.settle();
        assertEquals("Oferta aceptada", ShadowToast.getTextOfLatestToast());
        assertEquals("ACCEPTED", text(offer(screen, 1), R.id.txtEstatus));
        // Accepting the offer of 70 records exactly one sale for the seller.
        assertEquals(1, TestBackEnd.post("compras_ventas_recientes", "id_user", seller).getJSONArray("sales").length());
    }
}
