/*
 * Shows the user's purchase history, with a dialog for rating a seller and a way to open routes to
 * chosen purchases. onCreateView hands the grid, routes container and empty layout to the shared
 * AppState instead of filling them itself. It also starts a UserMapsTask whose result shows or
 * hides the routes container. Tapping the routes container turns the checked rows into
 * RoutePurchase objects, stores them in AppState and swaps in RutasFragment. Tapping an unrated
 * purchase opens RatingDialog, which sends three star ratings and a comment through RateTask. Grid
 * positions and adapter selection flags are both used as indexes into
 * appController.getPurchases(), so all three must keep the same order.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.adapters.PurchaseHistoryAdapter;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.model.RoutePurchase;
import com.vellelio.scrapital.servicios.RateTask;
import com.vellelio.scrapital.servicios.SendQuestionTask;
import com.vellelio.scrapital.servicios.UserMapsTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;

public class HistComprasFragment extends Fragment implements ResultCallback{
    Context context=null;
    /**
     * Rating popup for one order. Its context and order id live in static fields set by
     * newInstance, so every instance shares them. newInstance must therefore run before show, and
     * a dialog the framework re-creates reads whatever values were stored last.
     */
    public static class RatingDialog extends DialogFragment{

        private RatingBar ratingAtencion;
        private RatingBar ratingEnvio;
        private RatingBar ratingCalidad;
        private AppState appController;

        private static Context context;
        private static String productoId=null;

        private RateTask calificacionSender;
        private SendQuestionTask ratingService;
        private EditText comentario;

        /**
         * Clears the three ratings so that attemptRating refuses to send until every bar has been
         * moved at least once.
         */
        public RatingDialog(){
            appController= AppState.getInstance();
            calificacionSender = null;
            ratingService=null;
            comentario=null;
            atencion=null;
            envio=null;
            calidad=null;

        }
        /**
         * Sends only when all three ratings are set; the comment text may be empty. For example,
         * bars at 4, 5 and 3 send "4", "5" and "3" with the stored order id. The dialog is not
         * dismissed here after sending.
         */
        private void attemptRating(){
            String commentText=comentario.getText().toString();

            if (atencion!=null && envio!=null && calidad!=null)
            {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // send the ratings together with the comment
                    calificacionSender = new RateTask(context,productoId, true, atencion, envio,calidad,null, null,commentText);
                    calificacionSender.execute((Void) null);
                }
                else
                {
                    NetworkUtils.showNetworkError(context);
                }

            }else{
                // Reached when any one of the three bars has never been changed.
                Toast.makeText(context,context.getResources().getString(R.string.txt_error_asigna_calificacion), Toast.LENGTH_LONG).show();
            }

        }
        /**
         * STYLE_NO_FRAME together with the transparent window background set in onCreateView
         * leaves only the popup layout visible.
         */
        public static RatingDialog newInstance(Context context,String productoId){

            // Store access variables for later
            RatingDialog.context=context;
            RatingDialog.productoId=productoId;


            RatingDialog ratingDialog =  new RatingDialog();
            ratingDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return ratingDialog;
        }
        /**
         * Whole-star counts as strings, null until that bar's listener fires. A bar moved back to
         * zero gives "0", which counts as set.
         */
        String atencion=null,envio=null,calidad=null;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // The window background is made fully transparent, so only the popup layout's
            // own drawing shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_layout_califica,container,false);
            View popupRoot =view.findViewById(R.id.popup_root);
            // A tap on the popup root closes the dialog without sending, and any ratings or
            // comment entered are dropped.
            popupRoot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    dismiss();

                }
            });

            ratingAtencion = (RatingBar) view.findViewById(R.id.RbAtencion);
            ratingEnvio = (RatingBar) view.findViewById(R.id.RbEnvio);
            ratingCalidad = (RatingBar) view.findViewById(R.id.RbCalidad);



            // Tinting failures are only logged, and the bars then keep their default colours.
            try {
                Drawable atencionStars = ratingAtencion.getProgressDrawable();
                Drawable envioStars = ratingEnvio.getProgressDrawable();
                Drawable calidadStars = ratingCalidad.getProgressDrawable();

                DrawableCompat.setTint(atencionStars, context.getResources().getColor(R.color.estrella));
                DrawableCompat.setTint(envioStars, context.getResources().getColor(R.color.estrella));
                DrawableCompat.setTint(calidadStars, context.getResources().getColor(R.color.estrella));
            }
            catch (Exception ex){
                Log.e("HistComprasFragment","onCreate: "+ex.getMessage());
            }
            ratingAtencion.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast truncates the float rating, so a value of 3.5 would be sent as "3".
                    atencion = ("" + (int) rating);
                }
            });
            ratingEnvio.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    envio=("" + (int) rating);
                }
            });
            ratingCalidad.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    calidad= ("" + (int) rating);
                }
            });

            comentario=(EditText)view.findViewById(R.id.etComentario);
            Button calificarButton = (Button) view.findViewById(R.id.btnCalificar);
            calificarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    attemptRating();

                }
            });

            return view;
        }

    }
    AppState appController;
    private ResultCallback listener;

    /**
     * Request code passed with the location permission request made from the routes container.
     */
    public int permissionRequestCode = 8888;
    public HistComprasFragment(){
        appController= AppState.getInstance();
        mapsLoader = null;
        rutasContainer=null;

    }

    UserMapsTask mapsLoader = null;
    LinearLayout rutasContainer=null;
    /**
     * Failures anywhere below are only logged, and the partly built view, or null, is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        View view=null;
        try{
            context=getActivity();
            getArguments();
            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_historial_compras, null);
            GridView grid = (GridView) view.findViewById(R.id.gridComprasVentas);

            RelativeLayout rlVacio = (RelativeLayout) view.findViewById(R.id.rlVacio);
            rutasContainer = (LinearLayout) view.findViewById(R.id.lyRutasContenedor);
            // The grid, routes container and empty layout are kept in AppState so the purchase
            // data can be bound to them there.
            appController.setPurchasesGrid(grid);
            appController.setRoutesContainer(rutasContainer);
            appController.setEmptyLayout(rlVacio);



            listener = this;
            mapsLoader = new UserMapsTask(context, null, listener);
            mapsLoader.execute((Void) null);

            rutasContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    // The location permission is checked before any selection is read; without it,
                    // the permission is requested and nothing else happens on this tap.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    {
                        // Assumes the grid's adapter is a PurchaseHistoryAdapter. A flag of 1
                        // marks a checked row: for example, flags {1,0,1} produce RoutePurchase
                        // entries for purchases 0 and 2 with their publication id and type.
                        PurchaseHistoryAdapter adapter  = (PurchaseHistoryAdapter) grid.getAdapter();
                        int[] selecteds = adapter.getSelected();
                        RoutePurchase routePurchase;

                        ArrayList<RoutePurchase> routePurchases = new ArrayList<RoutePurchase>();
                        for (int i = 0; i < selecteds.length; i++) {
                            if (selecteds[i] == 1) {
                                routePurchase = new RoutePurchase();
                                routePurchase.setPublicationId(appController.getPurchases().get(i).getPublicationId());
                                routePurchase.setPublicationType(appController.getPurchases().get(i).getPublicationType());
                                routePurchases.add(routePurchase);
                            }
                        }
                        // When no row is checked, a toast is shown and the current screen stays.
                        if (routePurchases.size()>0)
                        {

                            RutasFragment rutasFragment = new RutasFragment();
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                            // The picked purchases are stored in shared state before the routes fragment is
                            // attached.
                            appController.setRoutePurchases(routePurchases);
                            transaction.replace(R.id.frame,rutasFragment);
                            transaction.commit();
                            // Routes are shown as part of the map section, so the drawer highlight
                            // moves to the map entry.
                            appController.setDrawerItemId(R.id.nav_mapa);
                        }
                        else
                        {
                            Toast.makeText(context, context.getString(R.string.txt_no_seleccion), Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Log.e("HistComprasFragment", "onMapReady: sin explicacion" );
                        // Permission to access the location is missing.
                        ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                    }

                }
            });


            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        final int position, long id) {

                    // The dialog opens only for purchases without a seller rating comment, where
                    // both null and the literal text "null" count as unrated. For example, a
                    // comment of "Great" makes the tap do nothing.
                    if (appController.getPurchases().get(position).getSellerRatingComment()==null ||
                            appController.getPurchases().get(position).getSellerRatingComment().equals("null")) {


                        RatingDialog ratingDialog=RatingDialog.newInstance(context, appController.getPurchases().get(position).getOrderId());
                        // Shown through the fragment manager this fragment is attached to, with no
                        // tag.
                        ratingDialog.show(getFragmentManager(),null);
                    }


                }

            });
        }catch (Exception e){
            Log.e("HistComprasFragment","onCreateView: error "+e.getMessage());

        }




        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * The empty callbacks here are required by ResultCallback; this fragment reacts only to maps
     * results.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publication) {

    }

    @Override
    public void onMessageResult(boolean success, String error) {

    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> offers) {
        // A failed load leaves visibility unchanged. A successful one shows the container when at
        // least one map exists and hides it when the list is empty.
        if (success)
        {
            if (offers.size()>0)
            {
                rutasContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                rutasContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPublicationListResult(boolean success, boolean autobid, ArrayList<Publication> bids) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> ids, Object tag) {

    }

    @Override
    public void onDone(boolean success) {

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // Hides the soft keyboard for this fragment's view once the activity exists; any failure,
        // such as a missing view, is printed and ignored.
        try {
            super.onActivityCreated(savedInstanceState);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }catch(Exception e){e.printStackTrace();}


    }
}
