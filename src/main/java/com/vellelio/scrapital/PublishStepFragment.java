/*
 * Runs the second step of an advanced sale. It validates this step's fields together with fields
 * from the first step's view (session.getMainView()), copies them into
 * session.getAdvancedSaleDraft(), and then chains three steps through dismiss listeners: the
 * carrier dialog (shown only when enabled carriers exist), then the add-ons dialog, then
 * publicar(). publicar() checks the network and compares the credit balance with the add-on charge
 * before it starts PublicarAvanzadaTask. State passes between the fragment, its dialogs and the
 * other steps through the AppState singleton. That state includes the draft, the selected carrier
 * and add-on ids, the add-on cost, the credit balance, the free-trial flag, the loading flag and
 * the sale-step marker.
 */
package com.vellelio.scrapital;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.vellelio.scrapital.adapters.TransportistaAdapter;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.Carrier;
import com.vellelio.scrapital.model.Addon;
import com.vellelio.scrapital.servicios.LoadAddonsTask;
import com.vellelio.scrapital.servicios.PublicarAvanzadaTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.state.PayPalConfig;
import com.vellelio.scrapital.utilidades.NetworkUtils;
import com.paypal.android.sdk.payments.PayPalService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PublishStepFragment extends Fragment implements View.OnClickListener {

    /**
     * Singleton shared with the nested dialogs and the other sale steps; every value this fragment
     * reads or writes across steps goes through it.
     */
    AppState session;
    LinearLayout lyPublicar;
  
    Context context=null;
    private EditText tvInicio=null;
    private EditText tvFin=null;
    private String cat_nombre,subcat_nombre = null;
    /**
     * 120 is the charge applied when addons are cancelled, and the base charge in confirmAddons
     * when the free-trial flag is "false".
     */
    public int page3 =120;

    private EditText tvFechaIniFutEjer=null;
    /**
     * One calendar serves both future-exercise date pickers, so the second picker opens on
     * whatever date was last picked in the first.
     */
    private Calendar calendar =Calendar.getInstance();

    private CheckBox chkFinaliza=null;
    private LinearLayout lyPrecioVentaDirecta=null;

    private ImageView imgFecIniFutEjer=null;
    private ImageView imgFecFinFutEjer=null;
    private CheckBox chkFuturo =null;
    private LinearLayout lyPubFutura=null;
    private Spinner spMoneda=null;
    private Spinner spUnidad=null;
    /**
     * Spinner position plus one, kept as a string; position 0 gives "1".
     */
    private String idMoneda=null;
    private String idUnidad=null;

    /**
     * Filled only by parseUserCredits, so it stays 0 or holds a stale value until publicar() runs.
     */
    private int creditos;
    /**
     * Set on each date-field click and read by updateLabel to choose which field receives the
     * picked date.
     */
    private String tipoDateField=null;
    private DatabaseHelper catalog;


    private CreditsTask mCreditsTask = null;
    /**
     * Becomes true only when bindViews finds the first step's view; the publish click retries
     * binding while it is false.
     */
    private boolean viewsCreated;
    /**
     * Together with session.isLoading(), used by validaCampos to refuse a second publish while one
     * is in progress.
     */
    private PublicarAvanzadaTask publishTask =null;
    public PublishStepFragment() {
        AppState.getInstance();
        session = AppState.getInstance();
    }


    /**
     * Branches on finFecha: other fields store the pick in the shared calendar with no check,
     * while the publication end date is checked first and goes into myCalendarFin.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            if (!finFecha){
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
            else{
                // fin keeps the current time of day and changes only year, month and day, so it is
                // compared as a full moment with the current time.
                Calendar fin = Calendar.getInstance();
                Calendar hoy = Calendar.getInstance();
                fin.set(year,monthOfYear,dayOfMonth);

                // Adding one month uses Calendar's own rollover; a day that does not exist in the
                // next month is clamped to that month's last day.
                Calendar maximaFecha = Calendar.getInstance();

                maximaFecha.add(Calendar.MONTH, 1);

                // Accepted only when the pick is no later than one month from now and not earlier
                // than now. A pick two months ahead shows the maximum-length toast, and one in the
                // past shows the earlier-than-today toast.
                if (!fin.after(maximaFecha)){
                    if (!hoy.after(fin)){
                        myCalendarFin.set(Calendar.YEAR,year);
                        myCalendarFin.set(Calendar.MONTH,monthOfYear);
                        myCalendarFin.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                        fechaFinElegida = true;
                        updateLabel();
                    }else{
                        Toast.makeText(context,"fecha anterior al dia de hoy",Toast.LENGTH_LONG).show();

                    }
                }else{
                    Toast.makeText(context,"la fecha maxima de la publicacion son 30 dias",Toast.LENGTH_LONG).show();

                }
            }
        }
    };


    private EditText tvFechaFinFutEjer=null;

    private EditText tvFechaFin = null;

    private AutoCompleteTextView etUbicacion =null;
    private EditText etLoteCompleto = null;
    private CheckBox chkLoteCompleto = null;

    EditText etPrecio = null;

    EditText EtPrecioVentaDirecta=null;

    private EditText etOfertaInicial=null;
    EditText etPasoMin =null;
    private EditText etDetallesEmbalaje = null;


    /**
     * Starts at the moment the fragment is created; it seeds the end-date picker and the default
     * end date in validaCampos.
     */
    private Calendar myCalendarFin = Calendar.getInstance();
    // true while the date picker being shown is the one for the publication end date
    private boolean finFecha = false;
    // true once the user has picked a valid publication end date
    private boolean fechaFinElegida = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only views of this layout are bound here. Title, description, location, quantity and lot
        // views come from the first step in bindViews.
        View rootView = inflater.inflate(R.layout.fragment_paso_dos, container, false);
        context =getActivity();

        catalog = new DatabaseHelper(context);
        lyPrecioVentaDirecta=(LinearLayout)rootView.findViewById(R.id.lyPrecioVentaDirecta);
        lyPubFutura=(LinearLayout)rootView.findViewById(R.id.lyPubFutura);


        lyPublicar = (LinearLayout)rootView.findViewById(R.id.lyPublicar);
        lyPublicar.setOnClickListener(this);

        etPrecio =(EditText)rootView.findViewById(R.id.etPrecio);
        EtPrecioVentaDirecta=(EditText)rootView.findViewById(R.id.EtPrecioVentaDirecta);
        etDetallesEmbalaje=(EditText)rootView.findViewById(R.id.etDetallesEmbalaje);
        tvFechaIniFutEjer =(EditText)rootView.findViewById(R.id.tvFechaIniFutEjer);
        tvFechaFinFutEjer=(EditText)rootView.findViewById(R.id.tvFechaFinFutEjer);
        tvFechaFin=(EditText)rootView.findViewById(R.id.etFechaFin);
        imgFecIniFutEjer = (ImageView)rootView.findViewById(R.id.imgFecIniFutEjer);
        imgFecFinFutEjer = (ImageView)rootView.findViewById(R.id.imgFecFinFutEjer);
        tvFechaIniFutEjer.setOnClickListener(this);
        tvFechaFinFutEjer.setOnClickListener(this);
        tvFechaFin.setOnClickListener(this);

        etOfertaInicial=(EditText)rootView.findViewById(R.id.etOfertaInicial);
        etPasoMin =(EditText)rootView.findViewById(R.id.etPasoMin);
        spMoneda=(Spinner)rootView.findViewById(R.id.spMoneda);
        spUnidad=(Spinner)rootView.findViewById(R.id.spUnidad);

        chkFinaliza=(CheckBox)rootView.findViewById(R.id.chkFinaliza);
        chkFinaliza.setOnClickListener(this);
        chkFuturo=(CheckBox)rootView.findViewById(R.id.chkFuturo);
        chkFuturo.setOnClickListener(this);


        // The ids are stored on the draft as soon as a selection is made. Setting the adapter
        // normally triggers a first selection of position 0, so "1" becomes the default.
        spMoneda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                idMoneda =String.valueOf(i+1);
                session.getAdvancedSaleDraft().setIdMoneda(idMoneda);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spUnidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                idUnidad =String.valueOf(i+1);
                session.getAdvancedSaleDraft().setIdUnidad(idUnidad);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // These must run after spMoneda and spUnidad are bound and catalog is created, because
        // they read both.
        llenarMoneda();
        llenarUnidad();

        // Every new view starts with no carriers selected and with the loading flag off, which
        // also clears the already-published guard in validaCampos.
        session.setSelectedCarrierIds(new ArrayList<String>());
        session.setLoading(false);

        bindViews();


        return rootView;


    }


    EditText etTitulo=null;
    private EditText etDesc =null;

    private Spinner spCategoria =null;
    Spinner spSubCategoria =null;
    EditText etCantidadDisponible =null;

    /**
     * Looks up the first step's inputs in the view stored in the session. When either the draft or
     * that view is null, the fields stay null and viewsCreated stays false.
     */
    public void bindViews() {
        View view =null;
        if (session.getAdvancedSaleDraft()!=null){
            view = session.getMainView();
        }

        if (view !=null){
            etTitulo = (EditText) view.findViewById(R.id.etTitulo);
            etDesc = (EditText) view.findViewById(R.id.etDesc);
            spCategoria =(Spinner)view.findViewById(R.id.spCategoria);
            spSubCategoria =(Spinner)view.findViewById(R.id.spSubCategoria);

            etUbicacion =(AutoCompleteTextView)view.findViewById(R.id.etUbicacion);
            etCantidadDisponible =(EditText)view.findViewById(R.id.etCantidadDisponible);
            chkLoteCompleto =(CheckBox)view.findViewById(R.id.chkLoteCompleto);
            etLoteCompleto =(EditText)view.findViewById(R.id.etLoteCompleto);


            viewsCreated=true;
        }
    }

    /**
     * Formats the chosen date as two-digit year, month and day separated by slashes. Only the
     * publication end date is read from myCalendarFin; the other cases all read the shared
     * calendar.
     */
    private void updateLabel() {
        String myFormat = "yy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

        switch (tipoDateField){
            case "INICIO":
                tvInicio.setText(sdf.format(calendar.getTime()));
                break;
            case "FIN":
                tvFin.setText(sdf.format(calendar.getTime()));
                break;
            case "INICIOFUTEJER":
                tvFechaIniFutEjer.setText(sdf.format(calendar.getTime()));
                break;
            case "FINFUTEJER":
                tvFechaFinFutEjer.setText(sdf.format(calendar.getTime()));
                break;
            case "FINPUBLICACION":
                tvFechaFin.setText(sdf.format(myCalendarFin.getTime()));
                break;

                default:break;
        }
    }

    /**
     * Resets every error, checks each field in turn and records every failure. It then geocodes,
     * and only when nothing failed does it copy the form into the draft and open the carrier and
     * add-on dialogs.
     */
    private void validaCampos() {
        // A task has been created and the session still reports loading, so this toast replaces
        // any new attempt.
        if (publishTask!=null &&session.isLoading()){
            Toast.makeText(context,context.getResources().getString(R.string.ya_publicado),Toast.LENGTH_LONG).show();
        }else {
            boolean cancel = false;
            // Each failing check overwrites focusView, so the last failing field in check order
            // gets focus. With both title and price empty, focus goes to price.
            View focusView = null;

            // Reset errors.
            etTitulo.setError(null);
            etDesc.setError(null);
            etOfertaInicial.setError(null);
            EtPrecioVentaDirecta.setError(null);
            tvFechaIniFutEjer.setError(null);
            tvFechaFinFutEjer.setError(null);
            etUbicacion.setError(null);
            etLoteCompleto.setError(null);
            etPrecio.setError(null);
            etCantidadDisponible.setError(null);


            // titulo
            if (TextUtils.isEmpty(etTitulo.getText().toString())) {
                etTitulo.setError(getString(R.string.error_field_required));
                focusView = etTitulo;
                cancel = true;
            }

            //descripcion del equipo
            if (TextUtils.isEmpty(etDesc.getText().toString())) {
                etDesc.setError(getString(R.string.error_field_required));
                focusView = etDesc;
                cancel = true;
            }

            if (TextUtils.isEmpty(etUbicacion.getText().toString())) {
                etUbicacion.setError(getString(R.string.error_field_required));
                focusView = etUbicacion;
                cancel = true;
            }
            if(TextUtils.isEmpty(etCantidadDisponible.getText().toString())){
                etCantidadDisponible.setError(getString(R.string.error_field_required));
                focusView = etCantidadDisponible;
                cancel = true;
            }else if (!TextUtils.isDigitsOnly(etCantidadDisponible.getText()) || Integer.parseInt(etCantidadDisponible.getText().toString())<=0){
                etCantidadDisponible.setError(getString(R.string.error_field_required));
                focusView = etCantidadDisponible;
                cancel = true;
            }
            if(TextUtils.isEmpty(etPrecio.getText().toString())){
                etPrecio.setError(getString(R.string.error_field_required));
                focusView = etPrecio;
                cancel = true;
            }else if (!TextUtils.isDigitsOnly(etPrecio.getText()) || Integer.parseInt(etPrecio.getText().toString())<=0){
                etPrecio.setError(getString(R.string.error_field_required));
                focusView = etPrecio;
                cancel = true;
            }
            // The opening offer is only checked for presence; etPasoMin has no check and is copied
            // as typed.
            if (TextUtils.isEmpty(etOfertaInicial.getText().toString())) {
                etOfertaInicial.setError(getString(R.string.error_field_required));
                focusView = etOfertaInicial;
                cancel = true;
            }


            //cuando finaliza ventas directas
            if (chkFinaliza.isChecked()) {
                if (TextUtils.isEmpty(EtPrecioVentaDirecta.getText().toString())) {
                    EtPrecioVentaDirecta.setError(getString(R.string.error_field_required));
                    focusView = EtPrecioVentaDirecta;
                    cancel = true;
                }
            }
            // A lot quantity is required only when the whole-lot box is unchecked.
            if (!chkLoteCompleto.isChecked()){

                if (TextUtils.isEmpty(etLoteCompleto.getText().toString())) {
                    etLoteCompleto.setError(getString(R.string.error_field_required));
                    focusView = etLoteCompleto;
                    cancel = true;
                }
            }


            //fechas de la publicacion futura
            if (chkFuturo.isChecked()) {
                if (TextUtils.isEmpty(tvFechaIniFutEjer.getText().toString())) {
                    tvFechaIniFutEjer.setError(getString(R.string.error_field_required));
                    focusView = tvFechaIniFutEjer;
                    cancel = true;
                }
                if (TextUtils.isEmpty(tvFechaFinFutEjer.getText().toString())) {
                    tvFechaFinFutEjer.setError(getString(R.string.error_field_required));
                    focusView = tvFechaFinFutEjer;
                    cancel = true;
                }
            }

            //gps
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // GPS being off blocks publishing on its own, even if every field is valid; the user
            // must fix it and tap publish again.
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                showGpsDialog();
                cancel =true;
            }

            // Geocoding runs here on the calling thread. It is tried even when validation has
            // already failed, so a valid address can still fill latitude and longitude. It runs
            // again when the location text is no longer the place found last time.
            if (session.getAdvancedSaleDraft().getLatitud() == null || session.getAdvancedSaleDraft().getLongitud() == null
                    || !etUbicacion.getText().toString().equals(session.getAdvancedSaleDraft().getLocation())) {
                buscarDireccion();
            }
            // On failure nothing is stored on the draft except what buscarDireccion may have set.
            if (cancel) {
                if (focusView != null) {
                    focusView.requestFocus();
                }
                Toast.makeText(context, getResources().getString(R.string.proporciona_campos), Toast.LENGTH_SHORT).show();
            } else {
                session.getAdvancedSaleDraft().setTitulo(etTitulo.getText().toString());
                session.getAdvancedSaleDraft().setDescripcion(etDesc.getText().toString());
                session.getAdvancedSaleDraft().setPrecio(etPrecio.getText().toString());
                session.getAdvancedSaleDraft().setOfertaInicial(etOfertaInicial.getText().toString());
                session.getAdvancedSaleDraft().setFechaIniFutEjer(tvFechaIniFutEjer.getText().toString());
                session.getAdvancedSaleDraft().setFechaFinFutEjer(tvFechaFinFutEjer.getText().toString());
                session.getAdvancedSaleDraft().setPrecioVentaDirecta(EtPrecioVentaDirecta.getText().toString());
                session.getAdvancedSaleDraft().setPasoMin(etPasoMin.getText().toString());

                // Without a user-picked end date, the end date becomes one month after
                // myCalendarFin. That calendar was set to the current time when the fragment was
                // created; the month is added to a copy, so every attempt gives the same date.
                if (!fechaFinElegida) {
                    Calendar fin = (Calendar) myCalendarFin.clone();
                    fin.add(Calendar.MONTH, 1);
                    Log.e("pasoDosFragment", "validaCampos: se le suma un mes por que no se selecciono fecha fin");
                    // Calendar months are zero-based, hence the +1. Parts are not zero-padded, so
                    // the fifth day of March of year Y gives "Y/3/5".
                    String fecha = fin.get(Calendar.YEAR) + "/" + (fin.get(Calendar.MONTH) + 1) + "/" +
                            fin.get(Calendar.DAY_OF_MONTH);
                    Log.e("pasoDosFragment", "myCalendarFin: fechafin " + fin.toString());
                    Log.e("pasoDosFragment", "publicaaa: fechafin " + fecha);
                    session.getAdvancedSaleDraft().setFechaFin(fecha);
                } else {
                    String fecha = myCalendarFin.get(Calendar.YEAR) + "/" + (myCalendarFin.get(Calendar.MONTH) + 1) + "/" +
                            myCalendarFin.get(Calendar.DAY_OF_MONTH);
                    session.getAdvancedSaleDraft().setFechaFin(fecha);
                }
                // These flags follow the boxes on every attempt, so a box unchecked after a
                // failed attempt is sent unchecked.
                session.getAdvancedSaleDraft().setFinaliza(chkFinaliza.isChecked());
                session.getAdvancedSaleDraft().setFuturo(chkFuturo.isChecked());
                session.getAdvancedSaleDraft().setLoteCompleto(chkLoteCompleto.isChecked());
                session.getAdvancedSaleDraft().setCantidadLote(etLoteCompleto.getText().toString());
                session.getAdvancedSaleDraft().setDetallesEmbalaje(etDetallesEmbalaje.getText().toString());
                session.getAdvancedSaleDraft().setCantidadDisponible(etCantidadDisponible.getText().toString());

                // A fresh helper is opened on every successful attempt, replacing the one created
                // in onCreateView.
                catalog = new DatabaseHelper(context);

                ArrayList<Carrier> transportistaList = new ArrayList<>();

                ArrayList<Carrier> allCarriers = catalog.getCarriers();
                int indice = 0;

                // indice always equals the list size, so each add appends and keeps the catalog's
                // order among enabled carriers.
                for (int i=0; i<allCarriers.size();i++){
                    if (allCarriers.get(i).isEnabled()){
                        transportistaList.add(indice,allCarriers.get(i));
                        indice ++;
                    }
                }

                // With no enabled carriers the carrier step is skipped and the flow goes straight
                // to the add-ons dialog.
                if (transportistaList.size()>0){
                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showAddonsDialog();
                        }
                    };
                    // The dialog reaches showAddonsDialog on any dismissal, whether by confirm,
                    // cancel or a tap on its root view.
                    TransportistasDialog transportistas = TransportistasDialog.newInstance(context,listener);

                    transportistas.show(getFragmentManager(),"dialogotransportistas");

                }else {
                    showAddonsDialog();
                }

            }

        }
    }

    /**
     * Looks up up to five matches for the typed location and uses only the first. It rewrites the
     * text field with a composed address and stores latitude, longitude and that address on the
     * draft.
     */
    private void buscarDireccion() {
        try{
            List<Address> direccion = null;
            try{
                Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
                direccion =  geoCoder.getFromLocationName(etUbicacion.getText().toString(), 5);

                // No match leaves the previous coordinates on the draft and only shows a toast.
                if (direccion.size() > 0){
                    String direccionTexto;
                    direccionTexto = "";

                    // The parts are joined in a fixed order. The feature name is skipped when it
                    // equals the thoroughfare, so thoroughfare T, feature F and locality L give "T
                    // F L, " followed by the admin area, a comma and the country.
                    direccionTexto += (direccion.get(0).getThoroughfare()!=null
                            ? direccion.get(0).getThoroughfare() + " ":"");
                    direccionTexto += (direccion.get(0).getFeatureName()!=null
                            ? (direccion.get(0).getFeatureName().equals(direccion.get(0).getThoroughfare()) ? "" : direccion.get(0).getFeatureName()) + " ":"");
                    direccionTexto += (direccion.get(0).getLocality()!=null ? direccion.get(0).getLocality() + ", ": "");
                    direccionTexto += (direccion.get(0).getAdminArea()) + ", ";
                    direccionTexto += (direccion.get(0).getCountryName());

                    etUbicacion.setText(direccionTexto);
                    session.getAdvancedSaleDraft().setLatitud(String.valueOf(direccion.get(0).getLatitude()));
                    session.getAdvancedSaleDraft().setLongitud(String.valueOf(direccion.get(0).getLongitude()));
                    session.getAdvancedSaleDraft().setDireccion(direccionTexto);

                }else{
                    Toast.makeText(context, context.getResources().getText(R.string.no_sugerencias), Toast.LENGTH_SHORT).show();
                }

            }catch (IOException e){
                // An IOException, raised by Geocoder when the lookup cannot be done, is only
                // printed; the draft is left as it was.
                e.printStackTrace();
            }



        }catch (Exception e){
            // Any other exception, such as a null result list, is logged here, and validation goes
            // on.
            Log.e("pasoDosFragment", "buscarDireccion: "+e.getMessage() );
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; the user must choose settings or
     * cancel.
     */
    private void showGpsDialog(){
        android.support.v7.app.AlertDialog.Builder dialogo = new android.support.v7.app.AlertDialog.Builder(context);
        dialogo.setMessage(context.getString(R.string.habilita_gps))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.configuracion), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opening settings does not re-run validation; publish must be tapped
                        // again afterwards.
                        startActivity(callGPSSettingIntent);
                    }
                });
        dialogo.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog alert = dialogo.create();
        alert.show();
    }





    /**
     * Credits are read from session.getCreditBalance(), which CreditsTask fills with the server response
     * stripped of quotes. This returns false when the value is null or not an integer. In that
     * case publicar() does nothing and shows nothing.
     */
    private boolean parseUserCredits(){
        boolean isValid=false;
        if(session.getCreditBalance() !=null){
            try{
                creditos = Integer.valueOf(session.getCreditBalance());
                isValid =true;
            }catch (Exception e){
                creditos =0;
            }
        }

        return isValid;
    }

    /**
     * Starts the PayPal SDK service with the app's configuration, so the credits screen can take
     * payments.
     */
    private void startPayPalService() {
        Intent payPalService;
        payPalService = new Intent(context, PayPalService.class);
        // This extra key is where the PayPal SDK reads its configuration.
        payPalService.putExtra("com.paypal.android.sdk.paypalConfiguration", PayPalConfig.getConfig());
        context.startService(payPalService);
    }

    /**
     * Walks the running services reported by ActivityManager and matches on the fully qualified
     * class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String className = serviceClass.getName();
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spinner entries follow the catalog's list order, which the position-plus-one ids in
     * onCreateView rely on.
     */
    private void llenarMoneda(){
        ArrayList<String>listMoneda = catalog.getCurrencyNames();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listMoneda);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMoneda.setAdapter(adapter);
    }

    private void llenarUnidad(){
        ArrayList<String>listUnidad = catalog.getUnitNames();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listUnidad);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUnidad.setAdapter(adapter);
    }

    /**
     * Marks the sale step and opens the add-ons dialog. The credit count passed is the creditos
     * field as it stands, since it is refreshed only later, in publicar.
     */
    public void showAddonsDialog() {
        session.setSaleStep("AVANZADASELECCIONADDONS");
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                publicar();
            }
        };
        // Dismissal calls publicar(), so confirming, cancelling or tapping the root view all lead
        // to a publish attempt.
        AddonsDialog.newInstance(context, creditos, listener).show(getFragmentManager(), "sometag");
    }

    /**
     * Reached from the add-ons dialog's dismissal. Publishing happens only when the device is
     * online, the stored balance parses and the balance covers the add-on cost.
     */
    public void publicar() {
        if (NetworkUtils.isOnline(context)) {
            if (parseUserCredits()) {
                // The comparison is against the addon charge stored by AddonsDialog through
                // setAddonsCost().
                if (creditos < session.getAddonsCost()) {
                    showCreditosInsuficientesDialog();
                    session.setSaleStep("AVANZADASINCREDITOS");
                } else {
                    // A new task replaces the previous reference each time, and the validaCampos
                    // guard checks this reference.
                    publishTask = new PublicarAvanzadaTask(context);
                    publishTask.execute((Void) null);
                }
            }
        } else {
            NetworkUtils.showNoConnection(context);
        }
    }

    /**
     * Offers to open the credits screen in place of the current content; cancelling only closes
     * the dialog and leaves the step marker as set by publicar.
     */
    public void showCreditosInsuficientesDialog() {
        new AlertDialog.Builder(context).setTitle("Scrapital")
                .setMessage(getString(R.string.txt_creditos_insuficientes))
                .setPositiveButton(getString(R.string.txt_obtener_creditos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            CreditosFragment creditosFragment = CreditosFragment.newInstance();
                            // Adding to the back stack lets the user return to this step after
                            // buying credits.
                            android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, creditosFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            // The PayPal service is started only when it is not already running,
                            // which avoids a second start with the same configuration.
                            if (!isServiceRunning(PayPalService.class)) {
                                startPayPalService();
                            }
                        } catch (Exception e) {
                            // A failure here, for example when the fragment is no longer attached
                            // and getActivity() returns null, is only printed.
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides the soft keyboard when the fragment attaches. Any failure, such as a missing view
        // or window token, is ignored.
        try{
            super.onActivityCreated(savedInstanceState);
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }catch (Exception ignored){

        }




    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every visibility change once the fragment is added, including when it is hidden,
        // and marks this step as the current sale step.
        if (isAdded()) {
            session.setSaleStep("AVANZADAPASO2");
        }
    }

    @Override
    public void onClick(View v) {
        // Cleared on every click, so only the end-date field sets it again; a picker opened from
        // another field therefore takes the unchecked branch.
        finFecha=false;
        try{
            switch (v.getId()){
                case R.id.chkFinaliza:
                    try{

                        // Shows the direct-sale price row only while the box is checked;
                        // validaCampos requires that price under the same condition.
                        if (chkFinaliza.isChecked()){
                            lyPrecioVentaDirecta.setVisibility(View.VISIBLE);

                        }else{
                            lyPrecioVentaDirecta.setVisibility(View.GONE);

                        }
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick: chkFinaliza "+e.getMessage() );
                    }

                    break;

                case R.id.chkFuturo:
                    try{
                        if(chkFuturo.isChecked()){
                            lyPubFutura.setVisibility(View.VISIBLE);
                        }else {
                            lyPubFutura.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick:chkFuturo "+e.getMessage() );

                    }

                    break;
                case R.id.tvFechaIniFutEjer:
                    try{
                        new DatePickerDialog(context, dateSetListener, calendar
                                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show();

                        // The field type is assigned after show() returns, but the date callback
                        // comes only when the user confirms, so updateLabel sees the right value.
                        tipoDateField ="INICIOFUTEJER";
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick: imgFecIniFutEjer"+e.getMessage() );
                    }

                    break;
                case R.id.tvFechaFinFutEjer:
                    try{
                        new DatePickerDialog(context, dateSetListener, calendar
                                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show();
                        tipoDateField ="FINFUTEJER";
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick: imgFecFinFutEjer"+e.getMessage() );
                    }
                    break;



                case R.id.etFechaFin:
                    try{
                        // Must be set before the picker returns, so onDateSet applies the end-date
                        // limits and writes to myCalendarFin.
                        finFecha =true;
                        new DatePickerDialog(context, dateSetListener, myCalendarFin
                                .get(Calendar.YEAR), myCalendarFin.get(Calendar.MONTH),
                                myCalendarFin.get(Calendar.DAY_OF_MONTH)).show();
                        tipoDateField ="FINPUBLICACION";
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick: imgFecFin"+e.getMessage() );

                    }
                    break;
                case R.id.lyPublicar:
                    try {

                        // The first step's views may not exist when onCreateView runs, so binding
                        // is retried here before every validation.
                        if (!viewsCreated){
                            bindViews();
                        }


                        validaCampos();
                    }catch (Exception e){
                        Log.e("pasoDosFragment", "onClick: lyPublicar "+e.getMessage() );
                    }

                    break;
                case R.id.chkLoteCompleto:
                    if (!viewsCreated){

                        if (chkLoteCompleto.isChecked()){
                            etLoteCompleto.setVisibility(View.GONE);
                        }else{

                            etLoteCompleto.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

        }catch (Exception e){
            Log.e("pasoDosFragment", "onClick: general "+e.getMessage() );
        }
    }

    /**
     * Posts the user id to the credits web service on a background thread and stores the quoted
     * response, with the quotes removed, as the session credit balance that parseUserCredits
     * reads.
     */
    class CreditsTask extends AsyncTask<Void, Void, Boolean> {

        private String userId;
        PublishStepFragment host;

        CreditsTask selfTask;
        Context context;

        /**
         * fetchCredits catches its own exceptions, so this returns false only for an exception
         * thrown outside that method's try.
         */
        protected Boolean runInBackground(Void... params) {
            try {
                fetchCredits();
            } catch (Exception e) {

                return false;
            }
            return true;
        }

        /**
         * Llama al servicio web para obtener los creditos de un usuario
         */
        public void fetchCredits() {
            // userId, context and host must be assigned before execute. A null context or host
            // throws inside the try and is only logged, leaving the balance unchanged.
            Boolean result = false;
            HttpURLConnection conn = null;
            OutputStream os = null;
            BufferedReader reader = null;
            URL url;
            try {
                // The endpoint comes from a string resource, so it can change without a code
                // change.
                url = new URL(context.getString(R.string.URL_OBTENER_CREDITOS_USUARIO));

                conn = (HttpURLConnection) url.openConnection();
                // Times out after 15 seconds while connecting and after 10 seconds while waiting
                // for data; either failure is logged by the catch below.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is form-encoded as id_user=<userId>, with the value escaped by
                // Uri.Builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_user", userId);

                String parametros = builder.build().getEncodedQuery();

                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(parametros);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Only HTTP 200 updates the balance; any other status leaves the previous session
                // value.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";

                    // Lines are joined with no separators, so a multi-line body is read as one
                    // string.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }


                    reader.close();
                    if (buffer != null){
                        String respuesta = buffer.toString();
                        // Every double quote is removed. A body of "25" in quotes becomes 25,
                        // which parseUserCredits then parses to 25.
                        respuesta = respuesta.replace("\"","");
                        host.session.setCreditBalance(respuesta);
                        result = true;
                    }
                } else {
                    System.out.println("POST request not worked");
                }
            } catch (Exception e) {
                Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: error "+e.getMessage() );
            }finally {
                // Closes the reader again when an exception skipped the close above; a second
                // close of the reader is harmless.
                if (reader != null){
                    try{
                        reader.close();
                    }catch (Exception closeE){
                        Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: "+closeE.getMessage() );
                    }
                }
            }

        }

        /**
         * Drops the task's self-reference when it completes; onCancelled does the same when it is
         * cancelled.
         */
        protected void finish(Boolean result) {

            selfTask = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            selfTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Lists the enabled carriers for selection and passes control on through the static dismiss
     * listener when it closes.
     */
    public static class TransportistasDialog extends DialogFragment implements DialogInterface.OnDismissListener{

        /**
         * Static, so every instance shares the listener and context from the most recent
         * newInstance call, including an instance the system recreates through the default
         * constructor.
         */
        static private DialogInterface.OnDismissListener dismissListener;
        private static Context appContext;
        private AppState session;
        private DatabaseHelper catalog;
        private ListView transportistasList =null;
        private int selectedCount =0;

        public TransportistasDialog() {
            AppState.getInstance();
            session = AppState.getInstance();
        }


        /**
         * Stores the context and listener in the static fields and sets a frameless dialog style;
         * it must be used to create the dialog so those fields are filled.
         */
        public static TransportistasDialog newInstance(Context context,DialogInterface.OnDismissListener evento) {
            appContext =context;
            TransportistasDialog dialogo = new TransportistasDialog();
            dismissListener =evento;
            dialogo.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return dialogo;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A transparent window lets the layout's own root view act as the backdrop, and a tap
            // on that view dismisses the dialog.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View v = inflater.inflate(R.layout.popup_layout_transportistas, container, false);

            try{
                v.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                transportistasList = (ListView)v.findViewById(R.id.lvTransportistas);


                // Builds the same enabled-carrier list, in catalog order, that validaCampos
                // checked before showing this dialog.
                catalog = new DatabaseHelper(appContext);

                ArrayList<Carrier> transportistaList = new ArrayList<>();

                ArrayList<Carrier> allCarriers = catalog.getCarriers();
                int indice = 0;

                for (int i=0; i<allCarriers.size();i++){
                    if (allCarriers.get(i).isEnabled()){
                        transportistaList.add(indice,allCarriers.get(i));
                        indice ++;
                    }
                }

                TransportistaAdapter adapter = new TransportistaAdapter(appContext,transportistaList);
                transportistasList.setAdapter(adapter);

                Button btnConfirmar = (Button)v.findViewById(R.id.btnConfirmar);
                // Confirm keeps whatever carrier selection is stored in the session and only
                // closes the dialog.
                btnConfirmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                Button btnCancelar = (Button)v.findViewById(R.id.btnCancelar);
                btnCancelar.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Cancel replaces the session's selected carriers with an empty list
                        // before closing, so no carriers are sent.
                        session.setSelectedCarrierIds(new ArrayList<String>());
                        dismiss();
                    }
                });





            }catch (Exception e){
                Log.e("DialogoPaqueteria", "onCreateView: "+e.getMessage() );
            }




            return v;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Forwarding the dismissal continues the publish flow into the add-ons dialog.
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }


    }

    /**
     * Lets the user pick add-ons from a list that LoadAddonsTask loads, works out their credit
     * charge and stores it in the session before passing control on through the static dismiss
     * listener.
     */
    public static class AddonsDialog extends DialogFragment implements DialogInterface.OnDismissListener{

        private AppState session;
        static private DialogInterface.OnDismissListener dismissListener;
        /**
         * Static like the context and listener, so the value from the latest newInstance call
         * applies to every instance.
         */
        private static int credits=0;
        private LoadAddonsTask loadAddonsTask =null;
        private ListView addonsList =null;
        /**
         * This class's own 120 base charge; confirmAddons and cancelAddons use it rather than the
         * outer fragment's field.
         */
        private int page3 =120;
        private static Context appContext;
        PublicarAvanzadaTask publishTask =null;

        public AddonsDialog() {
            AppState.getInstance();
            session = AppState.getInstance();
        }


        /**
         * Stores the context, credit count and listener statically and returns a frameless dialog;
         * call it before showing the dialog.
         */
        public static AddonsDialog newInstance(Context context,int credits,DialogInterface.OnDismissListener event) {
            AddonsDialog.appContext =context;
            AddonsDialog.credits=credits;
            AddonsDialog dialogo = new AddonsDialog();
            dismissListener =event;
            dialogo.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return dialogo;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View v = inflater.inflate(R.layout.popup_layout_addons, container, false);
            try{
            v.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

                addonsList = (ListView)v.findViewById(R.id.lvAddons);
                // The task gets the list view to fill; loading starts each time the dialog's view
                // is created.
                loadAddonsTask = new LoadAddonsTask(appContext,addonsList);
                loadAddonsTask.execute((Void) null);




                Button btnConfirmar = (Button)v.findViewById(R.id.btnConfirmar);
                btnConfirmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm stores the computed charge; cancel stores the base charge
                        // instead. Both then dismiss, which triggers publicar().
                        confirmAddons();
                    }
                });

                Button btnCancelar = (Button)v.findViewById(R.id.btnCancelar);
                btnCancelar.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        cancelAddons();
                    }
                });





            }catch (Exception e){
                Log.e("dialogoAddons", "onCreateView: "+e.getMessage() );
            }




            return v;
        }



        /**
         * Called for every dismissal, including a tap on the root view, which leaves the add-on
         * cost unchanged.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }

        private void confirmAddons(){
            int addonsSum;

            // The base charge is page3 (120) only when the free-trial flag is exactly "false", and
            // 0 otherwise. A null flag throws here, before any sum is stored.
            if (session.getFreeTrial().equals("false")){
                addonsSum =page3;
            }else{
                addonsSum =0;
            }

            // The selected add-on ids are read from the shared session.
            List<String> addons = session.getSelectedAddonIds();

            // Each selected entry adds the cost of the add-on with its id. During the
            // free trial an entry equal to "2" adds nothing. Example without the trial, entries
            // "1" and "3" and add-ons "10" and "15": 120 + 10 + 15 = 145. A cost that is
            // not an integer throws NumberFormatException.
            for (int i =0;i<addons.size();i++){
                for (Addon image : session.getAddons() ) {
                    if (!image.getId().equals(addons.get(i))){
                        continue;
                    }
                    // With the flag anything other than "true", the full cost is added and the
                    // inner loop stops at the first matching id.
                    if (!session.getFreeTrial().equals("true")){
                        addonsSum+=Integer.parseInt(image.getCost());
                        break;
                    }
                    // During the trial the inner loop does not break, so every add-on with a
                    // matching id counts. With entries "2" and "3" costing 10 and 15, the sum is 0
                    // + 15 = 15.
                    if (!addons.get(i).equals("2")){
                        addonsSum+=Integer.parseInt(image.getCost());
                    }
                }
            }

            // The sum becomes session.getAddonsCost(), which publicar() compares against the user's
            // credits.
            session.setAddonsCost(addonsSum);
            // Dismissing sends control on to publicar(), which reads the stored cost.
            dismiss();
        }


        /**
         * Removes every selected add-on and charges only the base amount, whatever the free-trial
         * flag says.
         */
        private void cancelAddons(){
            // Clears the session's own list in place, so every holder of that list sees it empty.
            session.getSelectedAddonIds().clear();


            // Always 120 here, even during the free trial, when confirming with nothing selected
            // would give 0.
            session.setAddonsCost(page3);
            dismiss();

        }
    }
}
