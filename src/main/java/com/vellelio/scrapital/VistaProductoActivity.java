/*
 * Shows one publication and adapts the screen to whether the signed-in user owns it. onCreate
 * reads the SLUG, ID_PRODUCTO and STATUS extras, starts the product detail load and wires the
 * favorite, ask, buy, cancel, edit and republish controls. The activity passes itself as the
 * ResultCallback to its tasks, and each callback method reacts to one kind of result.
 * onPublicationResult picks the panels: a buy button for others, and for the owner either
 * cancel/edit or republish, based on expiry. Ownership, the wishlist and the add-on selection are
 * read from the shared AppState singleton. The nested dialogs keep their context and ids in static
 * fields that their newInstance methods set.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.servicios.CancelPublicationTask;
import com.vellelio.scrapital.servicios.FavoriteTask;
import com.vellelio.scrapital.servicios.PublicationAddonsTask;
import com.vellelio.scrapital.servicios.PublicationQuestionsTask;
import com.vellelio.scrapital.servicios.ProductDetailTask;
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
 * Acts both as the click listener for the favorite, cancel, edit and republish views and as the
 * ResultCallback given to the detail, user-check and relist tasks.
 */
public class VistaProductoActivity extends android.support.v7.app.AppCompatActivity implements OnClickListener, ResultCallback {

    Context context = null;
    private ProductDetailTask loadTask = null;
    private PublicationQuestionsTask detailTask = null;
    RepublishTask republishTask = null;

    private FavoriteTask favoriteTask = null;
    private ImageView imaFavorito = null;

    /**
     * The singleton is fetched once, when the activity is constructed. Ownership checks, the
     * favorite lookup and the add-on reset all read or write it.
     */
    AppState session = AppState.getInstance();
    LinearLayout lyPreguntasHechas = null;
    /**
     * Both stay null when the intent carries no extras. They are then handed unchanged to every
     * task and dialog started from this screen.
     */
    private String slug, productId;
    View rootView = null;
    private ListView lvListaPreguntas = null;
    UserCheckTask purchaseTask = null;
    LinearLayout rlComprar = null;
    PurchaseTask purchaseRequestTask = null;
    LinearLayout lyCancela = null;
    LinearLayout lyCancelar = null;
    LinearLayout lyRepublica = null;
    LinearLayout lyRepublicar = null;
    private CancelPublicationTask cancelTask = null;
    PublicationAddonsTask relistTask = null;
    /**
     * Holds the STATUS extra. The panel choice in onPublicationResult reads the loaded
     * publication's own status instead of this value.
     */
    private String status;
    private ResultCallback purchaseCallback;
    /**
     * callback and purchaseCallback both point to this activity. They are stored separately so the
     * anonymous listeners below can pass them to tasks.
     */
    private ResultCallback callback;
    LinearLayout lyEdita = null;
    LinearLayout lyEditar = null;
    LinearLayout lyCancelaEdita = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_vista_producto);
        // rootView is the window's content frame, so every findViewById through it searches the
        // whole inflated layout. The same view is handed to the detail and purchase tasks.
        rootView = findViewById(android.R.id.content);
        context = this;

        // All setup runs inside this one try. An exception at any step, such as a missing view,
        // skips every remaining lookup and listener, and only a stack trace is printed.
        try {

            callback = this;

            Intent myIntent = getIntent();
            if (myIntent.getExtras() != null) {
                slug = myIntent.getStringExtra("SLUG");
                productId = myIntent.getStringExtra("ID_PRODUCTO");
                status = myIntent.getStringExtra("STATUS");
            }

            // The detail request starts before the panel views are looked up. It is created even
            // when slug is null.
            loadTask = new ProductDetailTask(context, rootView, slug, callback);
            loadTask.execute((Void) null);

            lyPreguntasHechas = (LinearLayout) rootView.findViewById(R.id.lyPreguntasHechas);
            lvListaPreguntas = (ListView) rootView.findViewById(R.id.lvPreguntasHechas);

            imaFavorito = (ImageView) rootView.findViewById(R.id.imgFavorito);
            imaFavorito.setOnClickListener(this);

            lyCancelaEdita = (LinearLayout) rootView.findViewById(R.id.lyCancelaEdita);

            lyEdita = (LinearLayout) rootView.findViewById(R.id.lyEdita);
            lyEditar = (LinearLayout) rootView.findViewById(R.id.lyEditar);
            lyEditar.setOnClickListener(this);

            // Checar si recibir los favoritos del session
            boolean encontrado = false;
            // A failure while scanning the wishlist, such as an entry whose id is null, only logs
            // a message and leaves the favorite icon at its layout default.
            try {

                if (session.getWishlist() != null) {
                    for (Publication publicacion : session.getWishlist()) {
                        // Matching is by exact id string. With a null productId nothing matches,
                        // because equals(null) returns false.
                        if (publicacion.getId().equals(productId)) {
                            encontrado = true;
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("VistaProductoActivity", "onCreateView: no hay favoritos");
            }

            // Only the "yes" icon is ever set here. When the product is not in the wishlist, the
            // icon from the layout stays.
            if (encontrado) {
                imaFavorito.setImageResource(R.drawable.ic_favorito_si);
            }

            ImageView imgPreguntar = (ImageView) rootView.findViewById(R.id.imgPreguntar);
            imgPreguntar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Connectivity is checked before ownership, so offline users see the
                    // no-connection message even on their own publication.
                    if (NetworkUtils.isNetworkConnected(context)) {

                            
                            if(!isOwnProduct()){
                                // Create an instance of the dialog fragment and show it
                                // newInstance stores context, slug and id in static fields, so the
                                // latest call decides what every QuestionDialog uses.
                                QuestionDialog dlgQuestion = QuestionDialog.newInstance(context, slug, productId);
                                android.support.v4.app.FragmentManager manager = ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager();
                                dlgQuestion.show(manager, "dialogo");
                            }else{

                                Toast.makeText(context, context.getResources().getString(R.string.no_preguntar_misma_publicacion), Toast.LENGTH_LONG).show();
                            }

                        
                    } else {
                        NetworkUtils.showNoConnectionMessage(context);
                    }

                }
            });

            purchaseCallback = this;

            rlComprar = (LinearLayout) rootView.findViewById(R.id.rlComprar);
            rlComprar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Purchasing is a two-step action. Nothing is sent until the user confirms
                    // with OK and the device is online.
                    new AlertDialog.Builder(context)
                            .setTitle("Scrapital")
                            .setMessage(getString(R.string.txt_confirmacion_compra))
                            .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (NetworkUtils.isNetworkConnected(context)) {
                                        // A new UserCheckTask is created on every confirmation. It
                                        // gets purchaseCallback, so its outcome comes back to this
                                        // activity's callback methods.
                                        purchaseTask = new UserCheckTask(context, purchaseCallback);
                                        purchaseTask.execute((Void) null);
                                    } else {
                                        NetworkUtils.showNoConnectionMessage(context);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            });

            lyCancela = (LinearLayout) rootView.findViewById(R.id.lyCancela);

            lyCancelar = (LinearLayout) rootView.findViewById(R.id.lyCancelar);
            lyCancelar.setOnClickListener(this);

            lyRepublica = (LinearLayout) rootView.findViewById(R.id.lyRepublica);
            lyRepublicar = (LinearLayout) rootView.findViewById(R.id.lyRepublicar);
            lyRepublicar.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPublicationResult(boolean result, Publication publicacionJsonObject) {
        if (result) {

            if(isOwnProduct()){
                //AQUI VAN PREGUNTAS Y RESPUESTAS Y OPCION DE CANCELAR O REPUBLICAR

                //ver si es que ya caduco o no es tiempo de cancelar
                try {
                    // Expects expiration dates like "yyyy-MM-dd HH:mm:ss" in the device's default
                    // time zone. Any other shape throws ParseException and no panel is changed.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateString = publicacionJsonObject.getExpirationDate();
                    Date created_at = format.parse(dateString);


                    Date ahora = new Date();

                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Formatting now and parsing it back drops the milliseconds, so the comparison
                    // works to the whole second. With an expiration of 10:00:00 and a current time
                    // of 10:00:00.750, both become 10:00:00, and equal counts as not expired.
                    String fecha = format2.format(ahora);


                    Date created = format.parse(dateString);
                    Date now = format.parse(fecha);

                    //VERIFICAR SI ESTA CADUCADA O ES SU FECHA DE CADUCIDAD ES 0

                    if((created.getTime() >= now.getTime()) && (!publicacionJsonObject.getStatus().equals("0"))){
                        //mostrar cancelar
                        detailTask = new PublicationQuestionsTask(context, slug, lyPreguntasHechas, lvListaPreguntas);
                        detailTask.execute((Void) null);
                        lyCancela.setVisibility(View.VISIBLE);
                        rlComprar.setVisibility(View.GONE);
                        lyCancelaEdita.setVisibility(View.VISIBLE);
                    }else {
                        //mostrar republicar

                        lyCancela.setVisibility(View.GONE);
                        rlComprar.setVisibility(View.GONE);
                        lyRepublica.setVisibility(View.VISIBLE);
                        lyCancelaEdita.setVisibility(View.GONE);
                    }

                }catch (ParseException e){
                    e.printStackTrace();
                }

            }else {

                // Non-owners see only the buy button. The cancel and cancel/edit containers are
                // hidden, whatever their layout state.
                rlComprar.setVisibility(View.VISIBLE);
                lyCancela.setVisibility(View.GONE);
                lyCancelaEdita.setVisibility(View.GONE);
            }

        } else {
            lyPreguntasHechas.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageResult(boolean result, String message) {
        if (result) {

            if (!isOwnProduct()) {

                // Gets rlComprar along with rootView, so the purchase task has access to the buy
                // button.
                purchaseRequestTask = new PurchaseTask(context, rootView, rlComprar);
                purchaseRequestTask.execute((Void) null);

            }else {
                Toast.makeText(context, context.getResources().getString(R.string.txt_no_comprar_publicacion_propia), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.llena_datos_compra), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapsResult(boolean result, ArrayList<PurchasableMap> offers) {

    }

    @Override
    public void onListResult(boolean result, ArrayList<String> addonNames, Object extra) {
        // This is reached from the relist task started by lyRepublicar. The add-ons the user picks
        // start from an empty list in AppState before the addons dialog opens.
        session.setSelectedAddonIds(new ArrayList<String>());
        // The dialog is shown over this activity for the current productId.
        new AddonsDialog().show(this, addonNames, productId, false);
    }

    @Override
    public void onPublicationListResult(boolean result, boolean biddingResult, ArrayList<Publication> bids) {

    }

    @Override
    public void onDone(boolean result) {
        Log.e("VistaProductoActivity", "onTaskCompleted: LOOOOLxxx");

        //republish

        if(republishTask==null)
        {
            if(NetworkUtils.isNetworkConnected(context))
            {
                republishTask = new RepublishTask(context, productId);
                republishTask.execute((Void) null);
            }
            else
            {
                NetworkUtils.showNoConnectionMessage(context);
            }
        }
        else
        {
            Toast.makeText(context,context.getString(R.string.txt_republicacion_repetido),Toast.LENGTH_LONG).show();
        }

    }


    /**
     * True only when the publication owner id stored in AppState equals the session user id. The
     * answer depends on whatever those two AppState values hold at call time.
     */
    public boolean isOwnProduct(){
        boolean result = false;
        if(session.getPublicationOwnerId().equals(session.getUserId())) result = true;
        return result;
    }


    @Override
    public void onClick(View v) {

        try {

            // Dispatches on the ids of the four views that onCreate registered with this listener.
            // Any other id falls through without action.
            switch (v.getId()) {
                case R.id.imgFavorito:
                    try {
                        if (NetworkUtils.isNetworkConnected(context)) {

                            // A new FavoriteTask is created per tap. It receives the icon view
                            // along with the product id.
                            favoriteTask = new FavoriteTask(context, imaFavorito, productId);
                            favoriteTask.execute((Void) null);

                        } else {
                            NetworkUtils.showNoConnectionMessage(context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.lyCancelar:
                    try {

                        // Cancellation works like republishing. The first online tap assigns
                        // cancelTask, and from then on every tap only shows the "already
                        // cancelled" toast.
                        if(cancelTask==null)
                        {
                            if(NetworkUtils.isNetworkConnected(context))
                            {
                                // The "INDUSTRIAL" argument is passed to the task exactly as
                                // written.
                                cancelTask = new CancelPublicationTask(context, productId, "INDUSTRIAL");
                                cancelTask.execute((Void) null);
                            }
                            else
                            {
                                NetworkUtils.showNoConnectionMessage(context);
                            }
                        }
                        else
                        {
                            Toast.makeText(context,context.getString(R.string.txt_cancelacion_repetido),Toast.LENGTH_LONG).show();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.lyEditar:
                    try {
                        // The cast works because context is this activity, which is an
                        // AppCompatActivity and so a FragmentActivity.
                        android.support.v4.app.FragmentManager manager = ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager();
                        // The context and the product id are kept in static fields shared by
                        // all EditPublicationDialog instances.
                        ProductViewFragment.EditPublicationDialog dlgEdit = ProductViewFragment.EditPublicationDialog.newInstance(context,slug,productId);
                        dlgEdit.show(manager, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("VistaProductoActivity", "onClick: llamar a editar ");
                    break;
                case R.id.lyRepublicar:

                    try {
                        // No connectivity check is made here, unlike the favorite and cancel
                        // actions. The result is returned through callback.
                        relistTask = new PublicationAddonsTask(context, productId, callback);
                        relistTask.execute((Void) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("VistaProductoActivity", "onClick: llamar a REPUBLICAR ");

                    break;
            }

        }catch (Exception e){

            // Any exception that escapes the inner handlers is logged without its stack trace, and
            // the click is dropped.
            Log.e("VistaProductoActivity", "onClick: excepcion en onclick ");
        }
    }


    /**
     * A dialog that shows a publication's earlier questions and sends a new one. It must be
     * created through newInstance, because onCreateView reads the static context, slug and id that
     * newInstance sets.
     */
    public static class QuestionDialog extends android.support.v4.app.DialogFragment {

        /**
         * These are static, so they are shared by every QuestionDialog. Opening a dialog for
         * another product changes what an already open one uses.
         */
        private static Context context = null;
        private static String productSlug = null;
        private static String productId = null;

        private ListView questionsList = null;

        private AppState session;
        private QuestionsLoadTask loadQuestionsTask;
        private SendQuestionTask askTask;
        private String questionText;

        private EditText questionInput;

        /**
         * Per-instance state starts empty. In particular, askTask being null allows exactly one
         * question per dialog instance.
         */
        public QuestionDialog(){
            session = AppState.getInstance();
            loadQuestionsTask = null;
            askTask = null;
            questionText = null;
            questionInput = null;
        }

        public static QuestionDialog newInstance(Context context, String productSlug, String productId) {

            QuestionDialog.context = context;
            QuestionDialog.productSlug = productSlug;
            QuestionDialog.productId = productId;

            return new QuestionDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for the fragment

            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            View rootView = inflater.inflate(R.layout.popup_layout, container, false);

            //Funcion para salir al clickear fuera de los elementos del dialog
            rootView.findViewById(R.id.popup_root).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            //Cargar preguntas hechas previamente
            questionsList = (ListView) rootView.findViewById(R.id.lvPreguntas);
            // Loads the existing questions into the list by slug, using the static context.
            loadQuestionsTask = new QuestionsLoadTask(context, questionsList, productSlug);
            loadQuestionsTask.execute((Void) null);

            questionInput = (EditText) rootView.findViewById(R.id.etPregunta);

            ImageView btnEnviarPregunta = (ImageView) rootView.findViewById(R.id.btnEnviarPregunta);
            btnEnviarPregunta.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    sendQuestion();

                }
            });
            return rootView;
        }

        private void sendQuestion(){

            // askTask is set only when a question is actually sent, so rejected or empty attempts
            // can be retried in the same dialog.
            if (askTask != null) {
                Toast.makeText(context, context.getResources().getString(R.string.ya_preguntado), Toast.LENGTH_LONG).show();
                return;
            }
            if (NetworkUtils.isNetworkConnected(context)) {

                questionText = questionInput.getText().toString();

                if (!questionText.isEmpty()) {

                    boolean contengoArroba = false;

                    int arroba = questionText.indexOf("@");
                    if (arroba >= 0)
                        contengoArroba = true;

                    boolean contengoLaPalabraArroba = false;

                    // Both checks are case-sensitive. "mi correo x@y" and "escribe arroba" are
                    // refused, while "ARROBA" passes.
                    int laPalabraArroba = questionText.indexOf("arroba");
                    if (laPalabraArroba >= 0)
                        contengoLaPalabraArroba = true;

                    if (!contengoArroba && !contengoLaPalabraArroba) {
                        // The question is sent by productId, while the list above was loaded by
                        // slug.
                        askTask = new SendQuestionTask(context, productId, questionText);
                        askTask.execute((Void) null);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.txt_pregunta_invalida), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                NetworkUtils.showNoConnectionMessage(context);
            }

        }
    }

    public static class EditPublicationDialog extends android.support.v4.app.DialogFragment {

        private static Context context = null;
        private EditText etTitulo;
        private EditText etDescripcion;
        private EditText etPrecio;

        public EditPublicationDialog(){

        }

        /**
         * Only the context is kept. The slug and id arguments are not stored anywhere.
         */
        public static EditPublicationDialog newInstance(Context context, String slug, String id){

            EditPublicationDialog.context = context;

            EditPublicationDialog dialogo = new EditPublicationDialog();
            // STYLE_NO_FRAME with the device default dialog theme leaves the dialog frame to the
            // inflated layout.
            dialogo.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

            return dialogo;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for the fragment

            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            View rootView = inflater.inflate(R.layout.popup_edita_publicacion, container, false);

            //Funcion para salir al clickear fuera de los elementos del dialog
            rootView.findViewById(R.id.popup_root).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            etTitulo = (EditText) rootView.findViewById(R.id.etTitulo);
            etDescripcion = (EditText) rootView.findViewById(R.id.etDescripcion);
            etPrecio = (EditText) rootView.findViewById(R.id.etPrecio);

            ImageView btnEnviaEdicion = (ImageView) rootView.findViewById(R.id.btnEnviaEdicion);
            // Clicking the send button logs a message and closes the dialog.
            btnEnviaEdicion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.e("VistaProductoActivity", "onClick: eniando edicion");

                    dismiss();

                }
            });

            return rootView;
        }
    }


}
