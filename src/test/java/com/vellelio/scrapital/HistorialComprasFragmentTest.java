package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 31 and 33: my recent sales, the history's sales tab, and rating the buyer of a sale. */
@RunWith(RobolectricTestRunner.class)
public class HistorialComprasFragmentTest {
    private FragmentActivity host;

    @Before
    public void aSale() throws Exception {
        TestBackEnd.start();
        String seller = Seed.user("vende1", true);
        String buyer = Seed.user("compra1", true);
        String pub = Seed.industrial(seller, "PET limpio", "simple").getString("id_publishing");
        TestBackEnd.post("compra", "id_user", buyer, "id_publicacion", pub);
        Seed.login(seller);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Opens the sales tab as the history's pager does and answers its grid once the task is done. */
    private GridView sales() {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HistorialComprasFragment()).commit();
        TestBackEnd.settle();
        return (GridView) host.findViewById(R.id.gridComprasVentas);
    }

    /** Taps the first sale and answers the rating popup it opens. */
    private View rate(GridView sales) {
        sales.performItemClick(null, 0, 0);
        TestBackEnd.settle();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistorialComprasFragment.CalificaCompradorDialog) return f.getView();
        }
        throw new AssertionError("no rating popup");
    }

    private static View row(GridView grid) {
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void showsMySaleAndRatesItsBuyer() {
        GridView sales = sales();
        assertEquals(1, sales.getCount());
        assertEquals("PET limpio", ((TextView) row(sales).findViewById(R.id.txtTituloProducto)).getText().toString());
        assertEquals("*****a1", ((TextView) row(sales).findViewById(R.id.txtVendedor)).getText().toString());
        assertEquals(View.VISIBLE, row(sales).findViewById(R.id.imgCalifica).getVisibility());

        View popup = rate(sales);
        ((RatingBar) popup.findViewById(R.id.RbComunicacion)).setRating(4);
        ((RatingBar) popup.findViewById(R.id.RbPago)).setRating(5);
        ((EditText) popup.findViewById(R.id.etComentario)).setText("Pagó a tiempo");
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();
        assertEquals("Calificación guardada", ShadowToast.getTextOfLatestToast());

        assertEquals(View.GONE, row(sales()).findViewById(R.id.imgCalifica).getVisibility());
    }

    @Test
    public void aRatingWithoutEveryStarBarIsNotSent() {
        View popup = rate(sales());
        ((RatingBar) popup.findViewById(R.id.RbComunicacion)).setRating(4);
        popup.findViewById(R.id.btnCalificar).performClick();
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.txt_error_asigna_calificacion), ShadowToast.getTextOfLatestToast());

        assertEquals(View.VISIBLE, row(sales()).findViewById(R.id.imgCalifica).getVisibility());
    }
}
