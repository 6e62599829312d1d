/*
 * Shows one product publication and offers the actions that fit the viewer: buy, offer, ask a
 * question and mark as favorite for someone else's product, and cancel, edit or republish for the
 * user's own. onCreate reads the slug and id from the launch intent, starts ProductViewTask with
 * this activity as its ResultCallback and wires the click handlers. Results come back through the
 * callbacks: onPublicationResult picks the visible panels, and onMessageResult dispatches on the
 * same "COMPRAR" and "OFERTAR" tags that are handed to UserCheckTask. onListResult opens the addon
 * dialog, and onDone starts the republish. Ownership, the wishlist and the chosen addon ids all
 * live in the shared AppState singleton, and two nested dialog fragments handle questions and
 * editing.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.BidTask;
import com.vellelio.scrapital.servicios.CancelPublicationTask;
import com.vellelio.scrapital.servicios.FavoriteTask;
import com.vellelio.scrapital.servicios.ProductDetailTask;
import com.vellelio.scrapital.servicios.ProductViewTask;
import com.vellelio.scrapital.servicios.PublicationAddonsTask;
import com.vellelio.scrapital.servicios.PublicationQuestionsTask;
import com.vellelio.scrapital.servicios.PurchaseTask;
import com.vellelio.scrapital.servicios.QuestionsLoadTask;
import com.vellelio.scrapital.servicios.RepublishTask;
import com.vellelio.scrapital.servicios.SendQuestionTask;
import com.vellelio.scrapital.servicios.UserCheckTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.AddonsDialog;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VistaProductoAvanzadoActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener, ResultCallback {
    /**
     * Set to this activity in onCreate and passed as the Context to every task and dialog; the
     * click handlers cast it to FragmentActivity to reach the support fragment manager.
     */
    Context activityContext = null;
    /**
     * Process-wide singleton: isOwnProduct reads the seller and user ids from it, onCreate reads
     * the wishlist, and onListResult resets the selected addon ids in it.
     */
    AppState sessionManager = AppState.getInstance();
    LinearLayout previousQuestionsLayout = null;
    /**
     * The window content view (android.R.id.content); onCreate finds every widget through it, and
     * it is also handed to ProductViewTask and PurchaseTask.
     */
    View rootView = null;
    private ListView previousQuestionsList = null;
    /**
     * Filled from the intent extra "SLUG" and, for productId, "ID_PRODUCTO"; both stay null when
     * the intent has no extras, and the nulls are then passed on to the tasks unchanged.
     */
    private String productSlug;
    private FavoriteTask favoriteTask = null;
    /**
     * Both listeners hold this activity. productListener goes to ProductViewTask and
     * PublicationAddonsTask, and actionListener goes to UserCheckTask.
     */
    private ResultCallback productListener;
    private ResultCallback actionListener;
    private ProductDetailTask productDetailTask = null;
    private PublicationQuestionsTask previousQuestionsTask = null;
    /**
     * Replaced on every confirmed purchase and every offer tap, so it only refers to the latest
     * user check.
     */
    UserCheckTask productActionTask = null;
    PurchaseTask buyTask = null;
    private ImageView favoriteIcon = null;
    private String productId;
    LinearLayout buyNowButton = null;
    /**
     * Also acts as a once-only guard: onDone starts a republish only while this is null, and
     * nothing here resets it, so a second request in the same activity only shows a toast.
     */
    RepublishTask republishTask = null;
    LinearLayout offerLayout = null;
    LinearLayout cancelLayout =null;
    LinearLayout cancelButton = null;
    LinearLayout editLayout = null;
    LinearLayout editButton = null;
    LinearLayout cancelEditLayout = null;
    LinearLayout purchaseLayout = null;
    EditText offerAmountInput = null;
    BidTask makeOfferTask = null;

    /**
     * A finite amount above zero that Double.parseDouble accepts counts as numeric. That includes
     * surrounding whitespace and exponents such as "1e3", but not "NaN", "Infinity", zero or a
     * negative amount.
     */
    public static boolean isNumeric(String cadena) {
        boolean resultado;
        try {
            double monto = Double.parseDouble(cadena);
            // NaN already fails monto > 0, so only infinity needs its own test; for example
            // "1e400" parses to infinity and is rejected, while " 25.5 " is accepted.
            resultado = monto > 0 && !Double.isInfinite(monto);
        } catch (NumberFormatException excepcion) {
            resultado = false;
        }
        return resultado;
    }

    public String pendingText = null;


    //Métodos recibidor de mensaje

    @Override
    public void onPublicationResult(boolean success, Publication pub) {
        // Chooses which action panels are visible once the publication has loaded. On failure only
        // the previous-questions panel is hidden, and every other panel keeps the visibility it
        // was inflated with.
        if (success) {
            // The owner sees either cancel/edit or republish, depending on expiry. Any other
            // viewer always gets purchase and offer.
            if (isOwnProduct()) {

                //booleano verificador de estado (activa o vencida) true -> activa, false -> vencida
                boolean verifyStatus = true;

                // timestamp de fecha de vencimiento de producto
                try {
                    // The expiry string and the current time go through the same "yyyy-MM-dd
                    // HH:mm:ss" pattern, so the comparison works to the second in the device's
                    // default time zone; formatting now and parsing it back drops the
                    // milliseconds.
                    SimpleDateFormat sdfStatus = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String resultStatus = pub.getExpirationDate();
                    sdfStatus.parse(resultStatus);

                    //timestamp de fecha actual
                    SimpleDateFormat formatter2Status = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String currentDate = formatter2Status.format(new Date());

                    //Estructura comparadora
                    Date strDate_Status = sdfStatus.parse(resultStatus);
                    Date date2_Status = sdfStatus.parse(currentDate);

                    //Condicional que dictamina si ya venció la publicación
                    if (strDate_Status.getTime() >= date2_Status.getTime() && !pub.getStatus().equals("0")) {

                        verifyStatus = true;

                    } else {

                        verifyStatus = false;
                    }

                } catch (ParseException e) {
                    // When the expiry cannot be parsed, the method returns before touching any
                    // panel, so none of the owner panels are switched.
                    e.printStackTrace();
                    return;
                }


                //Estado de publicaciones
                if (!verifyStatus) {  //Ya venció

                    // Expired own publication: only the republish panel is shown, and no question
                    // list is loaded.
                    cancelLayout.setVisibility(View.GONE);
                    purchaseLayout.setVisibility(View.GONE);
                    offerLayout.setVisibility(View.GONE);
                    republishLayout.setVisibility(View.VISIBLE);
                    cancelEditLayout.setVisibility(View.GONE);


                } else { //Sigue activa


                    // Only an active own publication loads the questions already asked into
                    // previousQuestionsLayout and previousQuestionsList.
                    previousQuestionsTask = new PublicationQuestionsTask(
                            activityContext, productSlug,
                            previousQuestionsLayout, previousQuestionsList);
                    previousQuestionsTask.execute((Void) null);
                    purchaseLayout.setVisibility(View.GONE);
                    offerLayout.setVisibility(View.GONE);
                    cancelLayout.setVisibility(View.VISIBLE);
                    republishLayout.setVisibility(View.GONE);
                    cancelEditLayout.setVisibility(View.VISIBLE);

                }


            } else {

                purchaseLayout.setVisibility(View.VISIBLE);
                offerLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);
                republishLayout.setVisibility(View.GONE);
                cancelEditLayout.setVisibility(View.GONE);
            }
        } else {

            // previousQuestionsLayout is assigned in onCreate after the load task starts, so this
            // line relies on the callback arriving once onCreate has finished.
            previousQuestionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageResult(boolean success, String msg) {
        // On success, "COMPRAR" starts the purchase and "OFERTAR" validates and sends the offer;
        // any other tag does nothing. On failure the same fill-in-purchase-data toast shows for
        // both actions.
        if (success) {
            if (msg.equals("COMPRAR")) {
                // Ownership is checked again here because the buy and offer buttons are wired for
                // every viewer, whatever panels are visible.
                if (!isOwnProduct()) {
                    buyTask = new PurchaseTask(activityContext, rootView,
                            buyNowButton);
                    buyTask.execute((Void) null);
                } else {
                    Toast.makeText(
                            activityContext,
                            activityContext
                                    .getResources()
                                    .getString(
                                            R.string.txt_no_comprar_publicacion_propia),
                            Toast.LENGTH_LONG).show();
                }

            } else if (msg.equals("OFERTAR")) {

                if (!isOwnProduct()) {
                    // isNumeric rejects empty text, zero, negatives, NaN and infinity, so input
                    // such as "0" or "abc" shows the alert and sends nothing.
                    if (!isNumeric(offerAmountInput.getText().toString())) {

                        new android.support.v7.app.AlertDialog.Builder(activityContext)
                                .setTitle("Scrapital")
                                .setMessage(
                                        activityContext
                                                .getResources()
                                                .getString(
                                                        R.string.txt_monto_incorrecto))
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            // OK only closes the alert; the typed amount stays in
                                            // the field for correction.
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } else {
                        // Parsed again and sent as the double's string form, so input "150"
                        // reaches BidTask as "150.0" and " 1e3 " as "1000.0".
                        double offerAmount = Double.parseDouble((offerAmountInput
                                .getText().toString()));
                        makeOfferTask = new BidTask(activityContext, offerAmount
                                + "");
                        makeOfferTask.execute((Void) null);
                    }
                } else {
                    Toast.makeText(
                            activityContext,
                            activityContext
                                    .getResources()
                                    .getString(
                                            R.string.txt_no_ofertar_publicacion_propia),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(activityContext,
                    activityContext.getResources().getString(R.string.llena_datos_compra),
                    Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> offers) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> addonNames, Object extra) {
        // Clears any earlier addon selection before the dialog opens, so picks from a previous
        // attempt do not carry over. The dialog opens whatever the value of success.
        sessionManager.setSelectedAddonIds(new ArrayList<String>());
        AddonsDialog popUpAddon = new AddonsDialog();
        popUpAddon.show(this, addonNames, productId,true);
    }

    @Override
    public void onPublicationListResult(boolean success, boolean statusOffer, ArrayList<Publication> publications) {

    }

    //UI Methods
    private ProductViewTask loadProductTask = null;
    PublicationAddonsTask addonsTask = null;
    private CancelPublicationTask cancelPublicationTask = null;


    @Override
    public void onDone(boolean success) {
        Log.e("VistaProdAvActivity", "onTaskCompleted: LOOOOLx" );
        // Only one republish can run per activity instance, because the task field is set here and
        // never cleared.
        if (republishTask == null) {


            // Network is checked before the task is created, so an offline attempt leaves the
            // guard null and can be retried.
            if (NetworkUtils.isNetworkAvailable(activityContext)) {
                republishTask = new RepublishTask(activityContext, productId);
                republishTask.execute((Void) null);
            }

            else {
                NetworkUtils.showNoNetworkMessage(activityContext);
            }

        } else {
            Toast.makeText(activityContext, activityContext.getString(R.string.txt_republicacion_repetido),
                    Toast.LENGTH_LONG).show();
        }

    }


//Métodos de instancia
//Verifica si una publicación es propia
public boolean isOwnProduct(){
   // Compares the seller id and user id held in AppState and does not look at the loaded
   // Publication, so the answer depends on the seller id AppState holds at the moment of the call.
   return sessionManager.getSellerId().equals(sessionManager.getUserId());
}

    @Override
    public void onClick(View v) {
        // Each case catches its own exceptions and prints the stack trace; this outer catch only
        // logs a fixed message, for example when v is null.
        try {
            switch (v.getId()) {

                case R.id.imgFavorito:

                    try {
                        if (NetworkUtils.isNetworkAvailable(activityContext)) {
                            // FavoriteTask receives the icon view together with the product id;
                            // this handler does not change the icon itself.
                            favoriteTask = new FavoriteTask(activityContext, favoriteIcon,
                                    productId);
                            favoriteTask.execute((Void) null);
                        } else {
                            NetworkUtils.showNoNetworkMessage(activityContext);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;


                case R.id.lyCancelar:

                    try {
                        // Same once-only rule as republish: the cancellation task is created on
                        // the first online tap, and later taps only show the already-cancelled
                        // toast.
                        if (cancelPublicationTask == null) {
                            if (NetworkUtils.isNetworkAvailable(activityContext)) {
                                cancelPublicationTask = new CancelPublicationTask(activityContext,productId,"INDUSTRIAL");
                                cancelPublicationTask.execute((Void) null);
                            } else {
                                NetworkUtils.showNoNetworkMessage(activityContext);
                            }
                        } else {
                            Toast.makeText(
                                    activityContext,activityContext.getString(R.string.txt_cancelacion_repetido),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("VistaProdAvActivity", "onClick: llamar a cancelar avanzada " );
                    break;


                case R.id.lyEditar:
                try {
                    // The cast holds because activityContext is this activity, which is an
                    // AppCompatActivity and therefore a FragmentActivity.
                    android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) activityContext)
                            .getSupportFragmentManager();
                    // Chamar o la función Dialog Fragment
                    ProductViewFragment.EditPublicationDialog.newInstance(activityContext, productSlug,productId).show(fm, "dialogoEdicion");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                    Log.e("VistaProdAvActivity", "onClick: llamar a editar " );
                    break;


                case R.id.lyRepublicar:

                try{

                    // Republishing starts by fetching the addons. The result comes back through
                    // productListener to onListResult, which opens AddonsDialog, and onDone then
                    // performs the republish.
                    addonsTask = new PublicationAddonsTask(activityContext, productId, productListener);
                    addonsTask.execute((Void) null);

                }catch (Exception e){
                    e.printStackTrace();
                }

                    Log.e("VistaProdAvActivity", "onClick: llamar a REPUBLICAR " );
                    break;

            }
        }catch (Exception e){
            Log.e("VistaProdAvActivity", "onClick: excepcion en onclick " );
        }

    }

    LinearLayout republishLayout = null;
    LinearLayout republishButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before android.R.id.content is looked up, so that rootView
        // contains the inflated widgets.
        setContentView(R.layout.fragment_vista_producto_avanzado);

        rootView = findViewById(android.R.id.content);
        activityContext = this;
        try {
            productListener = this;
            actionListener = this;
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                productSlug = intent.getStringExtra("SLUG");
                productId = intent.getStringExtra("ID_PRODUCTO");
            }
            // The load starts before the panel fields below are assigned. onPublicationResult uses
            // those fields, so it depends on the callback running after onCreate returns.
            loadProductTask = new ProductViewTask(activityContext, rootView,
                    productSlug, productListener);
            loadProductTask.execute((Void) null);
            previousQuestionsLayout = (LinearLayout) rootView
                    .findViewById(R.id.lyPreguntasHechas);
            offerLayout = (LinearLayout) rootView.findViewById(R.id.lyOfertarAvanzada);
            purchaseLayout = (LinearLayout) rootView.findViewById(R.id.lyCompra);
            cancelLayout = (LinearLayout) rootView.findViewById(R.id.lyCancela);
            cancelButton = (LinearLayout) rootView.findViewById(R.id.lyCancelar);
            // Cancel, edit, favorite and republish share this activity's onClick, which dispatches
            // on the view id; buy, offer and question get their own anonymous listeners.
            cancelButton.setOnClickListener(this);
            cancelEditLayout= (LinearLayout) rootView.findViewById(R.id.lyCancelaEdita);
            editLayout = (LinearLayout) rootView.findViewById(R.id.lyEdita);
            editButton = (LinearLayout) rootView.findViewById(R.id.lyEditar);
            editButton.setOnClickListener(this);
            previousQuestionsList = (ListView) rootView
                    .findViewById(R.id.lvPreguntasHechas);
            favoriteIcon = (ImageView) rootView.findViewById(R.id.imgFavorito);
            favoriteIcon.setOnClickListener(this);

            // Linear search of the cached wishlist by id. When there is no match, or no wishlist,
            // the icon keeps its layout default.
            boolean isFavoriteProduct = false;

            if (sessionManager.getWishlist() != null) {
                for (Publication favoriteProduct : sessionManager.getWishlist()) {
                    if (favoriteProduct.getId().equals(
                            productId)) {
                        isFavoriteProduct = true;
                        break;
                    }
                }
            }

            if (isFavoriteProduct) {
                favoriteIcon.setImageResource(R.drawable.ic_favorito_si);
            }
            ImageView btQuestion = (ImageView) rootView.findViewById(R.id.imgPreguntar);
            // Checks the network first and ownership second, so an offline owner sees the
            // no-network message rather than the own-publication toast.
            btQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (NetworkUtils.isNetworkAvailable(activityContext)) {
                        if (!isOwnProduct()) {
                            android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) activityContext)
                                    .getSupportFragmentManager();
                            // Chamar o la función Dialog Fragment
                            QuestionDialog.newInstance(activityContext,
                                    productSlug, productId).show(fm, "dialogo");
                        } else {
                            Toast.makeText(
                                    activityContext,
                                    activityContext
                                            .getResources()
                                            .getString(
                                                    R.string.no_preguntar_misma_publicacion),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        NetworkUtils.showNoNetworkMessage(activityContext);
                    }

                }
            });

            // BUY OPTION
            buyNowButton = (LinearLayout) rootView.findViewById(R.id.btnComprarAhora);
            LinearLayout offerNowButton = (LinearLayout) rootView.findViewById(R.id.btnOfertar);
            offerAmountInput = (EditText) rootView.findViewById(R.id.etMontoOferta);

            // Buying asks for confirmation first, and only OK starts UserCheckTask with "COMPRAR".
            // Cancel dismisses the dialog and leaves productActionTask as it was.
            buyNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(activityContext)
                            .setTitle("Scrapital")
                            .setMessage(getString(R.string.txt_confirmacion_compra))
                            .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (NetworkUtils.isNetworkAvailable(activityContext)) {
                                        productActionTask = new UserCheckTask(activityContext,
                                                actionListener, "COMPRAR");
                                        productActionTask.execute((Void) null);
                                    } else {
                                        NetworkUtils.showNoNetworkMessage(activityContext);
                                    }
                                }
                            }).setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });


            // Offering skips the confirmation. The amount is only checked in onMessageResult,
            // after the user check has returned, so an invalid amount still costs one check.
            offerNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(activityContext)) {
                        productActionTask = new UserCheckTask(activityContext,
                                actionListener, "OFERTAR");
                        productActionTask.execute((Void) null);
                    } else {
                        NetworkUtils.showNoNetworkMessage(activityContext);
                    }
                }
            });

            // Assigned last in the try block, so an exception earlier in onCreate leaves
            // republishLayout null, and onPublicationResult also touches it.
            republishLayout = (LinearLayout) rootView.findViewById(R.id.lyRepublica);
            republishButton = (LinearLayout) rootView.findViewById(R.id.lyRepublicar);
            republishButton.setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    // DialogFragment //

    public static class QuestionDialog extends android.support.v4.app.DialogFragment {

        private ListView questionsList = null;
        /**
         * These three fields are static, so every QuestionDialog uses the context, slug and id
         * from the most recent newInstance call rather than values of its own.
         */
        private static String productSlug = null;
        private static String productId = null;
        private static Context dialogContext = null;
        private AppState sessionManager;

        private QuestionsLoadTask questionListTask = null;
        private SendQuestionTask askQuestionTask = null;
        /**
         * Set on the first question sent and never cleared, so each dialog instance sends at most
         * one question; later taps show the already-asked toast.
         */
        private String questionText = null;

        private EditText questionInput = null;

        public static QuestionDialog newInstance(Context context,
                                                 String slug, String id) {

            dialogContext = context;
            productSlug = slug;

            QuestionDialog dialog = new QuestionDialog();
            productId = id;
            // A frameless dialog; onCreateView adds a transparent window background, so only the
            // inflated popup layout is visible.
            dialog.setStyle(STYLE_NO_FRAME,
                    android.R.style.Theme_DeviceDefault_Dialog);

            return dialog;
        }

        public QuestionDialog() {
            sessionManager = AppState.getInstance();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_layout, container,
                    false);
            // Tapping the popup root closes the dialog.
            view.findViewById(R.id.popup_root).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            questionsList = (ListView) view.findViewById(R.id.lvPreguntas);
            // Existing questions for productSlug load into the list as soon as the view is built,
            // before the user types anything.
            questionListTask = new QuestionsLoadTask(dialogContext,
                    questionsList, productSlug);
            questionListTask.execute((Void) null);
            questionInput = (EditText) view.findViewById(R.id.etPregunta);

            ImageView sendQuestion = (ImageView) view.findViewById(R.id.btnEnviarPregunta);
            sendQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendQuestion();
                }
            });
            return view;
        }

        private void sendQuestion() {
            if (askQuestionTask != null) {
                Toast.makeText(
                        dialogContext,
                        dialogContext.getResources().getString(
                                R.string.ya_preguntado), Toast.LENGTH_LONG)
                        .show();
            } else {


                if (!NetworkUtils.isNetworkAvailable(dialogContext)) {
                    NetworkUtils.showNoNetworkMessage(dialogContext);
                } else {

                    // Read only after the guard and network checks pass, so an offline tap neither
                    // reads nor validates the text.
                    questionText = questionInput.getText().toString();

                    // Empty input does nothing and shows no message; whitespace-only text is not
                    // empty and passes this check.
                    if (!questionText.isEmpty()) {

                        // Questions containing an e-mail address are rejected
                        boolean hasAtSign;
                        // The check is case-sensitive and matches anywhere in the text. "mail me
                        // arroba home" and "a@b" are rejected, while "ARROBA" passes.
                        int atIndex = questionText.indexOf("@");
                        if (atIndex >= 0) {
                            hasAtSign = true;
                        } else {
                            hasAtSign = false;
                        }
                        int arrobaIndex = questionText.indexOf("arroba");
                        boolean hasArrobaWord;
                        if (arrobaIndex >= 0) {
                            hasArrobaWord = true;
                        } else {
                            hasArrobaWord = false;
                        }

                        // Only text with neither marker is sent; rejected text shows the
                        // invalid-question toast and does not set askQuestionTask, so the user can
                        // edit and retry.
                        if ((hasAtSign == false) && (hasArrobaWord == false)) {
                            askQuestionTask = new SendQuestionTask(dialogContext,
                                    productId, questionText);
                            askQuestionTask.execute((Void) null);
                        } else
                            Toast.makeText(
                                    dialogContext,
                                    dialogContext.getResources().getString(
                                            R.string.txt_pregunta_invalida),
                                    Toast.LENGTH_LONG).show();


                    }
                }
            }
        }
    }

    /**
     * Edit dialog with title, description and price fields. Like QuestionDialog, it keeps its
     * context in a static field shared by every instance and uses a frameless transparent window
     * that closes when its root is tapped.
     */
    public static class EditPublicationDialog extends android.support.v4.app.DialogFragment {

        private static Context dialogContext = null;
        private EditText titleInput;
        private EditText descriptionInput;
        private EditText priceInput;


        public static EditPublicationDialog newInstance(Context context, String slug, String id) {

            dialogContext = context;

            EditPublicationDialog dialog = new EditPublicationDialog();
            dialog.setStyle(STYLE_NO_FRAME,
                    android.R.style.Theme_DeviceDefault_Dialog);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Same transparent-window setup as QuestionDialog, so the inflated
            // popup_edita_publicacion layout sets the whole look.
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_edita_publicacion, container,
                    false);
            view.findViewById(R.id.popup_root).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

            // The three inputs are looked up here; this class fills none of them with the
            // publication's current values.
            titleInput = (EditText) view.findViewById(R.id.etTitulo);
            descriptionInput = (EditText) view.findViewById(R.id.etDescripcion);
            priceInput = (EditText) view.findViewById(R.id.etPrecio);


            ImageView sendEditButton = (ImageView) view.findViewById(R.id.btnEnviaEdicion);


            sendEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.e("VistaProdAvActivity", "onClick: eniando edicion" );


                    dismiss();
                }
            });
            return view;
        }


    }

}
