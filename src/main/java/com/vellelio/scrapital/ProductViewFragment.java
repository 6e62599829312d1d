/*
 * Shows one product's detail screen and its owner or buyer actions. onCreate reads the id and slug
 * from the arguments, and onCreateView inflates the layout, starts a ProductDetailTask and wires
 * the buttons. Tasks report back through the ResultCallback methods: onPublicationResult picks
 * which action bars to show, onMessageResult starts a purchase, onListResult opens the add-on
 * picker and onDone starts a republish. The two nested dialogs keep their context and ids in
 * static fields that newInstance fills, so newInstance must run before show. The AppState
 * singleton and the static sharedProductId carry state between the fragment, its dialogs and other
 * screens.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.vellelio.scrapital.servicios.CancelPublicationTask;
import com.vellelio.scrapital.servicios.EditPublicationTask;
import com.vellelio.scrapital.servicios.FavoriteTask;
import com.vellelio.scrapital.servicios.ProductDetailTask;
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
 * This fragment passes itself as the listener to ProductDetailTask, UserCheckTask and
 * PublicationAddonsTask, so their results come back through the callback methods below.
 */
public class ProductViewFragment extends Fragment implements View.OnClickListener, ResultCallback {

    /**
     * Assigned from getActivity() in onCreate, so it is null until onCreate runs; every task,
     * toast and dialog here uses it.
     */
    Context context = null;

    private ProductDetailTask detailsTask = null;
    private PublicationQuestionsTask questionsLoadTask = null;
    /**
     * Also works as a guard in onDone: once it is non-null, no second RepublishTask is started by
     * this instance.
     */
    RepublishTask republishTask = null;
    PublicationAddonsTask addonsTask = null;
    private FavoriteTask favoriteTask = null;

    /**
     * Both are read from the arguments in onCreate; newInstance never puts "STATUS", so status is
     * null for fragments built through it.
     */
    private String productId, status;
    private String slug;
    private ImageView favoriteIcon = null;
    private PendingCallback pendingCallback;

    /**
     * Process-wide singleton holding the wishlist, user ids and publication data shared with other
     * screens.
     */
    AppState dataStore = AppState.getInstance();
    LinearLayout questionsLayout = null;
    View rootView = null;
    private ListView questionsList = null;
    
    /**
     * Built on each confirmed purchase with purchaseListener (this fragment) as its callback.
     */
    UserCheckTask purchaseTask = null;
    LinearLayout buyLayout = null;
    PurchaseTask purchaseRequestTask = null;

    private CancelPublicationTask cancelTask = null;
    LinearLayout cancelLayout = null;
    LinearLayout cancelButton = null;
    private ResultCallback purchaseListener;
    private ResultCallback republishListener;
    /**
     * Static, so it is shared by every instance and replaced by each edit.
     */
    static EditPublicationTask editTask = null;

    LinearLayout republishLayout = null;
    LinearLayout republishButton = null;
    LinearLayout editLayout = null;
    LinearLayout editButton = null;

    LinearLayout cancelEditLayout = null;

    /**
     * Both statics are shared by every fragment and dialog instance; the last writer wins.
     */
    public static Context sharedContext = null;
    public static String sharedProductId = null;

    public ProductViewFragment() { }

    /**
     * Packs the id and slug under "ID_PRODUCTO" and "SLUG", the keys onCreate reads back; if
     * packing throws, the trace is printed and the fragment is returned without arguments.
     */
    public static ProductViewFragment newInstance(String productId, String slug) {

        ProductViewFragment fragment = new ProductViewFragment();

        try {
            Bundle args = new Bundle();
            args.putString("ID_PRODUCTO", productId);
            args.putString("SLUG", slug);
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Static so the static nested EditPublicationDialog can call it; title, description and price
     * are passed exactly as typed, price included as a string.
     */
    private static void editPublication(final Context context, final String title, final String description, final String price){

        // editTask is static and replaced on every edit. The product id comes from
        // sharedProductId, which the dialog's newInstance set to the product of the screen
        // that opened it.
        ProductViewFragment.editTask = new EditPublicationTask(context, ProductViewFragment.sharedProductId, title, description, price);
        ProductViewFragment.editTask.execute((Void) null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_vista_producto, container, false);

        // Uses the context assigned in onCreate, which runs before onCreateView.
        ProductViewFragment.sharedContext = context;

        // All the wiring sits in one try: an exception at any lookup skips the rest of the
        // listeners, but rootView is still returned.
        try {
            republishListener = this;
            // The detail task gets rootView and this fragment, so its outcome reaches the callback
            // methods below.
            detailsTask = new ProductDetailTask(context, rootView, slug, republishListener);
            detailsTask.execute((Void) null);

            questionsLayout = (LinearLayout) rootView.findViewById(R.id.lyPreguntasHechas);
            questionsList = (ListView) rootView.findViewById(R.id.lvPreguntasHechas);
            cancelLayout = (LinearLayout) rootView.findViewById(R.id.lyCancela);
            cancelButton = (LinearLayout) rootView.findViewById(R.id.lyCancelar);
            cancelButton.setOnClickListener(this);

            favoriteIcon = (ImageView) rootView.findViewById(R.id.imgFavorito);
            favoriteIcon.setOnClickListener(this);

            cancelEditLayout = (LinearLayout) rootView.findViewById(R.id.lyCancelaEdita);

            editLayout = (LinearLayout)rootView.findViewById(R.id.lyEdita);
            editButton = (LinearLayout)rootView.findViewById(R.id.lyEditar);
            editButton.setOnClickListener(this);

            // The star starts out unfilled and is switched to the filled icon only when the
            // product is in the wishlist.
            boolean esFavorito = false;

            try{

                if (dataStore.getWishlist() != null){

                    for (Publication p : dataStore.getWishlist()) {

                        // Example: wishlist ids "12" and "40" with productId "40" match on the
                        // second entry, the loop breaks and the filled star is set; an exception
                        // here, such as a null id, is caught below and the star keeps the layout's
                        // default.
                        if (p.getId().equals(productId)){

                            esFavorito = true;
                            break;

                        }

                    }

                }

            }
            catch (Exception e){
                Log.e("VistaProducto", "onCreateView: no hay favoritos" );
            }

            if (esFavorito){
                favoriteIcon.setImageResource(R.drawable.ic_favorito_si);
            }

            ((ImageView) rootView.findViewById(R.id.imgPreguntar)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The connection is checked before the dialog opens, so an offline user sees
                    // the connection error instead of an empty popup.
                    if (NetworkUtils.isConnected(context)){

                        // Owners may not question their own publication; they get a toast instead.
                        if (!isOwnPublication()){

                            // newInstance stores context, slug and id in QuestionDialog's statics,
                            // which its onCreateView and sendQuestion read later.
                            QuestionDialog dialog = QuestionDialog.newInstance(context, slug, productId);
                            dialog.show(getFragmentManager(), null);

                        }
                        else {
                            Toast.makeText(context, context.getResources().getString(R.string.no_preguntar_misma_publicacion), Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        NetworkUtils.showConnectionError(context);
                    }

                }
            });

            purchaseListener = this;

            buyLayout = (LinearLayout) rootView.findViewById(R.id.rlComprar);
            buyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // A confirmation step: only OK with a live connection starts the
                    // UserCheckTask, and cancel just closes the alert.
                    new AlertDialog.Builder(context)
                            .setTitle("Scrapital")
                            .setMessage(getString(R.string.txt_confirmacion_compra))
                            .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (NetworkUtils.isConnected(context)) {

                                        purchaseTask = new UserCheckTask(context, purchaseListener);
                                        purchaseTask.execute((Void) null);

                                    } else {
                                        NetworkUtils.showConnectionError(context);
                                    }

                                }
                            }).setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

                }
            });

            republishLayout = (LinearLayout) rootView.findViewById(R.id.lyRepublica);
            republishButton = (LinearLayout) rootView.findViewById(R.id.lyRepublicar);
            republishButton.setOnClickListener(this);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;

    }

    /**
     * Only delegates; the fragment's context is taken in onCreate instead.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments, productId and slug stay null and sharedProductId keeps its previous
        // value.
        if (getArguments() != null) {

            productId = getArguments().getString("ID_PRODUCTO");
            slug = getArguments().getString("SLUG");
            status = getArguments().getString("STATUS");

            // This is static and shared by every instance. An edit dialog's newInstance sets it
            // again to the product of the screen that opens it.
            ProductViewFragment.sharedProductId = productId;

        }

        this.context = getActivity();

    }

    /**
     * Chooses the action bars: owners get cancel/edit or republish depending on whether the
     * publication is still active, and other users get buy.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publication) {

        // On failure, the only change is that the questions section is hidden.
        if (success){

            if (isOwnPublication()){

                try{

                    String dataActual, dataPublicacion;

                    // The end date must match this pattern exactly; otherwise the ParseException
                    // is caught below, printed, and no layout visibility changes.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    dataPublicacion = publication.getEndDate();
                    inputFormat.parse(dataPublicacion);

                    SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // The current time is formatted and parsed back with the same pattern, so both
                    // values are compared at whole-second precision.
                    dataActual = inputFormat2.format(new Date());

                    Date from = inputFormat.parse(dataPublicacion), to = inputFormat.parse(dataActual);

                    // Still active means the end time is not before now and the status is not "0".
                    // An end time equal to now counts as active, and one second earlier shows the
                    // republish bar.
                    if ((from.getTime() >= to.getTime()) && !publication.getStatus().equals("0")){

                        // Questions are loaded only for the owner of an active publication.
                        questionsLoadTask = new PublicationQuestionsTask(context, slug, questionsLayout, questionsList);
                        questionsLoadTask.execute((Void) null);

                        cancelLayout.setVisibility(View.VISIBLE);
                        buyLayout.setVisibility(View.GONE);

                        cancelEditLayout.setVisibility(View.VISIBLE);

                    }
                    else {
                        cancelLayout.setVisibility(View.GONE);
                        buyLayout.setVisibility(View.GONE);

                        republishLayout.setVisibility(View.VISIBLE);
                        cancelEditLayout.setVisibility(View.GONE);
                    }

                }catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            else {
                // For other users the republish layout is left as the layout declares it.
                buyLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);

                cancelEditLayout.setVisibility(View.GONE);
            }

    } else questionsLayout.setVisibility(View.GONE);

    }

    @Override
    public void onMessageResult(boolean success, String message) {

        // On success, non-owners get a PurchaseTask that works on rootView and buyLayout; on
        // failure, a toast asks the user to fill in their purchase data.
        if (success){

            if (!isOwnPublication()){

                purchaseRequestTask = new PurchaseTask(context, rootView, buyLayout);
                purchaseRequestTask.execute((Void) null);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.txt_no_comprar_publicacion_propia), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.llena_datos_compra), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> locations) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> addons, Object extra) {

        // Selected add-on ids are reset to an empty list before each dialog, so earlier picks
        // don't carry over; the dialog opens whatever success is.
        this.dataStore.setSelectedAddonIds(new ArrayList<String>());

        AddonsDialog addonsDialog = new AddonsDialog();
        addonsDialog.show(getActivity(), addons, productId, false);

    }

    @Override
    public void onPublicationListResult(boolean success, boolean empty, ArrayList<Publication> publications) {

    }

    /**
     * Compares the two ids stored in AppState; getPublicationUserId must not return null, or
     * equals throws.
     */
    public boolean isOwnPublication(){
        return dataStore.getPublicationUserId().equals(dataStore.getUserId());
    }

    @Override
    public void onDone(boolean success) {

        Log.e("VistaProducto", "onTaskCompleted: si obtuvo addons");

        // The guard allows only one RepublishTask per fragment instance. republishTask is never reset
        // here, so every later onDone only shows the repeated-republish toast.
        if (republishTask == null){

            // When offline, republishTask stays null, so a later onDone can still start the
            // republish.
            if (NetworkUtils.isConnected(context)) {

                republishTask = new RepublishTask(context, productId);
                republishTask.execute((Void) null);

            } else {
                NetworkUtils.showConnectionError(context);
            }

        }
        else {
            Toast.makeText(context, context.getString(R.string.txt_republicacion_repetido), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clears the current publication id and minimum offer amount in AppState so the next screen
     * doesn't inherit this product's values.
     */
    @Override
    public void onDetach()
    {

        super.onDetach();
        this.pendingCallback = null;

        dataStore.setCurrentPublicationId(null);
        dataStore.setMinOfferAmount(null);

    }

    @Override
    public void onClick(View view) {

        try {

            // Only the four ids below are handled; any other view falls through to default and
            // does nothing.
            switch (view.getId()) {

                // No guard here: each tap starts a new FavoriteTask, which gets the icon view
                // along with the product id.
                case R.id.imgFavorito:

                    try {

                        if (NetworkUtils.isConnected(context)) {

                            favoriteTask = new FavoriteTask(context, favoriteIcon, productId);
                            favoriteTask.execute((Void) null);

                        } else {
                            NetworkUtils.showConnectionError(context);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.lyCancelar:

                    try {

                        // One cancellation per fragment instance: later taps only show the
                        // repeated-cancellation toast. When offline, cancelTask stays null, so a
                        // retry is possible.
                        if (cancelTask == null){

                            if (NetworkUtils.isConnected(context)) {

                                cancelTask = new CancelPublicationTask(context, productId, "INDUSTRIAL");
                                cancelTask.execute((Void) null);

                            } else {
                                NetworkUtils.showConnectionError(context);
                            }

                        }
                        else {
                            Toast.makeText(context, context.getString(R.string.txt_cancelacion_repetido), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("VistaProducto", "onClick: llamar a cancelar ");

                    break;
                case R.id.lyRepublicar:

                    // Republishing begins by fetching add-ons with this fragment as listener;
                    // onListResult is the handler that takes an add-on list and opens
                    // AddonsDialog.
                    try{
                        addonsTask = new PublicationAddonsTask(context, productId, republishListener);
                        addonsTask.execute((Void) null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Log.e("VistaProducto", "onClick: llamar a REPUBLICAR ");
                    break;

                case R.id.lyEditar:

                    try{
                        // newInstance overwrites the static sharedProductId with this screen's
                        // productId before the dialog is shown.
                        EditPublicationDialog dialog = EditPublicationDialog.newInstance(context, slug, productId);
                        dialog.show(getFragmentManager(), null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("VistaProducto", "onClick: llamar a editar ");

                    break;

                default:
                    break;

            }

        }catch (Exception e){
            // The outer catch only logs, so a failing click leaves the screen as it was.
            Log.e("VistaProducto", "onClick: excepcion en onclick ");
        }

    }

    //nested class
    public static class EditPublicationDialog extends DialogFragment {

        /**
         * Static and set by newInstance; the send button passes it to editPublication, so it stays
         * valid only while that activity lives.
         */
        private static Context appContext;

        private EditText titleInput, descriptionInput, priceInput;

        // Stores the context for this dialog, shared by every edit dialog
        public static EditPublicationDialog newInstance(Context context, String slug, String productId) {

            EditPublicationDialog.appContext = context;
            ProductViewFragment.sharedProductId = productId;
            EditPublicationDialog dialog = new EditPublicationDialog();

            // No frame plus the device dialog theme; onCreateView then makes the window background
            // transparent.
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return dialog;

        }

            @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The background is fully transparent, so only the inflated popup is visible, not
            // the window's default background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View popup = inflater.inflate(R.layout.popup_edita_publicacion, container, false);

            // A tap on the popup's root view closes the dialog without sending anything.
            popup.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });


            this.titleInput = (EditText) popup.findViewById(R.id.etTitulo);
            this.descriptionInput = (EditText) popup.findViewById(R.id.etDescripcion);
            this.priceInput = (EditText) popup.findViewById(R.id.etPrecio);

            ((ImageView) popup.findViewById(R.id.btnEnviaEdicion)).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {


                    Log.e("VistaProducto", "onClick: eniando edicion");

                    // Field values are read at click time; empty fields go out as empty strings,
                    // and the dialog closes right after the task starts, whatever its outcome.
                    ProductViewFragment.editPublication(EditPublicationDialog.appContext, titleInput.getText().toString(), descriptionInput.getText().toString(), priceInput.getText().toString());

                    dismiss();

                }
            });

            return popup;
        }

    }

    /**
     * Lists a product's questions and sends a new one; newInstance must fill the static context,
     * slug and productId before show.
     */
    public static class QuestionDialog extends DialogFragment {

        private AppState dataStore = AppState.getInstance();
        private static Context appContext = null;
        /**
         * Static, so every QuestionDialog uses the values from the latest newInstance call.
         */
        private static String slug = null, productId = null;
        private ListView questionsList = null;
        private QuestionsLoadTask questionsListTask = null;
        /**
         * Non-null once a question has been sent, which blocks further sends from this dialog
         * instance.
         */
        private SendQuestionTask sendQuestionTask = null;
        private String questionText = null;
        private EditText questionInput = null;

        public static QuestionDialog newInstance(Context context, String slug, String productId) {

            QuestionDialog.appContext = context;
            QuestionDialog.slug = slug;
            QuestionDialog.productId = productId;

            QuestionDialog dialog = new QuestionDialog();

            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return dialog;

        }

        /**
         * Sends at most one question per dialog, and only with a connection and text that passes
         * the checks below.
         */
        private void sendQuestion(){

            if (NetworkUtils.isConnected(appContext)) {

                // After one task is created, every later tap only shows the already-asked toast
                // for the life of this dialog.
                if (sendQuestionTask != null){

                    Toast.makeText(appContext, appContext.getResources().getString(R.string.ya_preguntado), Toast.LENGTH_LONG).show();

                }
                else {

                    questionText = questionInput.getText().toString();

                    // Empty text returns silently without creating a task, so the user can type
                    // and send again.
                    if (!questionText.isEmpty()) {

                        // Both checks are case-sensitive substring searches: "write to a@b" and
                        // "arroba" are rejected, but "Arroba" passes.
                        boolean containsAt = questionText.indexOf("@") >= 0;
                        boolean containsArroba = questionText.indexOf("arroba") >= 0;

                        if (!containsAt && !containsArroba){
                            sendQuestionTask = new SendQuestionTask(appContext, productId, questionText);
                            sendQuestionTask.execute((Void) null);

                        }
                        else {
                            Toast.makeText(appContext, appContext.getResources().getString(R.string.txt_pregunta_invalida), Toast.LENGTH_LONG).show();
                        }

                    }

                }

            } else {
                NetworkUtils.showConnectionError(appContext);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Same transparent window as the edit dialog, so only the popup layout shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View popup = inflater.inflate(R.layout.popup_layout, container, false);

            popup.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            questionsList = (ListView) popup.findViewById(R.id.lvPreguntas);
            // The question list starts loading as soon as the view is created, using the static
            // slug.
            questionsListTask = new QuestionsLoadTask(appContext, questionsList, slug);
            questionsListTask.execute((Void) null);

            questionInput = (EditText) popup.findViewById(R.id.etPregunta);

            ((ImageView) popup.findViewById(R.id.btnEnviarPregunta)).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    sendQuestion();

                }

            });

            return popup;

        }

    }

    public interface PendingCallback {
 }

}
