/*
 * Seeds an auction with one bid of 120 on the in-JVM back end and opens the auction screen as
 * another logged-in user. It checks how the screen shows the last bid, the starting offer, the
 * direct price, the dates, the masked seller and the bid controls.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The auction screen as the favourites and the map open it (SLUG, ID_PRODUCTO). */
@RunWith(RobolectricTestRunner.class)
public class VistaProductoAvanzadoActivityTest {

    @Before
    public void start() {
        // Starts and empties the back end before each test.
        TestBackEnd.start();
    }

    @Test
    public void showsAnAuctionWithItsLastBid() throws Exception {
        JSONObject bales = Seed.industrial(Seed.user("vende1", true), "Pacas de PET", "auction");
        String id = bales.getString("id_publishing");
        TestBackEnd.post("oferta", "id_user", Seed.user("puja1", true), "id_publicacion", id, "oferta", "120");
        Seed.login(Seed.user("compra1", true));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaProductoAvanzadoActivity.class)
                .putExtra("SLUG", bales.getString("slug")).putExtra("ID_PRODUCTO", id);
        View screen = Robolectric.buildActivity(VistaProductoAvanzadoActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        TestBackEnd.settle();
        // The price line shows the last bid, 120, rather than the starting offer.
        assertEquals("$ 120.00 MXN / kg", text(screen, R.id.txtPrecioProducto));
        // The starting offer shows one decimal, while the direct price shows two.
        assertEquals("100.0", text(screen, R.id.tvOfertaInicial));
        assertEquals("500.00", text(screen, R.id.tvPrecioDirecto));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnComprarAhora).getVisibility());
        assertEquals("25/01/01", text(screen, R.id.tvFechaInicioEjercer));
        assertEquals("25/02/01", text(screen, R.id.tvFechaFinEjercer));
        // The seller's name is masked: vende1 keeps only its last two characters, e1.
        assertEquals("****e1", text(screen, R.id.tvNombreVendedor));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyOfertarAvanzada).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
