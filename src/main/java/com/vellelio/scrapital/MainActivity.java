/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments into the R.id.frame
 * container. onCreate starts the catalog and new-user tasks, routes a notification intent to a
 * matching screen, starts the Firebase services and registers the push token, then wires the
 * drawer header and menu. The AppState singleton held in prefs carries state between these steps
 * and other screens, such as the current drawer item, pending purchase markers and the signed-in
 * email. Payment screens report back through onActivityResult, and of the ResultCallback methods
 * only onMessageResult acts: it picks the sale dialog or the update-data prompt.
 */
package com.vellelio.scrapital;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.services.FirebaseInstanceIDService;
import com.vellelio.scrapital.services.FirebaseMessagingServices;
import com.vellelio.scrapital.servicios.CatalogsFetchTask;
import com.vellelio.scrapital.servicios.FirebaseIdRegistrar;
import com.vellelio.scrapital.servicios.NewUserTask;
import com.vellelio.scrapital.servicios.NumeroPreguntasTask;
import com.vellelio.scrapital.servicios.PaymentConfirmTask;
import com.vellelio.scrapital.servicios.TrackCompraCreditosTask;
import com.vellelio.scrapital.servicios.TrackPublicacionesTask;
import com.vellelio.scrapital.servicios.UserCheckTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.state.PayPalConfig;
import com.vellelio.scrapital.utilidades.NetworkUtils;
import com.vellelio.scrapital.utilidades.PaymentHelper;
import com.vellelio.scrapital.utilidades.UserPrefs;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends android.support.v4.app.FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ResultCallback,
        ProductViewFragment.PendingCallback {


    /**
     * Set to this activity in onCreate and null until then, so the dialogs, startPayPalService and
     * isServiceRunning can only run once onCreate has assigned it.
     */
    Context context = null;
    /**
     * Recreated every time the drawer opens, so the question count is reloaded on each open.
     */
    NumeroPreguntasTask questionCountTask = null;
    /**
     * Assigned near the end of onCreate from the drawer header; the drawer-open handler reads this
     * field when the drawer opens, not when the toggle is built.
     */
    TextView questionsCountView = null;
    /**
     * Shared singleton state, so values written here, such as the drawer item id or the pending
     * amount, are seen by later taps and by other screens.
     */
    AppState prefs = AppState.getInstance();
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Each task field below is replaced with a new instance on every run; the previous reference
     * is just dropped.
     */
    PaymentConfirmTask paymentTask = null;
    private CreditosFragment.ObtenerCreditosTask drawerTask = null;
    UserCheckTask salesTask = null;
    /**
     * Passed to UserCheckTask from the sell menu item; with this activity as the listener, a
     * message result goes to onMessageResult.
     */
    ResultCallback salesListener = this;
    FirebaseIdRegistrar tokenTask = null;
    TrackCompraCreditosTask profileSyncTask = null;
    TrackPublicacionesTask pendingSyncTask = null;
    /**
     * Sent with both location permission requests and matched again in onRequestPermissionsResult
     * to tell their results from others.
     */
    public int locationRequestCode = 8888;
    private NewUserTask userDataTask = null;
    private CatalogsFetchTask configTask = null;

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Scans the running services and compares each one's class name with the given class; the
     * first match returns true. Integer.MAX_VALUE asks for the whole list rather than a capped
     * count. Relies on the context field, so it needs onCreate to have run.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isServiceRunning, but it asks this activity for the ActivityManager, so it does
     * not depend on the context field.
     */
    private boolean isServiceRunningCheck(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the PayPal SDK service, passing the configuration from PayPalConfig under the SDK's
     * configuration extra key; called when the credits screen is shown.
     */
    private void startPayPalService() {
        Intent intent = new Intent(context, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", PayPalConfig.getConfig());
        context.startService(intent);

    }

    /**
     * Each of the two Firebase services is started only if the scan does not find it running, so
     * repeated onCreate calls do not issue duplicate start requests.
     */
    private void startFirebaseServices() {

        if (!this.isServiceRunningCheck(FirebaseMessagingServices.class)) {
            Intent pushIntent = new Intent(context, FirebaseMessagingServices.class);
            context.startService(pushIntent);
        }

        if (!this.isServiceRunningCheck(FirebaseInstanceIDService.class)) {
            Intent fcmIntent = new Intent(context, FirebaseInstanceIDService.class);
            context.startService(fcmIntent);
        }
    }

    /**
     * Left empty: of the ResultCallback methods, this activity acts only on onMessageResult.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publication) {

    }

    /**
     * On success the user chooses industrial or residential selling; on failure the user is asked
     * to complete their account data first.
     */
    @Override
    public void onMessageResult(boolean success, String message) {
        if (success) {
            showSellTypeDialog();
        } else {
            showUpdateDataDialog();
        }
    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> locations) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> emails, Object extra) {

    }

    @Override
    public void onPublicationListResult(boolean success, boolean warning, ArrayList<Publication> bids) {

    }

    @Override
    public void onDone(boolean result) {

    }

    /**
     * Closes the drawer on the left edge; the questions header item calls it before swapping in
     * its fragment.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Positive button opens the industrial sale form and negative opens the residential one; each
     * checks the network first and shows the no-internet dialog instead of replacing the frame
     * when offline.
     */
    public void showSellTypeDialog() {

        new AlertDialog.Builder(context)
                .setTitle("Scrapital")
                .setMessage(getString(R.string.selecciona_tipo_venta))
                .setPositiveButton(getString(R.string.industrial), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        if (NetworkUtils.isNetworkAvailable(context)) {
                            VentaBasicaIndustrialFragment industrialFragment = new VentaBasicaIndustrialFragment();
                            FragmentTransaction industrialTransaction = getSupportFragmentManager().beginTransaction();
                            industrialTransaction.replace(R.id.frame, industrialFragment);
                            industrialTransaction.commit();
                        } else {
                            NetworkUtils.showNoInternetDialog(context);
                        }
                    }

                })
                .setNegativeButton(getString(R.string.residencial), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (NetworkUtils.isNetworkAvailable(context)) {
                            ResidencialSaleFragment residencialFragment = new ResidencialSaleFragment();
                            FragmentTransaction residencialTransaction = getSupportFragmentManager().beginTransaction();
                            residencialTransaction.replace(R.id.frame, residencialFragment);
                            residencialTransaction.commit();
                        } else {
                            NetworkUtils.showNoInternetDialog(context);
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Positive button replaces the frame with AccountFragment so the user can fill in data;
     * negative only dismisses, leaving the current screen.
     */
    public void showUpdateDataDialog() {

        new AlertDialog.Builder(context)
                .setTitle("Scrapital")
                .setMessage(getString(R.string.llena_datos))
                .setPositiveButton(getString(R.string.actualizar_ahora), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        AccountFragment userFragment = new AccountFragment();
                        FragmentTransaction userTransaction = getSupportFragmentManager().beginTransaction();
                        userTransaction.replace(R.id.frame, userFragment);
                        userTransaction.commit();
                    }

                })
                .setNegativeButton(getString(R.string.actualizar_despues), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Request code 1 is the PayPal payment, 6 the MercadoPago checkout, and 5 only restores
     * MercadoPago's regular layout; other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // PayPal payment result
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The confirmation is read from the PayPal SDK's confirmation extra; when it is
                // null nothing is recorded and no toast is shown.
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {
                        // The SupportTicket returned by getSortOrder is used as the payment
                        // record: its fields are filled from the PayPal JSON below and written
                        // back to AppState before PaymentConfirmTask starts.
                        SupportTicket payment = prefs.getSortOrder();
                        JSONObject confirmObj = confirm.toJSONObject();
                        // Amount and currency come from the payment's own JSON, while id,
                        // create_time and state come from the confirmation's "response" object.
                        JSONObject amountObj = confirm.getPayment().toJSONObject();
                        JSONObject result = confirmObj.getJSONObject("response");

                        // Shown once the "response" object exists but before its fields are read,
                        // so a missing key there still reaches the JSONException handler after
                        // this toast.
                        showToast(context.getResources().getString(R.string.compra_paypal_confirmada));

                        payment.setAssignee(amountObj.getString("amount"));
                        payment.setSubject(amountObj.getString("currency_code"));
                        payment.setDescription(result.getString("id"));
                        payment.setCreatedAt(result.getString("create_time"));
                        payment.setStatus(result.getString("state"));

                        // Stored before the confirm task is created, so the filled record is
                        // already in AppState when the task starts.
                        prefs.setSupportTicket(payment);

                        // Runs with no arguments; the task gets only the context.
                        paymentTask = new PaymentConfirmTask(context);
                        paymentTask.execute((Void) null);

                        try {
                            CreditosFragment creditosFragment = new CreditosFragment();
                            FragmentTransaction creditosTransaction = getSupportFragmentManager().beginTransaction();
                            creditosTransaction.replace(R.id.frame, creditosFragment);
                            // commitAllowingStateLoss avoids the IllegalStateException a plain
                            // commit throws if the activity state was already saved when this
                            // result is delivered.
                            creditosTransaction.commitAllowingStateLoss();
                            // The credits screen goes with a running PayPal service, so the
                            // service is started again if the scan does not find it.
                            if (!isServiceRunning(PayPalService.class))
                                startPayPalService();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Clearing the amount stops the drawer listener from running
                        // TrackCompraCreditosTask, since that task runs only while getAmount() is
                        // non-null.
                        prefs.setAmount(null);
                        prefs.setCurrency(null);

                    } catch (JSONException e) {

                        // A missing key in either PayPal JSON object lands here; nothing from this
                        // attempt is written to AppState, and the user sees a short error toast.
                        Log.e("MainActivity", "an extremely unlikely failure occurred: ", e);
                        Toast.makeText(context, "ocurrio un error en paypal, por favor intenta de nuevo", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {

                // Marking the amount as "PAYPAL" leaves a pending purchase: the next drawer tap
                // sees a non-null amount and starts TrackCompraCreditosTask with the user id and
                // stored currency.
                prefs.setAmount("PAYPAL");
                Log.i("MainActivity", "The user canceled.");

            } else if (resultCode == 2) {

                // Result code 2 gets the same "PAYPAL" marker as a cancel, so it is tracked on the
                // next drawer tap too.
                Log.i("MainActivity", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                prefs.setAmount("PAYPAL");
            }

        // MercadoPago checkout result
        } else if (requestCode == 6) {
            // Issuer id and installments arrive as strings and stay null when absent; for example
            // "3" installments gives payerCost 3. A non-numeric value throws NumberFormatException
            // from the parse.
            if (resultCode == RESULT_OK) {
                Long issuerId = null;
                if (data.getStringExtra("issuerId") != null)
                    issuerId = Long.parseLong(data.getStringExtra("issuerId"));

                Integer payerCost = null;
                if (data.getStringExtra("installments") != null)
                    payerCost = Integer.parseInt(data.getStringExtra("installments"));

                // The paymentMethod extra is JSON, turned into a MercadoPago PaymentMethod by the
                // library's JsonUtil, and passed with the card token, installments and issuer to
                // PaymentHelper.startPayment.
                PaymentHelper.startPayment(this, data.getStringExtra("token"), payerCost, issuerId,
                        com.mercadopago.util.JsonUtil.getInstance().fromJson(data.getStringExtra("paymentMethod"), com.mercadopago.model.PaymentMethod.class), null);

            } else {
                // Any non-OK result lands here; data can be null, as when the user backs out, and
                // only a present apiException message is shown.
                if (data != null && data.getStringExtra("apiException") != null) {
                    Toast.makeText(getApplicationContext(), data.getStringExtra("apiException"), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 5) {
            // Code 5 carries no data to read; the MercadoPago layout helper just restores the
            // regular layout on this activity.
            com.mercadopago.util.LayoutUtil.showRegularLayout(this);
        }
    }

    /**
     * Back is handled only when a product was opened from favorites: the flag is cleared, then the
     * framework fragment manager's back stack is popped if it has entries, else the default back
     * action runs. Without the flag, back does nothing here.
     */
    @Override
    public void onBackPressed() {
        if (prefs.isProductOpenedFromFavorites()) {
            prefs.setProductOpenedFromFavorites(false);
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The whole setup sits in one try block, so any exception is logged and the steps after it are
     * skipped, leaving the activity partly wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main); /**Inflates the layout file activity_main*/

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            context = this;

            navigationView = (NavigationView) findViewById(R.id.navigation_view);

            // Catalogs are fetched on every onCreate, before any screen is chosen.
            configTask = new CatalogsFetchTask(context);
            configTask.execute((Void) null);

            // NewUserTask runs when the registration status is null, empty or "true"; any other
            // value, such as "false", skips it.
            if (prefs.getRegistrationStatus() == null) {
                userDataTask = new NewUserTask(context);
                userDataTask.execute((Void) null);
            } else if (prefs.getRegistrationStatus().equals("") || prefs.getRegistrationStatus().equals("true")) {
                userDataTask = new NewUserTask(context);
                userDataTask.execute((Void) null);
            }


            // The flag below records that a notification type chose the screen, so the default
            // ContentFragment is not put in the frame afterwards.
            Intent intent = getIntent();
            boolean bandera = false;

            // Only an intent with extras and a non-null TIPO_NOTIFICACION takes this path; an
            // unknown type still sets the flag, so the frame is left without a fragment.
            if (intent.getExtras() != null) {
                if (intent.getStringExtra("TIPO_NOTIFICACION") != null) {

                    String tipo = intent.getStringExtra("TIPO_NOTIFICACION");

                    // The sale history screen is added to the back stack here, unlike the
                    // questions and map screens.
                    if (tipo.equals("NOTIFICACION_VENTA")) {
                        bandera = true;
                        HistorialFragment fragment = new HistorialFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else if (tipo.equals("NOTIFICACION_PREGUNTA")) {
                        bandera = true;
                        PreguntasFragment fragment = new PreguntasFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, fragment);
                        transaction.commit();
                    } else if (tipo.equals("NOTIFICACION_OFERTA")) {
                        bandera = true;
                        Intent ofertas = new Intent(context, ProductosActivity.class);
                        ofertas.putExtra("SUBCATEGORIA", "");
                        context.startActivity(ofertas);
                    } else if (tipo.equals("NOTIFICACION_MAPA_EXPIRA_PROXIMAMENTE")) {
                        // With fine location granted the map opens at once; otherwise the two
                        // location permissions are requested and onRequestPermissionsResult loads
                        // the map if both are granted.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            bandera = true;
                            MapaFragment mapa = new MapaFragment();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, mapa);
                            transaction.commit();
                        } else {
                            Log.e("MainActivity", "NO ACA: ");
                            Log.e("MainActivity", "onMapReady: sin explicacion");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
                            bandera = true;
                        }
                    } else {
                        bandera = true;
                    }
                }
            }

            // Started before the token is read; the token is sent to FirebaseIdRegistrar only when
            // non-null and non-empty.
            startFirebaseServices();

            String token = FirebaseInstanceId.getInstance().getToken();
            if ((token != null) && (token.length() > 0)) {
                tokenTask = new FirebaseIdRegistrar(getApplicationContext(), token);
                tokenTask.execute((Void) null);
            }

            if (!bandera) {
                ContentFragment fragment = new ContentFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, fragment);
                transaction.commit();
            }


            /*
            *
            * Setup DrawerLayout
            *
            * */

            View headerView = navigationView.getHeaderView(0);
            // The header shows the stored email even when it is about to be judged invalid below.
            TextView navUser = (TextView) headerView.findViewById(R.id.txtUser);
            navUser.setText(prefs.getEmail());

            // Invalid when the email is null or shorter than three characters; for example "ab"
            // sends the user to login after clearing UserPrefs.
            boolean invalid = prefs.getEmail() != null ? prefs.getEmail().length() < 3 : true;

            if (invalid) {
                UserPrefs.clear(context);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                // finish() does not return from onCreate, so the drawer setup below still runs
                // before the activity is torn down.
                finish();
                finish();
                prefs.setDrawerItemId(R.id.nav_logout);
            }

            // Navigation View Item Selection Listener
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {

                        // This method will trigger on item Click of navigation menu
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {

                            // Toggles the item's checked state on each tap before the drawer
                            // closes.
                            if (menuItem.isChecked()) menuItem.setChecked(false);
                            else menuItem.setChecked(true);
                            //Closing drawer on item click
                            drawerLayout.closeDrawers();

                            // Any drawer tap stops the PayPal service; the credits item starts it
                            // again.
                            if (isServiceRunningCheck(PayPalService.class)) {
                                stopService(new Intent(context, PayPalService.class));
                            }

                            // Leaving through the drawer clears the favorites flag, so back no
                            // longer pops the product view afterwards.
                            prefs.setProductOpenedFromFavorites(false);

                            // A non-null amount marks a pending credit purchase, as set after a
                            // cancelled PayPal payment; it is tracked on every drawer tap until
                            // cleared.
                            if (prefs.getAmount() != null) {
                                profileSyncTask = new TrackCompraCreditosTask(context, prefs.getUserId(), prefs.getCurrency());
                                profileSyncTask.execute((Void) null);
                            }

                            // A non-null sale step marks a pending publication, and
                            // TrackPublicacionesTask runs for it on each drawer tap.
                            if (prefs.getSaleStep() != null) {
                                pendingSyncTask = new TrackPublicacionesTask(context);
                                pendingSyncTask.execute((Void) null);
                            }

                            // Most items check the network first and record their id in AppState;
                            // favorites does not record it, so the previous item id stays current.
                            switch (menuItem.getItemId()) {
                                case R.id.nav_comprar:
                                    ContentFragment contentFragment = new ContentFragment();
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.frame, contentFragment);
                                    transaction.commit();
                                    prefs.setDrawerItemId(R.id.nav_comprar);
                                    break;
                                case R.id.nav_vender:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        // The sell screen is not opened here; UserCheckTask
                                        // reports to this activity, and onMessageResult then shows
                                        // the sale-type dialog or the update-data prompt.
                                        salesTask = new UserCheckTask(context, salesListener);
                                        salesTask.execute((Void) null);
                                        prefs.setDrawerItemId(R.id.nav_vender);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_favoritos:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        FavoritosFragment favoritosFragment = new FavoritosFragment();
                                        FragmentTransaction favoritosTransaction = getSupportFragmentManager().beginTransaction();
                                        favoritosTransaction.replace(R.id.frame, favoritosFragment);
                                        favoritosTransaction.commit();
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_historial:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        HistorialFragment historialFragment = new HistorialFragment();
                                        FragmentTransaction historialTransaction = getSupportFragmentManager().beginTransaction();
                                        historialTransaction.replace(R.id.frame, historialFragment);
                                        historialTransaction.addToBackStack(null);
                                        historialTransaction.commit();
                                        prefs.setDrawerItemId(R.id.nav_historial);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_creditos:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        CreditosFragment creditosFragment = new CreditosFragment();
                                        FragmentTransaction creditosTransaction = getSupportFragmentManager().beginTransaction();
                                        creditosTransaction.replace(R.id.frame, creditosFragment);
                                        creditosTransaction.commit();
                                        // The credits screen needs the PayPal service, which was
                                        // stopped above on every drawer tap.
                                        if (!isServiceRunning(PayPalService.class)) {
                                            startPayPalService();
                                        }
                                        prefs.setDrawerItemId(R.id.nav_creditos);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_compra_mapa:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        // Tapping the item that is already current does nothing;
                                        // without fine location nothing happens, since this item
                                        // requests no permission.
                                        if (prefs.getDrawerItemId() != R.id.nav_compra_mapa) {

                                            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                MapaVentaFragment mapaVenta = new MapaVentaFragment();
                                                FragmentTransaction mapTransaction = getSupportFragmentManager().beginTransaction();
                                                mapTransaction.replace(R.id.frame, mapaVenta);
                                                mapTransaction.commit();
                                                prefs.setDrawerItemId(R.id.nav_compra_mapa);
                                            }
                                        }
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_mapa:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        // Unlike the purchase map, this item requests both
                                        // location permissions when missing, and
                                        // onRequestPermissionsResult opens the map once both are
                                        // granted.
                                        if (prefs.getDrawerItemId() != R.id.nav_mapa) {
                                            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                MapaFragment mapa = new MapaFragment();
                                                FragmentTransaction mapTransaction = getSupportFragmentManager().beginTransaction();
                                                mapTransaction.replace(R.id.frame, mapa);
                                                mapTransaction.commit();
                                                prefs.setDrawerItemId(R.id.nav_mapa);
                                            } else {
                                                Log.e("MainActivity", "NO ACA: ");
                                                Log.e("MainActivity", "onMapReady: sin explicacion");
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
                                            }
                                        }
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_marketplace:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        MarketPreFragment marketFragment = new MarketPreFragment();
                                        FragmentTransaction marketTransaction = getSupportFragmentManager().beginTransaction();
                                        marketTransaction.replace(R.id.frame, marketFragment);
                                        marketTransaction.commit();
                                        prefs.setDrawerItemId(R.id.nav_marketplace);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_micuenta:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        AccountFragment userFragment = new AccountFragment();
                                        FragmentTransaction userTransaction = getSupportFragmentManager().beginTransaction();
                                        userTransaction.replace(R.id.frame, userFragment);
                                        userTransaction.commit();
                                        prefs.setDrawerItemId(R.id.nav_micuenta);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_misProductoscuenta:
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        Intent misProductos = new Intent(context, ProductosActivity.class);
                                        misProductos.putExtra("SUBCATEGORIA", "");
                                        context.startActivity(misProductos);
                                        prefs.setDrawerItemId(R.id.nav_misProductoscuenta);
                                    } else {
                                        NetworkUtils.showNoInternetDialog(context);
                                    }
                                    break;
                                case R.id.nav_logout:
                                    // Logout is ignored while either map screen is the recorded
                                    // drawer item; for example after nav_mapa, a logout tap only
                                    // closes the drawer.
                                    if (prefs.getDrawerItemId() != R.id.nav_mapa && prefs.getDrawerItemId() != R.id.nav_compra_mapa) {
                                            UserPrefs.clear(context);
                                            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                            startActivity(loginIntent);
                                            finish();
                                            finish();
                                            prefs.setDrawerItemId(R.id.nav_logout);
                                    }

                                    break;
                            }
                            return true;
                        }
                    });

            /*
             *
             * Setup Drawer Toggle of the Toolbar
             *
             * */
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

            // Each drawer open starts a question-count task that writes into questionsCountView,
            // or shows the no-internet dialog when offline.
            android.support.v7.app.ActionBarDrawerToggle mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        questionCountTask = new NumeroPreguntasTask(context, questionsCountView);
                        questionCountTask.execute((Void) null);
                    } else {
                        NetworkUtils.showNoInternetDialog(context);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };

            // The toggle receives the drawer's open and close events, and syncState sets the
            // toolbar icon to the drawer's current state.
            drawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            LinearLayout menuUp = (LinearLayout) headerView.findViewById(R.id.menu_lateral_superior);
            LinearLayout questions = (LinearLayout) menuUp.findViewById(R.id.ly_preguntas);
            // Assigned after the toggle exists; the toggle reads the field only when the drawer
            // opens, by which time it is set.
            questionsCountView = (TextView) questions.findViewById(R.id.numPreguntas);

            questions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            // Opens the questions screen only when the stored unanswered count is
                            // non-null and not "0"; otherwise the tap does nothing while online.
                            if (prefs.getUnansweredQuestions() != null && !prefs.getUnansweredQuestions().equals("0")) {

                                closeDrawer();
                                PreguntasFragment fragment = new PreguntasFragment();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                            }
                        } else {
                            NetworkUtils.showNoInternetDialog(context);
                        }
                    } catch (Exception e) {

                        Log.e("MainActivity", "onClick: " + e.getMessage());
                    }
                }
            });

            LinearLayout notifications = (LinearLayout) menuUp.findViewById(R.id.ly_notificaciones);
            // This tap handler is empty, so tapping the notifications header item has no effect.
            notifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        } catch (Exception e) {
            Log.e("MainActivity", "onCreate: error" + e.getMessage());
        }
    }

    /**
     * Handles both location requests, from the map notification and from the map menu item. Both
     * permissions must come back in the requested order and both be granted; for example fine
     * granted but coarse denied only logs the denial. On success the map replaces the frame with
     * commitAllowingStateLoss, since results can arrive after state was saved, and nav_mapa
     * becomes the drawer item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode) {
            if (permissions.length == 2 && permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) && permissions[1].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        MapaFragment mapa = new MapaFragment();
                        FragmentTransaction mapTransaction = getSupportFragmentManager().beginTransaction();
                        mapTransaction.replace(R.id.frame, mapa);
                        mapTransaction.commitAllowingStateLoss();
                        prefs.setDrawerItemId(R.id.nav_mapa);
                    } catch (Exception e) {
                        Log.e("MainActivity", "onRequestPermissionsResult: " + e.getMessage());
                    }
                }

            } else {
                Log.e("MainActivity", "onRequestPermissionsResult: permiso denegado");
            }
        }
    }
}
