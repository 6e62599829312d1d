/*
 * Sets up one sale through the test back end, where a seller publishes an item and a buyer buys
 * it, then signs in as either user to check the history screen's sales or purchases tab and rating
 * flow. The history fragment in the main screen's frame holds each tab and rating popup as child
 * fragments, found by class. A row view is built anew from the adapter each time, so after a
 * rating it reflects data reloaded by opening the tab again.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 31-33: the history the drawer opens, its purchases tab (HistComprasFragment) and sales tab
 * (HistorialVentasFragment), and rating the seller of a purchase or the buyer of a sale.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorialVentasFragmentTest {
    private MainActivity host;
    private String seller;
    private String buyer;

    @Before
    public void aSale() throws Exception {
        // The back end is started here because the two users are created directly, not through
        // Seed.signIn.
        TestBackEnd.start();
        seller = Seed.user("vende1", true);
        buyer = Seed.user("compra1", true);
        String pub = Seed.industrial(seller, "PET limpio", "simple").getString("id_publishing");
        // The buyer buys the seller's publication, giving each user one history row.
        TestBackEnd.post("compra", "id_user", buyer, "id_publicacion", pub);
    }

    /** Opens the history from the drawer and answers its tab of this class once the task is done. */
    private Fragment tab(Class<?> type) {
        // Choosing the history again reloads both tabs, so a later call sees the state left by a
        // rating.
        Seed.choose(host, R.id.nav_historial);
        return child(type);
    }

    private Fragment child(Class<?> type) {
        // Searches the child fragments of whatever sits in the main frame; the first one of the
        // given class wins.
        for (Fragment f : host.getSupportFragmentManager().findFragmentById(R.id.frame).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        // Fails the test when the tab or popup was never added.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private GridView sales() {
        return (GridView) tab(HistorialVentasFragment.class).getView().findViewById(R.id.gridComprasVentas);
    }

    private GridView purchases() {
        return (GridView) tab(HistComprasFragment.class).getView().findViewById(R.id.gridComprasVentas);
    }

    /** Taps the first item and answers the rating popup it opens. */
    private View rate(GridView grid, Class<?> popup) {
        // Tapping a row with its rating icon showing opens the rating popup as another child
        // fragment, once the back end answers.
        grid.performItemClick(null, 0, 0);
        TestBackEnd.settle();
        return child(popup).getView();
    }

    private static View row(GridView grid) {
        // Built fresh each call, so it shows the adapter's current data rather than a view that
        // was already drawn.
        return grid.getAdapter().getView(0, null, grid);
    }

    private void signIn(String user) {
        Seed.login(user);
        // A new main screen after each login, so no fragment from the other user's session is
        // reused.
        host = Seed.mainScreen(null);
    }

    @Test
    public void showsMySaleAndRatesItsBuyer() {
        signIn(seller);
        GridView sales = sales();
        assertEquals(1, sales.getCount());
        assertEquals("PET limpio", ((TextView) row(sales).findViewById(R.id.txtTituloProducto)).getText().toString());
        // The buyer's name compra1 is shown masked: its first five characters become stars,
        // leaving *****a1.
        assertEquals("*****a1", ((TextView) row(sales).findViewById(R.id.txtVendedor)).getText().toString());
        assertEquals(View.VISIBLE, row(sales).findViewById(R.id.imgCalifica).getVisibility());

        View popup = rate(sales, HistorialVentasFragment.CalificaCompradorDialog.class);
        ((RatingBar) popup.findViewById(R.id.RbComunicacion)).setRating(4);
        ((RatingBar) popup.findViewById(R.id.RbPago)).setRating(5);
        ((EditText) popup.findViewById(R.id.etComentario)).setText("Pagó a tiempo");
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();
        assertEquals("Calificación guardada", ShadowToast.getTextOfLatestToast());

        // sales() opens the history again, so a hidden icon shows the rating was stored, not only
        // updated on screen.
        assertEquals(View.GONE, row(sales()).findViewById(R.id.imgCalifica).getVisibility());
    }

    @Test
    public void showsMyPurchaseAndRatesItsSeller() {
        signIn(buyer);
        GridView purchases = purchases();
        assertEquals(1, purchases.getCount());
        assertEquals("PET limpio", ((TextView) row(purchases).findViewById(R.id.txtTituloProducto)).getText().toString());
        assertEquals(View.VISIBLE, row(purchases).findViewById(R.id.imgCalifica).getVisibility());

        View popup = rate(purchases, HistComprasFragment.RatingDialog.class);
        ((RatingBar) popup.findViewById(R.id.RbAtencion)).setRating(5);
        ((RatingBar) popup.findViewById(R.id.RbEnvio)).setRating(4);
        ((RatingBar) popup.findViewById(R.id.RbCalidad)).setRating(5);
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();

        assertEquals(View.GONE, row(purchases()).findViewById(R.id.imgCalifica).getVisibility());
    }

    @Test
    public void aRatingOfTheBuyerOrTheSellerWithoutEveryStarIsNotSent() {
        signIn(seller);
        View popup = rate(sales(), HistorialVentasFragment.CalificaCompradorDialog.class);
        ((RatingBar) popup.findViewById(R.id.RbComunicacion)).setRating(4);
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.txt_error_asigna_calificacion), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(sales()).findViewById(R.id.imgCalifica).getVisibility());

        signIn(buyer);
        // Reset so the next assertion cannot be met by the toast from the seller's attempt.
        ShadowToast.reset();
        popup = rate(purchases(), HistComprasFragment.RatingDialog.class);
        ((RatingBar) popup.findViewById(R.id.RbAtencion)).setRating(5);
        ((RatingBar) popup.findViewById(R.id.RbEnvio)).setRating(4);
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.txt_error_asigna_calificacion), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(purchases()).findViewById(R.id.imgCalifica).getVisibility());
    }
}
