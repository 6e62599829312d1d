/*
 * Shows one product's detail screen and hands the user's actions on it to background tasks.
 * Arguments from newInstance are read in onCreate. onCreateView then inflates the layout, starts a
 * ProductViewTask with this fragment as callback, and wires the buttons. Results come back through
 * the ResultCallback methods. onPublicationResult picks the visible action blocks from ownership
 * and whether the publication is still running, onMessageResult turns a user check into a purchase
 * or a bid, and onListResult and onDone drive republishing. Shared state lives in the AppState
 * singleton, and two nested dialog fragments cover editing and asking questions.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

/**
 * Serves both as the click listener for the owner buttons and the favourite icon, and as the
 * ResultCallback handed to the tasks it starts.
 */
public class VistaProductoAvanzadoFragment extends android.support.v4.app.Fragment implements View.OnClickListener, ResultCallback {
    /**
     * Filled from the arguments in onCreate; stays null if the fragment was created without
     * arguments.
     */
    private String productId;
    private String productSlug;
    private String productStatus;
    private VistaProductoAvanzadoFragment.RefreshListener refreshListener;
    /**
     * Set to the hosting activity in onCreate and used as the Context for every task, toast and
     * dialog below, so it is null before then.
     */
    Context context = null;
    private ProductViewTask productDetailsTask = null;
    /**
     * Both this field and resultCallback are set to this fragment in onCreateView; the anonymous
     * click listeners use resultCallback because this inside them would be the listener itself.
     */
    private ResultCallback taskListener;
    private  ResultCallback resultCallback;

    private FavoriteTask favoriteTask = null;
    private ImageView favoriteIcon = null;
    /**
     * Process-wide AppState singleton, read for user, seller, wishlist and offer state and written
     * on detach.
     */
    AppState session = AppState.getInstance();
    BidTask offerTask = null;
    PurchaseTask buyTask = null;
    /**
     * Stays null until the first onDone creates the task; it is never cleared here, and that is
     * what blocks a second republish.
     */
    RepublishTask republishTask = null;

    EditText offerAmountField = null;

    public String pendingMessage = null;
    private View rootView = null;
    LinearLayout buyNowButton = null;
    private PublicationQuestionsTask previousQuestionsTask = null;
    LinearLayout previousQuestionsLayout = null;
    private ListView questionsListView = null;
    UserCheckTask buyOrOfferTask = null;
    /**
     * Same once-only pattern as republishTask, checked in the lyCancelar case.
     */
    private CancelPublicationTask cancelTask = null;
    LinearLayout offerAdvancedLayout = null;
    LinearLayout cancelLayout = null;
    LinearLayout cancelButtonLayout=null;
    LinearLayout editLayout=null;
    LinearLayout editButton=null;
    LinearLayout cancelEditLayout=null;
    LinearLayout buyLayout=null;
    LinearLayout republishBlockLayout=null;
    LinearLayout republishButton=null;
    PublicationAddonsTask addonsTask=null;

    public VistaProductoAvanzadoFragment() {
    }

    /**
     * The three values go into the argument Bundle under the keys ID_PRODUCTO, SLUG and STATUS,
     * which onCreate reads back, so the keys must match in both places. Any exception is printed
     * and the fragment is still returned, possibly without arguments.
     */
    public static VistaProductoAvanzadoFragment newInstance(String idProducto, String slug, String status) {
        VistaProductoAvanzadoFragment fragment = new VistaProductoAvanzadoFragment();
        try {
            Bundle args = new Bundle();
            args.putString("ID_PRODUCTO", idProducto);
            args.putString("SLUG", slug);
            args.putString("STATUS", status);
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Returns true for a finite amount above zero that Double.parseDouble accepts, e.g. " 12.5 "
     * or "1e3".
     */
    public static boolean isNumeric(String str) {
        boolean resp;
        try {
            double d = Double.parseDouble(str);
            // NaN already fails d > 0, so the infinity check is the only other test needed.
            resp = d > 0 && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            resp = false;
        }
        return resp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything after inflation sits in one try block, so a missing view stops the wiring at
        // that point but the inflated view is still returned.
        rootView = inflater.inflate(R.layout.fragment_vista_producto_avanzado, container, false);
        try {
            taskListener = this;
            resultCallback = this;
            // The load starts before the layout fields below are looked up; onPublicationResult
            // uses previousQuestionsLayout, buyLayout and the other blocks, so they must be set by
            // the time a result is delivered.
            productDetailsTask = new ProductViewTask(context, rootView, productSlug, taskListener);
            productDetailsTask.execute((Void) null);

            previousQuestionsLayout = (LinearLayout) rootView.findViewById(R.id.lyPreguntasHechas);
            questionsListView = (ListView) rootView.findViewById(R.id.lvPreguntasHechas);

            offerAdvancedLayout = (LinearLayout) rootView.findViewById(R.id.lyOfertarAvanzada);
            buyLayout = (LinearLayout) rootView.findViewById(R.id.lyCompra);
            cancelEditLayout = (LinearLayout) rootView.findViewById(R.id.lyCancelaEdita);
            cancelLayout = (LinearLayout) rootView.findViewById(R.id.lyCancela);

            cancelButtonLayout = (LinearLayout) rootView.findViewById(R.id.lyCancelar);
            cancelButtonLayout.setOnClickListener(this);

            editLayout = (LinearLayout) rootView.findViewById(R.id.lyEdita);
            editButton = (LinearLayout) rootView.findViewById(R.id.lyEditar);
            editButton.setOnClickListener(this);


            favoriteIcon = (ImageView) rootView.findViewById(R.id.imgFavorito);
            favoriteIcon.setOnClickListener(this);

            // Mark the favourite icon if this product is already in the stored list
            boolean exists = false;
            // With no stored wishlist the icon keeps the image from the layout.
            if (session.getWishlist() != null) {
                for(Publication favorite : session.getWishlist()){
                    if(favorite.getId().equals(productId)){
                        exists = true;
                        break;
                    }
                }
            }

            if (exists) {
                favoriteIcon.setImageResource(R.drawable.ic_favorito_si);
            }

            ImageView askQuestion = (ImageView) rootView.findViewById(R.id.imgPreguntar);
            askQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // Owners are refused; isOwnPublication compares AppState ids, not this
                        // product's data.
                        if (!isOwnPublication()) {
                            // The dialog's newInstance stores slug and id in static fields before
                            // show is called.
                            VistaProductoAvanzadoFragment.AskQuestionDialog questionDialog = VistaProductoAvanzadoFragment.AskQuestionDialog.newInstance(context, productSlug, productId);
                            questionDialog.show(getFragmentManager(), null);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.no_preguntar_misma_publicacion), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        NetworkUtils.showNoConnectionMessage(context);
                    }
                }
            });
            buyNowButton = (LinearLayout) rootView.findViewById(R.id.btnComprarAhora);
            LinearLayout offerButton = (LinearLayout) rootView.findViewById(R.id.btnOfertar);
            offerAmountField = (EditText) rootView.findViewById(R.id.etMontoOferta);

            buyNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buying asks for confirmation first; only the positive button starts the user
                    // check, tagged COMPRAR so onMessageResult knows which action to continue.
                    new AlertDialog.Builder(context)
                            .setTitle("Scrapital")
                            .setMessage(getString(R.string.txt_confirmacion_compra))
                            .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        buyOrOfferTask = new UserCheckTask(context, resultCallback, "COMPRAR");
                                        buyOrOfferTask.execute((Void) null);
                                    } else {
                                        NetworkUtils.showNoConnectionMessage(context);
                                    }
                                }
                            }).setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            // Set dialog icon
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });


            offerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // Offering skips confirmation; the amount is read later in
                        // onMessageResult, so the field's text at that moment is what gets bid.
                        buyOrOfferTask = new UserCheckTask(context, resultCallback, "OFERTAR");
                        buyOrOfferTask.execute((Void) null);
                    } else {
                        NetworkUtils.showNoConnectionMessage(context);
                    }
                }
            });
            republishBlockLayout=(LinearLayout) rootView.findViewById(R.id.lyRepublica);
            republishButton=(LinearLayout) rootView.findViewById(R.id.lyRepublicar);
            republishButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
    /**
     * Adds nothing; the context is taken from getActivity() in onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getString("ID_PRODUCTO");
            productSlug = getArguments().getString("SLUG");
            productStatus = getArguments().getString("STATUS");
        }
        // Taken here rather than in onCreateView, so the tasks built there already have a Context.
        context = getActivity();
    }

    @Override
    public void onPublicationResult(boolean success, Publication asset) {
        if (success) {
            if (isOwnPublication()) {
                try{
                    // Both dates go through the same formatter, so both are read in the device's
                    // default time zone and compared at whole-second precision.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String endDateStr = asset.getEndDate();
                    Date endDate = sdf.parse(endDateStr);

                    // Formatting now and parsing it back drops the milliseconds. At 10:00:00.750,
                    // today becomes 10:00:00.000, so an end date of exactly 10:00:00 still counts
                    // as running.
                    String todayStr= (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date() );
                    Date today = sdf.parse(todayStr);
                    // A running publication needs an end date not before now and an active flag
                    // other than "0". The owner then sees the previous questions and the
                    // cancel/edit block, and the buy, offer and republish blocks are hidden.
                    if(endDate.getTime() >= today.getTime() && !asset.getActiveFlag().equals("0")) {
                        previousQuestionsTask = new PublicationQuestionsTask(context, productSlug, previousQuestionsLayout, questionsListView);
                        previousQuestionsTask.execute((Void) null);
                        buyLayout.setVisibility(View.GONE);
                        offerAdvancedLayout.setVisibility(View.GONE);
                        cancelEditLayout.setVisibility(View.VISIBLE);
                        cancelLayout.setVisibility(View.VISIBLE);
                        republishBlockLayout.setVisibility(View.GONE);
                    }else{
                        // Ended or inactive: of the action blocks, only republish is shown.
                        cancelEditLayout.setVisibility(View.GONE);
                        cancelLayout.setVisibility(View.GONE);
                        buyLayout.setVisibility(View.GONE);
                        republishBlockLayout.setVisibility(View.VISIBLE);

                        offerAdvancedLayout.setVisibility(View.GONE);
                    }

                }catch(ParseException e){
                    // An end date that does not match the pattern leaves every block as the layout
                    // inflated it.
                    e.printStackTrace();
                }
            } else {
                // Any other user gets the buy and offer blocks and none of the owner blocks;
                // previous questions are not loaded for them.
                buyLayout.setVisibility(View.VISIBLE);
                offerAdvancedLayout.setVisibility(View.VISIBLE);
                cancelEditLayout.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.GONE);
                republishBlockLayout.setVisibility(View.GONE);
            }
        } else {
            // On a failed load only the previous-questions block is hidden; the others keep their
            // layout visibility.
            previousQuestionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageResult(boolean success, String message) {
        if (success) {
            // Branches on the same tags the buttons pass to UserCheckTask; any other message on
            // success does nothing.
            if (message.equals("COMPRAR")) {
                if (!isOwnPublication()) {
                    // The task receives the root view and the buy button.
                    buyTask = new PurchaseTask(context, rootView, buyNowButton);
                    buyTask.execute((Void) null);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.txt_no_comprar_publicacion_propia), Toast.LENGTH_LONG).show();
                }
            } else if (message.equals("OFERTAR")) {
                if (!isOwnPublication()) {
                    // Double.parseDouble also accepts surrounding spaces and exponents; zero,
                    // negative amounts, "NaN" and "Infinity" are refused.
                    if (isNumeric(offerAmountField.getText().toString())) {
                        // The text is parsed again after isNumeric has accepted it.
                        double amount = (Double.parseDouble(offerAmountField.getText().toString()));

                        // The amount is sent in Double's string form, not as typed: " 12.5 "
                        // becomes "12.5", "1e3" becomes "1000.0", and 10000000 becomes "1.0E7".
                        offerTask = new BidTask(context, "" + amount);
                        offerTask.execute((Void) null);
                    } else {
                        // Rejected amounts get an alert whose OK button only closes it.
                        new android.support.v7.app.AlertDialog.Builder(context)
                                .setTitle("Scrapital")
                                .setMessage(context.getResources().getString(R.string.txt_monto_incorrecto))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.txt_no_ofertar_publicacion_propia), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // A failed user check shows the same toast whether it came from buying or offering.
            Toast.makeText(context, context.getResources().getString(R.string.llena_datos_compra), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> locations) {

    }

    @Override
    public void onListResult(boolean success,  ArrayList<String> addonNames, Object extra ) {
        // The search terms are reset to a new empty list before the addons dialog opens, whatever
        // success says.
        session.setSelectedAddonIds(new ArrayList<String>());
        // The dialog receives the addon names, this product's id and true.
        AddonsDialog addonDialog = new AddonsDialog();
        addonDialog.show(getActivity(),addonNames,productId,true);
    }

    @Override
    public void onPublicationListResult(boolean success, boolean singleBid, ArrayList<Publication> bids ) {

    }

    /**
     * The product itself is not consulted: ownership is whatever seller id AppState holds when
     * this is called, compared with the stored user id.
     */
    public boolean isOwnPublication() {
        String userId = session.getUserId();
        String ownerId = session.getSellerId();
        // If getSellerId() returns null this throws. The result gates asking, buying, offering and
        // the owner-only layout, so all of them depend on these two AppState values.
        return ownerId.equals(userId);
    }

    /**
     * Starts the republish for this product once, whatever success says. The first call with a
     * network creates republishTask, and every later call on the same fragment only shows the
     * repeat toast. Without a network no task is created, so a later call can still try.
     */
    @Override
    public void onDone(boolean success) {
        Log.e("VistaProductoAvanzado", "onTaskCompleted: LOOx");
        if (republishTask == null) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                republishTask = new RepublishTask(context, productId);
                republishTask.execute((Void) null);
            } else {
                NetworkUtils.showNoConnectionMessage(context);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.txt_republicacion_repetido), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the AppState values tied to the shown publication, its current id and minimum
        // offer amount, so they do not carry over after the fragment leaves.
        refreshListener = null;
        session.setCurrentPublicationId(null);
        session.setMinOfferAmount(null);
    }

    @Override
    public void onClick(View v) {
        try{
            // Ids not listed do nothing. Each case has its own try, and the outer catch only logs.
            switch (v.getId()) {

               case R.id.lyEditar:
                    try{
                        // Editing is blocked once AppState reports offers. The dialog used is
                        // ProductViewFragment's, not the nested one below.
                        if(!session.hasOffers()) {
                            ProductViewFragment.EditPublicationDialog editPublicationDialog = ProductViewFragment.EditPublicationDialog.newInstance(context, productSlug, productId);
                            editPublicationDialog.show(getFragmentManager(), null);
                        }else{
                            Toast.makeText(context,getString(R.string.txt_no_editar), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                        Log.e("VistaProductoAvanzado", "onClick: llamar a editar ");
                        break;
                case R.id.lyRepublicar:
                    try{
                        // Only fetches the addon names. onListResult opens the addons dialog, and
                        // the republish itself starts in onDone.
                        addonsTask = new PublicationAddonsTask(context,productId, taskListener);
                        addonsTask.execute((Void) null);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("VistaProductoAvanzado", "onClick: llamar a REPUBLICAR ");
                    break;
                case R.id.lyCancelar:
                    try{
                        // Cancelling runs at most once per fragment: once the task exists, later
                        // taps only show the repeat toast. Without a network the field stays null,
                        // so a retry is allowed.
                        if(cancelTask==null){
                            if(NetworkUtils.isNetworkAvailable(context)){
                                cancelTask = new CancelPublicationTask(context, productId,"INDUSTRIAL");
                                cancelTask.execute((Void) null);
                            }else{
                                NetworkUtils.showNoConnectionMessage(context);
                            }
                        }else{
                            Toast.makeText(context,context.getString( R.string.txt_cancelacion_repetido),Toast.LENGTH_LONG).show();
                        }
                        }catch (Exception e) {

                        e.printStackTrace();
                    }
                        Log.e("VistaProductoAvanzado", "onClick: llamar a cancelar avanzada ");
                        break;
                case R.id.imgFavorito:
                    try{
                        if(NetworkUtils.isNetworkAvailable(context)){
                            // A new FavoriteTask is created on each tap, and it receives the icon
                            // view together with the product id.
                            favoriteTask = new FavoriteTask(context, favoriteIcon, productId);
                            favoriteTask.execute((Void) null);
                        }else{
                           NetworkUtils.showNoConnectionMessage(context);
                         }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }catch(Exception e){
           Log.e("VistaProductoAvanzado", "onClick: excepcion en onclick ");
        }
    }

    /**
     * Declares no methods; the refreshListener field is only cleared in onDetach.
     */
    public interface RefreshListener {
    }
    /**
     * Frameless dialog with title, description and price fields; a tap on popup_root dismisses it,
     * and so does the send button, which also logs.
     */
    public static class EditPublicationDialog extends android.support.v4.app.DialogFragment {
        /**
         * Static, so it is shared by every instance and overwritten by each newInstance call.
         */
        private static Context appContext = null;
        private AppState session = AppState.getInstance();
        private EditText titleField=null;
        private EditText descriptionField=null;
        private EditText priceField =null;


        public EditPublicationDialog() {
        }

        /**
         * Stores the context in the static field and sets a frameless device-default dialog style
         * on the new instance.
         */
        public static VistaProductoAvanzadoFragment.EditPublicationDialog newInstance(Context context, String productSlug, String productId) {
            VistaProductoAvanzadoFragment.EditPublicationDialog frag = new VistaProductoAvanzadoFragment.EditPublicationDialog();
            appContext = context;
            frag.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A transparent window, so only the layout's own background shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_edita_publicacion, container, false);
            view.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            titleField= (EditText)view.findViewById(R.id.etTitulo);
            descriptionField= (EditText)view.findViewById(R.id.etDescripcion);
            priceField=(EditText)view.findViewById(R.id.etPrecio);
            ImageView button = (ImageView) view.findViewById(R.id.btnEnviaEdicion);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("VistaProductoAvanzado", "onClick: eniando edicion");
                    dismiss();
                }
            });
            return view;
        }

    }
    /**
     * Lists the product's existing questions and sends a new one typed into etPregunta.
     */
    public static class AskQuestionDialog extends android.support.v4.app.DialogFragment {
        private static Context appContext = null;
        private QuestionsLoadTask questionsTask = null;
        private SendQuestionTask sendQuestionTask = null;
        private String questionText = null;
        private EditText questionInput = null;
        private AppState session = AppState.getInstance();
        /**
         * Both productSlug and productId are static and set by newInstance before the instance
         * exists, so any open dialog reads the values from the latest newInstance call. They are
         * not kept in the fragment arguments.
         */
        private static String productSlug=null;
        private static String productId=null;

        private ListView questionsListView = null;

        public AskQuestionDialog() {
        }

        /**
         * Must be called before show, so that the static fields hold this product when
         * onCreateView runs.
         */
        public static AskQuestionDialog newInstance(Context context, String productSlug, String productId) {
            appContext = context;
            AskQuestionDialog.productSlug =productSlug;
            AskQuestionDialog.productId=productId;
            AskQuestionDialog frag = new AskQuestionDialog();
            frag.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_layout, container, false);
            view.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            questionsListView = (ListView) view.findViewById(R.id.lvPreguntas);
            // The list loads again each time the view is created, using the static slug.
            questionsTask = new QuestionsLoadTask(appContext, questionsListView, productSlug);
            questionsTask.execute((Void) null);
            questionInput = (EditText) view.findViewById(R.id.etPregunta);
            ImageView button = (ImageView) view.findViewById(R.id.btnEnviarPregunta);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendQuestion();
                }
            });
            return view;
        }
        // Questions containing an e-mail address ("@" or "arroba") are rejected
        private void sendQuestion() {
            if (NetworkUtils.isNetworkAvailable(appContext)){
                // One question per dialog instance: once sendQuestionTask is set, later taps only
                // show the already-asked toast.
                if(sendQuestionTask != null) {
                    Toast.makeText(appContext,appContext.getResources().getString(R.string.ya_preguntado), Toast.LENGTH_LONG).show();
                }else{
                    questionText = questionInput.getText().toString();
                    // Empty text is ignored without any message.
                    if (!questionText.isEmpty()) {
                        // For example, "write to x@y" and "x arroba y" are both refused with the
                        // invalid-question toast.
                        boolean hasAtSign = questionText.indexOf("@")>=0;
                        boolean hasArrobaWord = questionText.indexOf("arroba")>=0;
                        if(!hasAtSign && !hasArrobaWord){
                            // The question is sent by productId, while the list above was loaded
                            // by productSlug.
                            sendQuestionTask = new SendQuestionTask(appContext, productId,questionText);
                            sendQuestionTask.execute((Void) null);
                        }else{
                            Toast.makeText(appContext,appContext.getResources().getString(R.string.txt_pregunta_invalida), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }else{
                NetworkUtils.showNoConnectionMessage(appContext);
            }
        }

    }
}
