package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.servicios.PaymentConfirmTask;
import com.vellelio.scrapital.state.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 35-37: the credits screen, buying a package through the PayPal stand-in, and the credit history. */
@RunWith(RobolectricTestRunner.class)
public class CreditosFragmentTest {
    private FragmentActivity host;
    private String userId;

    @Before
    public void signedIn() throws Exception {
        TestBackEnd.start();
        userId = Seed.user("ana1", false);
        Seed.login(userId);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Opens the credits screen as the drawer does and answers its view once both tasks are done. */
    private View open() {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, CreditosFragment.newInstance()).commit();
        TestBackEnd.settle();
        return host.findViewById(R.id.btnHistorial).getRootView();
    }

    private static String balance(View screen) {
        return ((TextView) screen.findViewById(R.id.tvCreditosDisponibles)).getText().toString();
    }

    /** Taps the first package (100 credits, 99.00 MXN) and answers what the payment screen returns. */
    private Activity payFirstPackage(View screen) {
        GridView packages = (GridView) screen.findViewById(R.id.gridViewCreditos);
        packages.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(PaymentActivity.class, started.intent).create().get();
    }

    /** Reports the payment as MainActivity.onActivityResult does with a PayPal confirmation. */
    private void report(String amount, String currency, String id) {
        SupportTicket payment = AppState.getInstance().getSortOrder();
        payment.setAssignee(amount);
        payment.setSubject(currency);
        payment.setDescription(id);
        payment.setCreatedAt("2024-05-01T10:00:00Z");
        payment.setStatus("approved");
        new PaymentConfirmTask(host).execute((Void) null);
        TestBackEnd.settle();
    }

    /** Has the payment screen confirm the first package, and reports its confirmation. */
    private void buyFirstPackage() throws Exception {
        PaymentActivity.confirmNextPayment();
        Activity payment = payFirstPackage(open());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        PaymentConfirmation confirm = shadowOf(payment).getResultIntent()
                .getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
        JSONObject paid = confirm.getPayment().toJSONObject();
        report(paid.getString("amount"), paid.getString("currency_code"),
                confirm.toJSONObject().getJSONObject("response").getString("id"));
    }

    @Test
    public void showsTheBalanceAndThePackages() {
        View screen = open();
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(screen));
        GridView packages = (GridView) screen.findViewById(R.id.gridViewCreditos);
        assertEquals(3, packages.getCount());
        assertEquals("Paquete básico: 100 créditos, $99.00 MXN", packages.getItemAtPosition(0));
    }

    @Test
    public void aConfirmedPaymentBringsThePackagesCredits() throws Exception {
        buyFirstPackage();
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 250", balance(open()));
    }

    @Test
    public void theBillingStandInRefusesAndAnUnconfirmedPaymentAddsNothing() {
        Activity payment = payFirstPackage(open());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        report("99.00", "MXN", "PAY-not-confirmed");
        assertEquals("El pago no está confirmado", ShadowToast.getTextOfLatestToast());
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(open()));
    }

    @Test
    public void theHistoryShowsGiftsPurchasesAndSpending() throws Exception {
        TestBackEnd.post("compra_marketplace", "id_user", userId, "id_article", "1", "credits", "80");
        buyFirstPackage();
        open().findViewById(R.id.btnHistorial).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(PantallaHistorialCreditos.class, started).setup().get();
        TestBackEnd.settle();

        assertEquals("170", ((TextView) history.findViewById(R.id.txtNumCreditos)).getText().toString());
        GridView grid = (GridView) history.findViewById(R.id.gridHistorialCreditos);
        assertEquals(3, grid.getCount());
        assertEquals(host.getString(R.string.txt_compra_creditos), title(grid, 0));
        assertEquals("Boletos de cine", title(grid, 1));
        assertEquals(host.getString(R.string.txt_regalo_registro), title(grid, 2));
    }

    private static String title(GridView grid, int row) {
        View item = grid.getAdapter().getView(row, null, grid);
        return ((TextView) item.findViewById(R.id.txtTituloProducto)).getText().toString();
    }
}
