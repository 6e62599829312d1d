/*
 * Shows sales history entries kept in AppState in a grid and lets the user rate the buyer of a
 * sale. onCreateView inflates the layout and starts a ComprasVentasTask with the grid and the
 * empty-state view. It then reads data.getSales() straight away to choose which of the two views
 * is visible and to attach the adapter. Tapping an entry with no buyer comment opens the nested
 * rating dialog for that sale id. The dialog turns two star ratings into whole-number strings and
 * sends them, with a comment, through RateTask when the network is available.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.adapters.SalesHistoryAdapter;
import com.vellelio.scrapital.model.SaleHistoryEntry;
import com.vellelio.scrapital.servicios.ComprasVentasTask;
import com.vellelio.scrapital.servicios.RateTask;
import com.vellelio.scrapital.servicios.SendQuestionTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows sales history in a grid, with rlVacio as the empty-state view. Tapping an entry that
 * has no comment yet opens the rating dialog.
 */
public class HistorialVentasFragment extends Fragment {

    /**
     * Set from getActivity() in onCreateView and handed to the task, the adapter and the rating
     * dialog, so it stays null until the view is created.
     */
    Context context = null;
    AppState data = AppState.getInstance();

    private ComprasVentasTask historyTask = null;
    /**
     * Starts as an empty list and is then replaced by the list returned from data.getSales().
     */
    private List<SaleHistoryEntry> sales = new ArrayList<>();

    public HistorialVentasFragment() {
        AppState.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootview = null;
        try {
            context = this.getActivity();
            getArguments();
            // A null parent is passed, so layout params declared on the layout's root element are
            // not applied.
            rootview = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_historial_compras, null);


            GridView gridSales = (GridView) rootview.findViewById(R.id.gridComprasVentas);
            RelativeLayout rlVacio = (RelativeLayout) rootview.findViewById(R.id.rlVacio);

            // The task gets the same grid and empty view that the code below sets up, so both
            // places may change their visibility and contents.
            historyTask = new ComprasVentasTask(context, gridSales, rlVacio);
            historyTask.execute((Void) null);

            // This read happens right after the task is started, so the grid reflects whatever
            // AppState holds at that moment.
            sales = data.getSales();

            // With no sales, the grid is hidden and no adapter is attached.
            if (sales.size() == 0) {
                gridSales.setVisibility(View.INVISIBLE);
                rlVacio.setVisibility(View.VISIBLE);
            } else {
                gridSales.setVisibility(View.VISIBLE);
                rlVacio.setVisibility(View.INVISIBLE);

                SalesHistoryAdapter salesAdapter = new SalesHistoryAdapter(context, sales);
                gridSales.setAdapter(salesAdapter);
            }

            gridSales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes data.getSales() as it is at tap time, not the local sales
                    // field. A comment that is null or the literal text "null" counts as not yet
                    // rated; entries that already have a comment ignore taps.
                    if (data.getSales().get(position).getBuyerRatingComment() == null || data.getSales().get(position).getBuyerRatingComment().equals("null")) {
                        CalificaCompradorDialog ratingdialog = CalificaCompradorDialog.newInstance(context, data.getSales().get(position).getSaleId());
                        ratingdialog.show(getFragmentManager(), null);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure during setup is only logged, and the method may then return a null or
            // partly wired view.
            Log.e("HistVentasFragment", "onCreateView: error " + e.getMessage());
        }
        return rootview;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        try {

            super.onActivityCreated(savedInstanceState);
            // getView() is the root returned by onCreateView. If that root is null, the call
            // throws and the exception is caught below.
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The context and saleId are static, so every instance uses the values from the latest
     * newInstance call.
     */
    public static class CalificaCompradorDialog extends DialogFragment {

        private static Context context;
        private static String saleId = null;
        /**
         * Both stay null until the user moves the matching bar. After that they hold the rating
         * with its fractional part cut off.
         */
        String communicationScore = null, paymentScore = null;

        AppState data = AppState.getInstance();

        private RatingBar ratingCommunication;
        private RatingBar ratingPayment;

        private RateTask submitTask = null;
        private SendQuestionTask loaderTask = null;

        private EditText comment = null;

        public CalificaCompradorDialog() {
            AppState.getInstance();
        }

        /**
         * Reads the comment text first, then sends only when both scores are set and the network
         * is available. Otherwise it shows either the no-network message or a toast asking for a
         * rating.
         */
        private void submitRating() {

            String commentString = comment.getText().toString();

            if (communicationScore != null && paymentScore != null) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    //                       aquí va el taskCalificacion, se ejecuta el task
                    submitTask = new RateTask(context, saleId, false, null, null,null, communicationScore, paymentScore, commentString);
                    submitTask.execute((Void) null);
                } else {
                    NetworkUtils.showNoNetworkMessage(context);
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.txt_error_asigna_calificacion),Toast.LENGTH_LONG).show();
            }
        }

        public static CalificaCompradorDialog newInstance(Context context, String saleId) {

            CalificaCompradorDialog f = new CalificaCompradorDialog();
            CalificaCompradorDialog.context = context;
            CalificaCompradorDialog.saleId = saleId;

            // STYLE_NO_FRAME drops the dialog's own frame, leaving the inflated layout as the
            // visible content.
            f.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            View popup;

            // The background is fully transparent, so only the inflated layout's own background
            // shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            popup = inflater.inflate(R.layout.popup_layout_califica_comprador, container, false);

            // A tap on the root runs dismiss(), the same call made after submitting.
            popup.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ratingCommunication = (RatingBar) popup.findViewById(R.id.RbComunicacion);
            ratingPayment = (RatingBar) popup.findViewById(R.id.RbPago);

            try {
                final Drawable comunicacion = ratingCommunication.getProgressDrawable();
                final Drawable pago = ratingPayment.getProgressDrawable();
                // Both bars get the same star colour. If tinting fails, the error is logged and
                // the bars keep their default drawable.
                DrawableCompat.setTint(comunicacion, context.getResources().getColor(R.color.estrella));
                DrawableCompat.setTint(pago, context.getResources().getColor(R.color.estrella));

            } catch (Exception e) {
                Log.e("HistVentasFragment", "onCreate: " + e.getMessage());
            }


            ratingCommunication.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // rating + "" gives the float's text form, and the substring keeps everything
                    // before the dot. For example, 3.5f becomes "3.5" and then "3", and 4.0f
                    // becomes "4.0" and then "4", so half stars are truncated.
                    communicationScore = rating + "";
                    communicationScore = communicationScore.substring(0, communicationScore.indexOf("."));
                }
            });

            ratingPayment.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Same truncation as the communication score. For example, 2.5f is stored as
                    // "2".
                    paymentScore = rating + "";
                    paymentScore = paymentScore.substring(0, paymentScore.indexOf("."));
                }
            });

            // Looked up after the listeners are attached; submitRating depends on this field being
            // set before the button can be pressed.
            comment = (EditText) popup.findViewById(R.id.etComentario);

            Button enviarRespuesta = (Button) popup.findViewById(R.id.btnCalificar);

            enviarRespuesta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() runs once both scores are set, whether or not the rating was
                    // sent; a missing score keeps the dialog open.
                    submitRating();
                    if (communicationScore != null && paymentScore != null) {
                        dismiss();
                    }
                }
            });

            return popup;
        }
    }
}
