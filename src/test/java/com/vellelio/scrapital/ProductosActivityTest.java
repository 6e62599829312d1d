/*
 * Opens ProductosActivity either as the home screen does, with a subcategory name, or as the
 * drawer's own-publications entry does, with an empty SUBCATEGORIA. Publications are seeded
 * through the back end, and tapping a grid item puts a product view fragment in the activity's
 * frame. Each test checks what that fragment shows and what its controls send: buying details,
 * bids, favourites, cancelling, editing and republishing. The helpers share the activity field:
 * open replaces it, so tap and frame act on the screen opened last. Each action is followed by
 * TestBackEnd.settle, so the checks see the server's answer.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
 * The product lists in their host, ProductosActivity, as the home screen (a subcategory) and the
 * drawer ("my publications", SUBCATEGORIA "") open it, and the product views they push.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductosActivityTest {
    /**
     * The seller's id_user, created fresh with complete account data before each test.
     */
    private String seller;
    /**
     * Assigned by open; frame and the edit-popup lookup read it.
     */
    private ProductosActivity activity;

    @Before
    public void seed() throws Exception {
        TestBackEnd.start();
        seller = Seed.user("vende1", true);
    }

    /**
     * Builds and resumes a new activity for the subcategory, waits for its product load, and
     * answers the grid with the given id; industrial listings use gridProductos and residential
     * ones gridProductosresidenciales.
     */
    private GridView open(String subcategoria, int grid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductosActivity.class).putExtra("SUBCATEGORIA", subcategoria);
        activity = Robolectric.buildActivity(ProductosActivity.class, intent).setup().get();
        TestBackEnd.settle();
        return (GridView) activity.findViewById(grid);
    }

    /** Taps an item of the grid and answers the view of the product screen it put in the frame. */
    private View tap(GridView grid, int position) {
        // A null view and id 0 are enough here, because only the position is used to run the
        // grid's item listener.
        grid.performItemClick(null, position, 0);
        TestBackEnd.settle();
        // Read after settle, so any request the product view started on opening has been answered.
        return frame().getView();
    }

    private Fragment frame() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsASubcategoryAndOpensAPublication() throws Exception {
        // Seeded in this order, the auction is expected at position 0 and the simple sale at
        // position 1, so the grid lists the newest first.
        Seed.industrial(seller, "Botellas PET", "simple");
        Seed.industrial(seller, "Pacas de PET", "auction");
        Seed.login(Seed.user("compra1", true));
        GridView grid = open("PET", R.id.gridProductos);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Botellas PET", text(grid.getAdapter().getView(1, null, grid), R.id.txtTituloProducto));

        View detail = tap(grid, 1);
        assertTrue(frame() instanceof ProductViewFragment);
        // Seed.industrial posts price 150 with currency and unit option 1, which the view is
        // expected to render as "$ 150.00 MXN / kg".
        assertEquals("$ 150.00 MXN / kg", text(detail, R.id.txtPrecioProducto));
        assertEquals("PET", text(detail, R.id.tvSubcategoria));
        // The seller "vende1" is shown masked, keeping only its last two characters.
        assertEquals("****e1", text(detail, R.id.tvNombreVendedor));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lyTiempoFinaliza).getVisibility());
        // A logged-in buyer who is not the owner sees the buy block; ownerCancelsOnce expects it
        // gone for the owner.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlComprar).getVisibility());
    }

    @Test
    public void bidsOnAnAuctionAndRefusesANonNumber() throws Exception {
        Seed.industrial(seller, "Pacas de PET", "auction");
        Seed.login(Seed.user("compra1", true));
        // An auction opens VistaProductoAvanzadoFragment rather than ProductViewFragment, so the
        // fragment class follows the publication type.
        View detail = tap(open("PET", R.id.gridProductos), 0);
        assertTrue(frame() instanceof VistaProductoAvanzadoFragment);
        EditText amount = (EditText) detail.findViewById(R.id.etMontoOferta);

        // A non-numeric amount is refused with a dialog, whose text is read from the platform's
        // message view id.
        amount.setText("ciento treinta");
        detail.findViewById(R.id.btnOfertar).performClick();
        TestBackEnd.settle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.txt_monto_incorrecto), message.getText().toString());

        amount.setText("130");
        detail.findViewById(R.id.btnOfertar).performClick();
        TestBackEnd.settle();
        assertEquals("Oferta registrada", toast());
        // Reopening the list and the auction shows the accepted bid of 130 as the price instead of
        // the seeded 150.
        assertEquals("$ 130.00 MXN / kg", text(tap(open("PET", R.id.gridProductos), 0), R.id.txtPrecioProducto));
    }

    @Test
    public void marksAndUnmarksAFavourite() throws Exception {
        Seed.industrial(seller, "Botellas PET", "simple");
        String buyer = Seed.user("compra1", true);
        Seed.login(buyer);
        // On a product that is not yet marked, the first tap on the heart adds it to the wishlist.
        tap(open("PET", R.id.gridProductos), 0).findViewById(R.id.imgFavorito).performClick();
        TestBackEnd.settle();
        assertEquals("Agregado a favoritos", toast());

        // The list loads the wishlist, and the product it opens shows the filled heart.
        ImageView heart = (ImageView) tap(open("PET", R.id.gridProductos), 0).findViewById(R.id.imgFavorito);
        // getCreatedFromResId tells which drawable resource the heart image was set from.
        assertEquals(R.drawable.ic_favorito_si, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        TestBackEnd.settle();
        assertEquals("Quitado de favoritos", toast());
        assertEquals(R.drawable.ic_favorito_no, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Asks the server directly, so the removal is confirmed in stored data and not only in the
        // icon.
        assertEquals(0, TestBackEnd.post("obten_favoritos_usuario", "id_user", buyer).getJSONArray("wishlist").length());
    }

    @Test
    public void opensMyResidentialListing() throws Exception {
        JSONObject mine = Seed.residential(seller, "Latas", "50");
        Seed.login(seller);
        // An empty SUBCATEGORIA lists the logged-in user's own publications; residential listings
        // go in their own grid.
        GridView grid = open("", R.id.gridProductosresidenciales);
        grid.performItemClick(null, 0, 0);
        // A residential listing opens a separate activity instead of a fragment in the frame,
        // carrying its slug and SOY_VENDEDOR true because the user is its seller.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VistaProductoResidencial.class.getName(), next.getComponent().getClassName());
        assertEquals(mine.getString("slug"), next.getStringExtra("SLUG"));
        assertTrue(next.getBooleanExtra("SOY_VENDEDOR", false));
    }

    @Test
    public void ownerCancelsOnce() throws Exception {
        Seed.industrial(seller, "Botellas PET", "simple");
        Seed.login(seller);
        View detail = tap(open("", R.id.gridProductos), 0);
        // The owner's view hides the buy block.
        assertEquals(View.GONE, detail.findViewById(R.id.rlComprar).getVisibility());
        detail.findViewById(R.id.lyCancelar).performClick();
        TestBackEnd.settle();
        assertEquals("Publicación cancelada", toast());
        // A second tap on the same view gets the repeat-cancel toast with no settle in between, so
        // no back-end answer is awaited for it.
        detail.findViewById(R.id.lyCancelar).performClick();
        assertEquals(activity.getString(R.string.txt_cancelacion_repetido), toast());

        detail = tap(open("", R.id.gridProductos), 0);
        // After cancelling, a reopened view offers republishing and hides the cancel block.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lyRepublica).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lyCancela).getVisibility());
    }

    /** Opens a product view's edit popup, types the three fields and sends them. */
    private void edit(View detail, String title, String description, String price) {
        detail.findViewById(R.id.lyEditar).performClick();
        TestBackEnd.settle();
        View popup = null;
        // The edit popup is a DialogFragment added to the activity's fragment manager, and the
        // loop keeps the last one of that type. If none is found, popup stays null and the next
        // line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProductViewFragment.EditPublicationDialog) popup = ((DialogFragment) f).getView();
        }
        ((EditText) popup.findViewById(R.id.etTitulo)).setText(title);
        ((EditText) popup.findViewById(R.id.etDescripcion)).setText(description);
        ((EditText) popup.findViewById(R.id.etPrecio)).setText(price);
        popup.findViewById(R.id.btnEnviaEdicion).performClick();
        TestBackEnd.settle();
        assertEquals("Publicación actualizada", toast());
    }

    @Test
    public void ownerEditsTitleDescriptionAndPriceOfASaleAndOfAnAuction() throws Exception {
        Seed.industrial(seller, "Pacas de PET", "auction");
        Seed.industrial(seller, "Botellas PET", "simple");
        Seed.login(seller);
        // With the auction seeded first, the simple sale is at position 0 and the auction at
        // position 1.
        edit(tap(open("", R.id.gridProductos), 0), "Botellas limpias", "Lavadas y secas", "180");

        GridView grid = open("", R.id.gridProductos);
        assertEquals("Botellas limpias", text(grid.getAdapter().getView(0, null, grid), R.id.txtTituloProducto));
        View detail = tap(grid, 0);
        assertEquals("Lavadas y secas", text(detail, R.id.tvDescripcionLarga));
        assertEquals("$ 180.00 MXN / kg", text(detail, R.id.txtPrecioProducto));

        // Editing the auction at position 1 must leave the sale's earlier edit in place and the
        // positions unchanged, as the two title checks below confirm.
        edit(tap(open("", R.id.gridProductos), 1), "Pacas limpias", "Prensadas", "160");
        grid = open("", R.id.gridProductos);
        assertEquals("Pacas limpias", text(grid.getAdapter().getView(1, null, grid), R.id.txtTituloProducto));
        assertEquals("Botellas limpias", text(grid.getAdapter().getView(0, null, grid), R.id.txtTituloProducto));
    }

    @Test
    public void ownerRepublishesAnExpiredPublicationWithAnAddon() throws Exception {
        // Extra fields are appended after Seed's defaults: an end date that has passed and
        // publish_now true, so the view offers republishing.
        Seed.industrial(seller, "Botellas PET", "simple", "date_end", "2020-01-31", "publish_now", "true");
        Seed.login(seller);
        View detail = tap(open("", R.id.gridProductos), 0);
        detail.findViewById(R.id.lyRepublicar).performClick();
        TestBackEnd.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView addons = (ListView) picker.findViewById(R.id.lvAddons);
        // The add-on picker is expected to list five add-ons.
        assertEquals(5, addons.getAdapter().getCount());
        // Scrolling binds the banner's row to "publish now", which the publication has, and back.
        View row = addons.getAdapter().getView(0, null, addons);
        addons.getAdapter().getView(1, row, addons);
        CheckBox banner = (CheckBox) addons.getAdapter().getView(0, row, addons).findViewById(R.id.chkAddon);
        assertFalse(banner.isChecked());
        banner.performClick();
        picker.findViewById(R.id.btnConfirmar).performClick();
        TestBackEnd.settle();
        assertEquals(activity.getString(R.string.txt_republicacion_ok), toast());

        // Newest first: "publish now" renewed (free in the trial), then the banner.
        JSONObject spent = TestBackEnd.post("obten_historial_creditos", "id_user", seller).getJSONArray("history").getJSONObject(1);
        assertEquals("-10", spent.getString("credits"));
        // Once republished, the view offers cancelling again.
        assertEquals(View.VISIBLE, tap(open("", R.id.gridProductos), 0).findViewById(R.id.lyCancela).getVisibility());
    }
}
