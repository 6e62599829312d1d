/*
 * Covers the credits screen that the drawer opens in the main screen: the balance, the package
 * grid, buying the first package with PayPal or MercadoPago, and the history screen. A purchase
 * taps a package, picks the payment way in a dialog, builds the payment activity the main screen
 * started, and passes its result code and intent back to the main screen, which settles with the
 * back end. Assertions then read the balance, the toasts and the last event the back end logged.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mercadopago.CheckoutActivity;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.BackEnd;

/**
 * Jobs 35-37: the credits screen in the main screen, buying a package through the PayPal stand-in
 * with its result coming back to the main screen, and the credit history.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditosFragmentTest {
    private MainActivity host;
    /**
     * The signed-in user's id, used to post a marketplace purchase directly to the back end.
     */
    private String userId;

    @Before
    public void signedIn() throws Exception {
        userId = Seed.signIn();
        host = Seed.mainScreen(null);
    }

    /** Opens the credits screen from the drawer and answers its view once both tasks are done. */
    private View open() {
        // Choosing the drawer item again each time gives a fresh screen, so the balance read
        // reflects the back end now.
        return Seed.choose(host, R.id.nav_creditos).getView();
    }

    private static String balance(View screen) {
        return ((TextView) screen.findViewById(R.id.tvCreditosDisponibles)).getText().toString();
    }

    /**
     * Taps the first package (100 credits, 99.00 MXN), picks how to pay (0 PayPal, 1 MercadoPago),
     * and hands what the payment screen answers back to the main screen; answers that result code.
     */
    private int payFirstPackage(View screen, int way) {
        GridView packages = (GridView) screen.findViewById(R.id.gridViewCreditos);
        packages.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The main screen starts PayPal with request code 1 and MercadoPago with request code 6.
        assertEquals(way == 0 ? 1 : 6, started.requestCode);
        Class<? extends Activity> screenClass = way == 0 ? PaymentActivity.class : CheckoutActivity.class;
        // Only created, which is enough for the payment activity to set the result it answers.
        Activity payment = Robolectric.buildActivity(screenClass, started.intent).create().get();
        // The result goes to the main screen rather than the credits fragment, as the platform
        // routes it to the activity that started the payment.
        shadowOf(host).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        TestBackEnd.settle();
        return shadowOf(payment).getResultCode();
    }

    @Test
    public void showsBalanceAndPackagesAndAnUnpaidPackageAddsNothingButIsReported() throws Exception {
        View screen = open();
        // The seeded user starts with 150 credits.
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(screen));
        GridView packages = (GridView) screen.findViewById(R.id.gridViewCreditos);
        assertEquals(3, packages.getCount());
        assertEquals("Paquete básico: 100 créditos, $99.00 MXN", packages.getItemAtPosition(0));

        // The billing stand-in answers unpaid.
        assertEquals(Activity.RESULT_CANCELED, payFirstPackage(screen, 0));
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(open()));

        // Even a cancelled PayPal purchase leaves an event with its origin and currency as the
        // last one logged.
        List<JSONObject> events = BackEnd.events();
        JSONObject purchase = events.get(events.size() - 1);
        assertEquals("PAYPAL", purchase.getString("origen"));
        assertEquals("MXN", purchase.getString("moneda"));
    }

    @Test
    public void aConfirmedPaymentBringsThePackagesCreditsAndTheHistoryShowsThemWithTheGiftAndTheSpending() throws Exception {
        // The user spends 80 credits first, so a confirmed 100-credit package gives 150 - 80 + 100
        // = 170.
        TestBackEnd.post("compra_marketplace", "id_user", userId, "id_article", "1", "credits", "80");
        PaymentActivity.confirmNextPayment();
        assertEquals(Activity.RESULT_OK, payFirstPackage(open(), 0));
        // The main screen has put a new credits screen in its frame.
        View screen = host.findViewById(R.id.btnHistorial).getRootView();
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 170", balance(screen));

        screen.findViewById(R.id.btnHistorial).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(PantallaHistorialCreditos.class, started).setup().get();
        TestBackEnd.settle();
        assertEquals("170", ((TextView) history.findViewById(R.id.txtNumCreditos)).getText().toString());
        GridView grid = (GridView) history.findViewById(R.id.gridHistorialCreditos);
        // Three rows, newest first: the package bought, the marketplace spend and the sign-up
        // gift.
        assertEquals(3, grid.getCount());
        assertEquals(host.getString(R.string.txt_compra_creditos), title(grid, 0));
        assertEquals("Boletos de cine", title(grid, 1));
        assertEquals(host.getString(R.string.txt_regalo_registro), title(grid, 2));
    }

    @Test
    public void mercadoPagoUnpaidShowsItsTextAndACardTokenIsPostedAndRefused() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, payFirstPackage(open(), 1));
        assertEquals("Pago con MercadoPago cancelado", ShadowToast.getTextOfLatestToast());
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(open()));
        List<JSONObject> events = BackEnd.events();
        // For a cancelled MercadoPago purchase the last event's origen field must hold the package
        // price, 99.00.
        assertEquals("99.00", events.get(events.size() - 1).getString("origen"));

        // The checkout answers RESULT_OK with a card token; the back end then refuses the payment,
        // so the balance stays 150.
        CheckoutActivity.answerNextWithCard("visa");
        assertEquals(Activity.RESULT_OK, payFirstPackage(open(), 1));
        assertEquals("El pago no está confirmado", ShadowToast.getTextOfLatestToast());
        assertEquals(host.getString(R.string.txt_creditos_disponibles) + ": 150", balance(open()));
    }

    private static String title(GridView grid, int row) {
        View item = grid.getAdapter().getView(row, null, grid);
        return ((TextView) item.findViewById(R.id.txtTituloProducto)).getText().toString();
    }
}
