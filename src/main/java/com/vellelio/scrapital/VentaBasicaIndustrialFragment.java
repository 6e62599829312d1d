/*
 * Builds and submits a listing from a single form. onCreateView binds the widgets, fills the
 * spinners from the local DatabaseHelper catalog, restores any draft held in the AppState
 * singleton and starts a background credit lookup. Tapping publish runs validateAndPublish, which
 * checks the fields and GPS and geocodes the typed place into the draft. It then chains dialogs
 * through their dismiss listeners: the carrier picker (only when enabled carriers exist), the
 * add-on picker, and finally checkCreditsAndProceed, which starts PublishTask when the balance
 * covers the add-on cost. The session singleton is the shared state: it holds the draft, the
 * chosen carrier and add-on ids, the add-on cost, the credit balance and the sale step flags.
 */
package com.vellelio.scrapital;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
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
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.paypal.android.sdk.payments.PayPalService;
import com.vellelio.scrapital.adapters.TransportistaAdapter;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.Carrier;
import com.vellelio.scrapital.model.Addon;
import com.vellelio.scrapital.model.IndustrialSaleDraft;
import com.vellelio.scrapital.servicios.LoadAddonsTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.state.PayPalConfig;
import com.vellelio.scrapital.utilidades.BitmapScaler;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form for a basic industrial listing. It validates the input, lets the user pick carriers and
 * add-ons, checks credits, uploads up to four images and posts the listing. The draft lives in the
 * session's IndustrialSaleDraft.
 */
public class VentaBasicaIndustrialFragment extends  android.support.v4.app.Fragment implements  View.OnClickListener {
    /**
     * Underline bars beneath the basic and advanced tabs. Choosing the advanced tab swaps their
     * colours, and the delayed runnable in onClick restores both before the fragment is replaced.
     */
    private LinearLayout advancedLine = null ,basicLine = null;
    private TextView basicTab = null ,advancedTab = null, imagePathText = null;
    /**
     * Form inputs read by validateAndPublish and copied into the draft by saveScreenData. dateEdit
     * only displays the end date: clicking it opens the date picker, and updateDateDisplay writes
     * its text.
     */
    private EditText titleEdit = null, descriptionEdit = null, priceEdit = null, quantityEdit = null, fullLotEdit = null, packagingDetailsEdit = null, dateEdit = null;
    private AutoCompleteTextView locationEdit = null;
    private Spinner currencySpinner = null;
    private Spinner unitSpinner = null;
    private Spinner categorySpinner = null, subCategorySpinner = null, quantitySpinner = null;
    private CheckBox fullLotCheckBox = null;
    LinearLayout packagingLayout = null;
    /**
     * End date of the listing. Only its year, month and day are used: onDateSet changes those
     * three fields and publishRequest formats them as date_end. onCreateView replaces this
     * instance with one set one month ahead.
     */
    private Calendar dateCalendar = Calendar.getInstance();
    /**
     * Accepts a picked date only when it lies between now and one month ahead. Either rejection
     * shows a toast and leaves dateCalendar and the field as they were.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar chosen = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            chosen.set(year, monthOfYear, dayOfMonth);

            // Only the date fields of chosen are set, so both checks compare against the current time
            // of day. The upper bound is one calendar month, not a fixed 30 days. For example,
            // from 31 January the last allowed day is the end of February.
            Calendar latest = Calendar.getInstance();
            latest.add(Calendar.MONTH, 1);
            if (chosen.after(latest)) {
                Toast.makeText(context, "la fecha maxima de la publicacion son 30 dias", Toast.LENGTH_LONG).show();
                return;
            }
            if (now.after(chosen)) {
                Toast.makeText(context, "fecha anterior al dia de hoy", Toast.LENGTH_LONG).show();
            }
            else {
                // Only the date fields change, so dateCalendar keeps the time of day it was
                // created with. Nothing downstream reads that time.
                dateCalendar.set(Calendar.YEAR, year);
                dateCalendar.set(Calendar.MONTH, monthOfYear);
                dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateDisplay();
            }
        }
    };
    /**
     * Whole-number credit balance, set only by leeCreditos from the session string.
     * showAddonsDialog passes the current value to the add-ons dialog, and that value is 0 until
     * checkCreditsAndProceed has parsed the balance at least once.
     */
    private  int credits = 0;
    /**
     * Local catalog used to fill the spinners and resolve subcategory ids. validateAndPublish
     * replaces it with a new instance before reading carriers.
     */
    private DatabaseHelper catalog = null; //Interface para acceder a la base de datos
    /**
     * Catalog ids of the current selections, kept as strings because the draft and the request
     * body use strings. They stay null until the matching spinner reports a selection, and
     * saveScreenData copies them into the draft as they are.
     */
    private String categoryId = null, subCategoryId = null, quantityId = null, currencyId = null, unitId = null;
    /**
     * Set just before a publish starts and left set after success, so validateAndPublish turns
     * away a second tap with the already-published toast. A failed or cancelled publish sets it
     * back to null to allow a retry.
     */
    PublishTask publishTask = null;
    private SaleCallback callback;
    /**
     * Credit lookup started once per onCreateView. Its only output is the session's credit balance
     * string.
     */
    private obtenerCreditosTask creditsTask = null;
    Context context = null;
    /**
     * Process-wide session singleton, also used by both dialog classes. The values this screen
     * hands from one step to the next go through it rather than through arguments or return
     * values.
     */
    AppState appSession = AppState.getInstance();

    /**
     * Geocoder suggestions for the location field. The same list object is handed to each
     * LocationSuggestionAdapter, so buscarDireccion refills it in place. Both sides lock on it
     * while reading or changing it.
     */
    ArrayList<String> suggestions= new ArrayList<>();
    /**
     * Recreated each time the location text passes three characters, always wrapping the same
     * suggestions list.
     */
    VentaBasicaIndustrialFragment.LocationSuggestionAdapter adapter;

    public int counter = 0;

    /**
     * Shows dateCalendar as a two-digit year, a month and a day separated by slashes, formatted
     * with the device locale.
     */
    private void updateDateDisplay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
        dateEdit.setText(sdf.format(dateCalendar.getTime()));
    }

    /**
     * Row order matters: the selection listener turns a position into an id as position plus one,
     * so the names must come back in id order.
     */
    private void loadCurrencies() {
        ArrayList<String> currencies = catalog.getCurrencyNames();
        ArrayAdapter<String> currenciesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, currencies);
        currenciesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        currencySpinner.setAdapter(currenciesAdapter);
    }

    /**
     * One adapter backs both the price unit spinner and the quantity unit spinner, so they list
     * the same names but keep separate selections.
     */
    private void loadUnits() {
        ArrayList<String> units = catalog.getUnitNames();
        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, units);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitSpinner.setAdapter(unitsAdapter);
        quantitySpinner.setAdapter(unitsAdapter);
    }

    /**
     * Row order decides the category id passed to loadSubCategories and stored in categoryId.
     */
    private void loadCategories() {
        ArrayList<String> categories = catalog.getCategoryNames(true);
        ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categories);
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoriesAdapter);
    }


    /**
     * Fragments are re-created through this no-argument constructor, so setup belongs in the
     * lifecycle methods rather than here.
     */
    public VentaBasicaIndustrialFragment() {
    }

    /**
     * Builds the view in three guarded stages. The first binds the widgets, loads the catalog,
     * restores the draft and starts the credit fetch. The second wires the location autocomplete,
     * and the third adds the title watcher, the default end date and the session flags. A failure
     * in the first stage returns early and skips the other two; failures in the later stages are
     * only logged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // Inflate the layout for this fragment
        try {
            // The host activity is the context for the toasts, dialogs, geocoder and
            // DatabaseHelper instances on this screen.
            context = getActivity();
            catalog = new DatabaseHelper(context);

            LayoutInflater myinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and returned from onCreateView; the fragment manager
            // attaches it to the container.
            view = myinflater.inflate(R.layout.fragment_venta_basica_industrial, null);
            LinearLayout advancedProductsTab = (LinearLayout) view.findViewById(R.id.lyVentaAvanzada);
            LinearLayout browseTab = (LinearLayout) view.findViewById(R.id.lyExaminar);
            LinearLayout publishTab = (LinearLayout) view.findViewById(R.id.lyPublicar);
            advancedLine = (LinearLayout) view.findViewById(R.id.lyLineaAvanzada);
            basicLine = (LinearLayout) view.findViewById(R.id.lyLineaBasica);
            basicTab = (TextView) view.findViewById(R.id.txtBasica);
            advancedTab = (TextView) view.findViewById(R.id.txtAvanzada);

            imagePathText = (TextView) view.findViewById(R.id.txtRutaImg);
            titleEdit = (EditText) view.findViewById(R.id.etTitulo);
            descriptionEdit = (EditText) view.findViewById(R.id.etDesc);
            priceEdit = (EditText) view.findViewById(R.id.etPrecio);
            locationEdit = (AutoCompleteTextView) view.findViewById(R.id.etUbicacion);

            packagingLayout = (LinearLayout) view.findViewById(R.id.lyEmbalaje);
            quantityEdit = (EditText) view.findViewById(R.id.etCantidadDisponible);
            fullLotCheckBox = (CheckBox) view.findViewById(R.id.chkLoteCompleto);
            fullLotEdit = (EditText) view.findViewById(R.id.etLoteCompleto);
            packagingDetailsEdit = (EditText) view.findViewById(R.id.etDetallesEmbalaje);
            dateEdit = (EditText) view.findViewById(R.id.tvFechaFinFutEjer);
            // Every click listener registered here is this fragment, so the clicks are dispatched
            // by view id in onClick.
            dateEdit.setOnClickListener(this);
            advancedLine.setOnClickListener(this);
            basicTab.setOnClickListener(this);
            advancedTab.setOnClickListener(this);
            advancedProductsTab.setOnClickListener(this);
            browseTab.setOnClickListener(this);
            publishTab.setOnClickListener(this);
            fullLotCheckBox.setOnClickListener(this);

            currencySpinner = (Spinner) view.findViewById(R.id.spMoneda);
            unitSpinner = (Spinner) view.findViewById(R.id.spUnidad);
            categorySpinner = (Spinner) view.findViewById(R.id.spCategoria);
            subCategorySpinner = (Spinner) view.findViewById(R.id.spSubCategoria);
            quantitySpinner = (Spinner) view.findViewById(R.id.spCantidad);

            // The adapters are set before the listeners below. A Spinner still reports its initial
            // selection to a listener set afterwards once it is laid out, and that is how the
            // first category's subcategories and the default ids get filled in.
            loadCurrencies();
            loadUnits();
            loadCategories();

            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ids are taken as position + 1, so the first row is id 1. This holds only
                    // while the catalog lists rows in id order starting at 1. The currency, unit
                    // and quantity spinners below follow the same rule. The category llenaCampos
                    // restored keeps the subcategory it selected.
                    if (!String.valueOf(position + 1).equals(categoryId))
                        loadSubCategories(position + 1);
                    categoryId = String.valueOf(position + 1);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The selected name is turned into a catalog id within categoryId's category, so
            // categoryId must be set before the subcategory spinner reports a selection. A failed
            // lookup leaves subCategoryId null.
            subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    subCategoryId = obtenIdSubCategoria(parent.getItemAtPosition(position).toString());
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    Log.e("VentaIndBasicaFragment", "onNothingSelected: nada seleccionado");
                }
            });

            quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    quantityId = String.valueOf(position + 1);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currencyId = String.valueOf(position + 1);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    unitId = String.valueOf(position + 1);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Fresh empty lists each time the view is made, so carriers and add-ons chosen on an
            // earlier pass through this screen are not sent with this listing.
            appSession.setSelectedAddonIds(new ArrayList<String>());

            appSession.setSelectedCarrierIds(new ArrayList<String>());
            // A null draft means a fresh start; the advanced tab and a successful publish both set
            // it to null. Otherwise llenaCampos shows again the draft that saveScreenData left.
            if (appSession.getIndustrialSaleDraft() == null) {
                appSession.setIndustrialSaleDraft(new IndustrialSaleDraft());
            } else {
                llenaCampos();
            }

            // Runs in the background. leeCreditos later reads whatever balance string this task
            // stored, or the balance already in the session if the fetch has not finished or
            // failed.
            creditsTask = new obtenerCreditosTask(context, appSession.getUserId());
            creditsTask.execute((Void) null);
        }
        catch (Exception e){
            // When setup fails, the view is returned without the location and title wiring below.
            // It may be only partly bound, or null if inflation itself failed.
            Log.e("VentaIndBasicaFragment", "onCreateView: error " + e.getMessage());
            return view;
        }

        try {
            // A restored location longer than three characters gets its adapter now; otherwise the
            // watcher below installs one once the text passes three characters.
            if (locationEdit.getText().toString().length() > 3) {
                locationEdit.setThreshold(1); //will start working from first character
                adapter = new VentaBasicaIndustrialFragment.LocationSuggestionAdapter(context, R.layout.fragment_venta_basica_industrial, R.id.lbl_name, suggestions);
                locationEdit.setAdapter(adapter);
            }

            // Typing past three characters runs a geocoder lookup inside the text callback, then
            // installs a new adapter over the refilled suggestions list. The setText in
            // geocodeAddress also passes through this watcher, so a successful geocode refreshes
            // the suggestions too.
            locationEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (locationEdit.getText().toString().length() > 3) {
                        buscarDireccion(context, s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (locationEdit.getText().toString().length() > 3) {
                            adapter = new VentaBasicaIndustrialFragment.LocationSuggestionAdapter(context, R.layout.fragment_venta_basica_industrial, R.id.lbl_name, suggestions);
                            locationEdit.setThreshold(1); //will start working from first character
                            locationEdit.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                        Log.e("VentaIndBasicaFragment", "afterTextChanged: " + e.getMessage() );
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "afterTextChanged: " + e.getMessage() );
        }

        try {
            titleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text restored by llenaCampos was set before this watcher existed, and the
                    // session title is reset to null just below. The session title therefore stays
                    // null until the user edits the field.
                    appSession.setSaleTitle(titleEdit.getText().toString());
                }
            });

            // The default end date is one month ahead, which is the latest date the picker
            // accepts. It is counted from now each time the view is made.
            dateCalendar = Calendar.getInstance();
            dateCalendar.add(Calendar.MONTH, 1);

            // Session flags marking this form as the active sale. validateAndPublish and
            // checkCreditsAndProceed later move the step on, and a successful publish clears all
            // three.
            appSession.setSaleTitle(null);
            appSession.setSaleType("BASICA");
            appSession.setSaleStep("BASICAENTRANDO");
        }
        catch (Exception e){
            Log.e("VentaIndBasicaFragment", "onCreateView: error " + e.getMessage());
        }

        return view;
    }

    /**
     * Fills suggestions with up to five geocoder matches. Each is joined as address line, locality
     * and country with single spaces, with nulls replaced by empty text. For example, address line
     * "Main St 5", no locality and country "Spain" give "Main St 5  Spain", with two spaces. No
     * match adds one placeholder row.
     */
    private void buscarDireccion(Context context, String typedText) {
        Geocoder gCoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = gCoder.getFromLocationName(typedText, 5);
            String locality, country, addressLine = "";
            // The list is cleared only after the lookup returns, so an IOException keeps the
            // previous suggestions. The adapter's filter reads the list on its own thread, so the
            // list is changed only while holding it.
            synchronized (suggestions) {
                suggestions.clear();
                if(addresses.size()>0){
                    for(int i=0; i<addresses.size(); i++){
                        locality = addresses.get(i).getLocality();
                        country = addresses.get(i).getCountryName();
                        addressLine = addresses.get(i).getAddressLine(0);
                        suggestions.add((addressLine != null ? addressLine : "") + " " + (locality != null ? locality : "" ) + " " + (country != null ? country : ""));
                    }
                }
                else
                    suggestions.add("sin sugerencias");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the location dropdown. items and tempItems both refer to the fragment's
     * suggestions list, while suggestions here is the adapter's own list that the filter fills and
     * hands back as its results.
     */
    class LocationSuggestionAdapter extends ArrayAdapter<String> {
        Context context;
        int resource, textViewResourceId;
        ArrayList<String> items, tempItems, suggestions;

        /**
         * The resource passed in is only given to the base class; getView inflates the suggestion
         * row layout itself.
         */
        public LocationSuggestionAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
            this.resource = resource;
            this.textViewResourceId = textViewResourceId;
            this.items = items;
            tempItems = items;
            suggestions = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_ubicacion_sugerencias, parent, false);
            }
            // Reads the row straight from the fragment's list by position, not through the base
            // class's getItem.
            String suggestion = items.get(position);
            if (suggestion != null) {
                TextView lblName = (TextView) view.findViewById(R.id.lbl_name);
                if (lblName != null)
                    lblName.setText(suggestion);
            }
            return view;
        }

        /**
         * AutoCompleteTextView asks the adapter for this filter on text changes, so this filter
         * takes the place of the base class's prefix matching.
         */
        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        Filter nameFilter = new Filter() {
            String normalized = null;
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return (String) resultValue;
            }

            // Runs on a background thread. Any non-null constraint copies every current suggestion
            // into the adapter's own list whatever the typed text, so the dropdown shows the
            // latest geocoder results as they are. A null constraint returns empty results, which
            // publishResults ignores.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;
                if (constraint != null) {
                    // This runs on the filter's thread: the fragment's list is read only while
                    // holding it, as the screen changes it only while holding it.
                    synchronized (tempItems) {
                        suggestions.clear();
                        normalized = "";
                        for (String entry : tempItems) {

                            normalized = Normalizer.normalize(entry, Normalizer.Form.NFD);
                            normalized = normalized.replaceAll("[^\\p{ASCII}]", "");
                            normalized = normalized.replaceAll(",", "");
                            normalized = normalized.replaceAll("\\.", "");

                            suggestions.add(entry);
                        }
                        filterResults = new FilterResults();
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }
                } else {
                    filterResults = new FilterResults();
                }
                return filterResults;
            }

            // Back on the main thread. Results with no rows leave the current rows in place.
            // Otherwise the rows are cleared and re-added while holding the items lock, because
            // items is the list the fragment refills.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    List<String> filterList = (ArrayList<String>) results.values;
                    if (results != null && results.count > 0) {
                        synchronized (items) {
                            clear();
                            for (String entry : filterList) {
                                add(entry);
                                notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * categoryNumber is the 1-based category id, the same position plus one that the category
     * listener stores.
     */
    private void loadSubCategories(int categoryNumber) {
        ArrayList<String> subCategories = catalog.getSubcategoryNames(categoryNumber);
        ArrayAdapter<String> subCategoriesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, subCategories);
        subCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        subCategorySpinner.setAdapter(subCategoriesAdapter);
    }

    /**
     * Looks up a subcategory name within the category held in categoryId. A failed catalog lookup
     * is logged and returns null. categoryId is parsed before the try, so a missing or non-numeric
     * categoryId throws to the caller.
     */
    public String obtenIdSubCategoria(String subCategoryName) {

        String foundId = null;
        int category = Integer.parseInt(categoryId);
        try {
            foundId = catalog.getSubcategoryIdInCategory(category, subCategoryName);
        }
        catch (Exception e){
            Log.e("VentaIndBasicaFragment", "obtenIdSubCategoria: " + e.getMessage() );
        }
        return foundId;
    }

    /**
     * Runs every check before deciding, so all errors show at once. Each failing check overwrites
     * focusView, so focus goes to the last failure in the order title, price, quantity, location,
     * lot; for example, an empty title and an empty lot put the focus on the lot field. A valid
     * form starts the dialog chain instead of publishing directly.
     */
    private void validateAndPublish() {
        if (publishTask != null) {
            Toast.makeText(context, context.getResources().getString(R.string.ya_publicado), Toast.LENGTH_LONG).show();
            return;
        }

        // Reset errors.
        titleEdit.setError(null);
        descriptionEdit.setError(null);
        priceEdit.setError(null);
        quantityEdit.setError(null);
        locationEdit.setError(null);
        fullLotEdit.setError(null);


        // Values entered in the form.
        String title = titleEdit.getText().toString();
        String price = priceEdit.getText().toString();
        String quantity = quantityEdit.getText().toString();
        String location = locationEdit.getText().toString();
        String lot = fullLotEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid title.
        if (TextUtils.isEmpty(title)) {
            titleEdit.setError(getString(R.string.error_field_required));
            focusView = titleEdit;
            cancel = true;
        }

        // Check for a valid price.
        if (TextUtils.isEmpty(price)) {
            priceEdit.setError(getString(R.string.error_field_required));
            focusView = priceEdit;
            cancel = true;
        }
        else {
            // Price and quantity must be whole numbers above zero. Anything else, such as zero or
            // "12.5", gets the required-field error.
            if (!TextUtils.isDigitsOnly(price) || Integer.parseInt(price) <= 0) {
                priceEdit.setError(getString(R.string.error_field_required));
                focusView = priceEdit;
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(quantity)) {
            quantityEdit.setError(getString(R.string.error_field_required));
            focusView = quantityEdit;
            cancel = true;
        }
        else {
            // isDigitsOnly accepts digit strings too large for an int, such as ten nines, and
            // parseInt then throws. The remaining checks are skipped, onClick logs the exception
            // and nothing is published. The price check behaves the same way.
            if (!TextUtils.isDigitsOnly(quantity) || Integer.parseInt(quantity) <= 0) {
                quantityEdit.setError(getString(R.string.error_field_required));
                focusView = quantityEdit;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(location)) {
            locationEdit.setError(getString(R.string.error_field_required));
            focusView = locationEdit;
            cancel = true;
        }

        // The minimum lot amount is required only while the full-lot box is unchecked. When the
        // box is checked, the field is hidden and its text is ignored here.
        if (!fullLotCheckBox.isChecked()) {
            if (TextUtils.isEmpty(lot)) {
                fullLotEdit.setError(getString(R.string.error_field_required));
                focusView = fullLotEdit;
                cancel = true;
            }
        }


        // GPS being off blocks publishing even when every field is valid; the user has to enable
        // it and tap publish again.
        LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            promptEnableGps();
            cancel = true;
        }

        // Geocoding runs while latitude or longitude is still null, and again when the location
        // text is neither the place found last time nor the draft's restored text. It runs even
        // when other checks already failed.
        if (appSession.getIndustrialSaleDraft().getLatitude() == null || appSession.getIndustrialSaleDraft().getLongitude() == null
                || !location.equals(appSession.getIndustrialSaleDraft().getAddress()) && !location.equals(appSession.getIndustrialSaleDraft().getLocation())) {
            geocodeAddress();
        }

        if (cancel) {
            // There was an error; don't publish and focus the last
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
        else{
            // The carrier and add-on dialogs below are chained through dismiss listeners, so the
            // publish itself happens later, in checkCreditsAndProceed.
            appSession.setSaleStep("BASICASELECCIONADDONS");
            catalog = new DatabaseHelper(context);
            ArrayList<Carrier> carriers = catalog.getCarriers();
            ArrayList<Object> enabledCarriers = new ArrayList<Object>();
            int i = 0;
            int j = 0;

            // Only the count of enabled carriers matters here, because the carrier dialog builds
            // its own filtered list. j always equals the list size, so each add appends.
            for (i=0; i<carriers.size(); i++) {
                if (carriers.get(i).isEnabled()){
                    enabledCarriers.add(j, carriers.get(i));
                    j++;
                }
            }

            // The carrier dialog moves on to the add-ons dialog however it closes: by confirm, by
            // cancel or by a tap on its background. Cancel only clears the chosen carrier ids
            // first. With no enabled carriers, the carrier dialog is skipped.
            if (enabledCarriers.size() > 0) {
                DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showAddonsDialog();
                    }
                };
                CarrierDialogFragment newFragment = CarrierDialogFragment.newInstance(context, dismiss);
                newFragment.show(getFragmentManager(), "dialogotransportistas");
            }
            else {
                showAddonsDialog();
            }
        }
    }

    /**
     * Shows the add-ons dialog and runs the credit check once it closes. Confirm stores the cost
     * of the chosen add-ons and cancel stores the base cost. A tap on the background closes the
     * dialog without touching addonsCost, so the previous value is compared.
     */
    public void showAddonsDialog() {
        DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkCreditsAndProceed();
            }
        };
        AddonsDialogFragment newFragment = AddonsDialogFragment.newInstance(context, credits, dismiss);
        newFragment.show(getFragmentManager(), "sometag");
    }

    /**
     * Offers the system location settings. The dialog cannot be dismissed by back or by outside
     * taps, only by one of its two buttons.
     */
    private void promptEnableGps() {
        android.support.v7.app.AlertDialog.Builder dialog;
        dialog = new android.support.v7.app.AlertDialog.Builder( context );
        dialog.setMessage( context.getString( R.string.habilita_gps ) )
                .setCancelable( false )
                .setPositiveButton( context.getString( R.string.configuracion ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface d, int id ) {
                                final Intent settingsIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                startActivity( settingsIntent );
                            }
                        }
                );
        dialog.setNegativeButton( context.getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface d, int id ) {
                        d.cancel();
                    }
                }
        );
        dialog.create().show();
    }

    /**
     * Looks up the location text synchronously and writes the first match into the field and the
     * draft. The text is built from thoroughfare, feature name (dropped when it equals the
     * thoroughfare), locality, admin area and country. For example, "Main St", "12",
     * "Springfield", "IL" and "USA" give "Main St 12 Springfield, IL, USA". The same text is
     * stored as the draft's address, so the next validateAndPublish skips geocoding while the
     * field is unchanged.
     */
    private void geocodeAddress() {
        String locationName = "";
        Geocoder gCoder;
        List<Address> addresses = new ArrayList<>();

        try {
            gCoder = new Geocoder(context, Locale.getDefault());

            try {
                addresses = gCoder.getFromLocationName(locationEdit.getText().toString(), 5);
                if (addresses.size() > 0) {
                    locationName = (addresses.get(0).getThoroughfare() != null ? addresses.get(0).getThoroughfare() + " " : "");
                    locationName = locationName + (addresses.get(0).getFeatureName() != null ? (addresses.get(0).getFeatureName().equals(addresses.get(0).getThoroughfare()) ? "" : addresses.get(0).getFeatureName()) + " " : "");
                    locationName = locationName + (addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() + ", " : "");
                    locationName = locationName + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName();
                    locationEdit.setText(locationName);

                    LatLng latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                    // Latitude, longitude and the LatLng text go into the draft. LatLng.toString
                    // gives text like "lat/lng: (19.4,-99.1)". That location text is what publishRequest sends as location and what llenaCampos puts back
                    // in the location field.
                    appSession.getIndustrialSaleDraft().setLocation(latLng.toString());
                    appSession.getIndustrialSaleDraft().setLatitude(Double.valueOf(addresses.get(0).getLatitude()));
                    appSession.getIndustrialSaleDraft().setLongitude(Double.valueOf(addresses.get(0).getLongitude()));

                    appSession.getIndustrialSaleDraft().setAddress(locationName);
                } else {

                    // With no match, the draft keeps its previous coordinates and address.
                    Toast.makeText(
                            context, context.getResources().getText(R.string.no_sugerencias),
                            Toast.LENGTH_SHORT).show();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "buscarDireccion: " + e.getMessage() );
        }
    }

    /**
     * Runs when the add-ons dialog closes. A missing or non-integer balance makes leeCreditos
     * return false and nothing further happens, which leaves publishTask null so publish can be
     * tapped again.
     */
    public void checkCreditsAndProceed() {
        if (NetworkUtils.isConnected(context)) {
            if (leeCreditos()) {
                // credits comes from the session's creditBalance string and the cost from the addonsCost value
                // set by the add-ons dialog. For example, 5 credits against a cost of 8 shows the
                // insufficient-credits dialog and does not publish.
                if (credits < appSession.getAddonsCost()) {
                    showInsufficientCreditsDialog();
                    appSession.setSaleStep("BASICASINCREDITOS");
                } else {
                    // publishTask is assigned before execute, so a tap during the upload meets the
                    // guard in validateAndPublish.
                    publishTask = new PublishTask();
                    publishTask.execute((Void) null);
                }
            }
        }
        else {
            NetworkUtils.showOfflineMessage(context);
        }
    }

    /**
     * Parses the credits string that obtenerCreditosTask stores in the session's creditBalance field. A
     * missing value returns false. A value that is not a whole number, such as "12.0", sets
     * credits to 0 and also returns false.
     */
    private boolean leeCreditos(){
        boolean result = false;

        if (appSession.getCreditBalance() != null){
            try {
                credits = Integer.valueOf(appSession.getCreditBalance());
                result = true;
            } catch (Exception e) {
                credits = 0;
            }
        }
        return result;
    }

    /**
     * Offers to buy credits. The positive button replaces this screen with CreditosFragment, saves
     * the form into the draft so it can be restored on return, and starts the PayPal service if it
     * is not already running. The transaction commit is scheduled rather than immediate, so the
     * form views still hold their text when saveScreenData runs right after.
     */
    public void showInsufficientCreditsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Marketplace").setMessage(getString(R.string.txt_creditos_insuficientes))
                .setPositiveButton(getString(R.string.txt_obtener_creditos), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        CreditosFragment nextFrag = CreditosFragment.newInstance();

                        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace( R.id.frame, nextFrag );
                        transaction.addToBackStack((String) null);
                        transaction.commit();
                        try {
                            saveScreenData();
                        } catch (Exception e) {
                            Log.e("VentaIndBasicaFragment", "onPreExecute: guardaDatosPantalla " + e.getMessage() );
                        }
                        if (!isServiceRunning( PayPalService.class ))
                            startPayPalService();
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert).show();


    }

    /**
     * The PayPal SDK service takes its configuration from this intent extra.
     */
    public void startPayPalService() {
        Intent intent = new Intent( context, PayPalService.class );
        intent.putExtra( "com.paypal.android.sdk.paypalConfiguration", PayPalConfig.getConfig() );
        context.startService( intent );
    }

    /**
     * Compares the class name with each running service the system reports. Integer.MAX_VALUE puts
     * no cap on how many services are listed.
     */
    public boolean isServiceRunning( Class<?> serviceClass ) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
        for ( ActivityManager.RunningServiceInfo service :
                manager.getRunningServices( Integer.MAX_VALUE ) ) {
            if ( serviceClass.getName().equals( service.service.getClassName() ) ) {
                return true;
            }
        }
        return false;
    }

    public interface SaleCallback {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    /**
     * Publishes in the background. onPreExecute runs first on the main thread and copies the form
     * into the draft, which publishRequest then reads; without that step the request would carry
     * the draft's older values.
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {

        PublishTask() {
        }

        /**
         * Any exception from publishRequest counts as a failure, the same as a false reply.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean published = false;
            try {
                published = publishRequest();
            }
            catch (Exception e){
                return false;
            }

            if (published == false) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            try {
                saveScreenData();
            }
            catch (Exception e){
                Log.e("VentaIndBasicaFragment", "onPreExecute: guardaDatosPantalla " + e.getMessage() );
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onPublishResult(success);
        }

        @Override
        protected void onCancelled() {
            publishTask = null;
        }
        /**
         * Success clears the draft so the next visit starts empty, opens the product list and
         * resets the session flags. publishTask stays set, so this screen turns away another
         * publish. Failure clears publishTask so the user can retry with the same draft.
         */
        protected void onPublishResult(Boolean result) {
            if (result) {

                Toast.makeText(context, getString(R.string.publica_OK), Toast.LENGTH_LONG).show();
                appSession.setIndustrialSaleDraft(null);

                Intent intent = new Intent(context, ProductosActivity.class);
                intent.putExtra("SUBCATEGORIA", "");
                context.startActivity(intent);
                appSession.setDrawerItemId(R.id.nav_misProductoscuenta);
                appSession.setSaleStep(null);
                appSession.setSaleTitle(null);
                appSession.setSaleType(null);
            } else {
                Toast.makeText(context, getString(R.string.reintentar), Toast.LENGTH_LONG).show();
                // allow the user to retry
                publishTask = null;
            }
        }

    }


    /**
     * Fetches the user's credit balance once per onCreateView. Its result value is used only to
     * clear its task field; the balance reaches the rest of the screen through the session alone.
     */
    class obtenerCreditosTask extends AsyncTask<Void, Void, Boolean> {
        Context context = null;
        obtenerCreditosTask task = null;
        private String userId;

        public obtenerCreditosTask(Context context, String userId) {
            this.context = context;
            this.userId = userId;

        }

        /**
         * callObtenerCreditosUsuario catches its own exceptions, so this returns true even when
         * the fetch failed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                callObtenerCreditosUsuario();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onFetchResult(success);
        }

        @Override
        protected void onCancelled() {
            task = null;
        }

        protected void onFetchResult(Boolean bool) {
            task = null;
        }

        /**
         * Posts id_user as a form body and stores the response in the session's creditBalance field with
         * quotes stripped; for example, "15" in quotes becomes 15. A non-200 reply or an error
         * leaves the stored value unchanged.
         */
        public void callObtenerCreditosUsuario() {
            BufferedReader reader = null;

            try {
                // Defined URL  where to send data
                URL url = new URL(context.getString(R.string.URL_OBTENER_CREDITOS_USUARIO));

                // Send POST data request

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Gives up after 15 seconds trying to connect or 10 seconds waiting to read. A
                // timeout lands in the catch and leaves the balance unchanged.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Construct the query string
                String queryString = new Uri.Builder()
                        .appendQueryParameter("id_user", userId)
                        .build()
                        .getEncodedQuery();


                // Escribe los parámetros al HttpUrlConnection
                OutputStream os = conn.getOutputStream();
                // The body is the percent-encoded query text, such as id_user=42, written as UTF-8
                // form data.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(queryString);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    System.out.println("POST request not worked");
                    return;
                }
                reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                // response string from URL
                if (buffer != null) {
                    String credits0 = buffer.toString().replace("\"", "");
                    appSession.setCreditBalance(credits0.toString());
                }
            } catch (Exception e) {

                Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: error " + e.getMessage());
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the form into the session's IndustrialSaleDraft, which serves as the draft.
     * llenaCampos and publishRequest read the same fields, so the three must change together.
     */
    private void saveScreenData() {
        try {
            appSession.getIndustrialSaleDraft().setTitle(titleEdit.getText().toString());
            appSession.getIndustrialSaleDraft().setCategoryId(categoryId);
            appSession.getIndustrialSaleDraft().setSubcategoryId(subCategoryId);
            appSession.getIndustrialSaleDraft().setDescription(descriptionEdit.getText().toString());
            appSession.getIndustrialSaleDraft().setQuantity(quantityEdit.getText().toString());
            appSession.getIndustrialSaleDraft().setQuantityUnitId(quantityId);
            appSession.getIndustrialSaleDraft().setPrice(priceEdit.getText().toString());
            appSession.getIndustrialSaleDraft().setCurrencyId(currencyId);
            appSession.getIndustrialSaleDraft().setUnitId(unitId);
            appSession.getIndustrialSaleDraft().setPackDetails(packagingDetailsEdit.getText().toString());
            // A checked box keeps whatever minimum was saved earlier in the draft, and
            // publishRequest still sends it alongside complete_lot true.
            if (!fullLotCheckBox.isChecked()) {
                appSession.getIndustrialSaleDraft().setMinPurchase(fullLotEdit.getText().toString());
                appSession.getIndustrialSaleDraft().setCompleteLot(false);
            } else
                appSession.getIndustrialSaleDraft().setCompleteLot(true);

            // Rebuilds the location text from the stored coordinates. If either coordinate is
            // null, doubleValue throws and the inner catch keeps the fields saved above.
            try {
                appSession.getIndustrialSaleDraft().setLatitude(appSession.getIndustrialSaleDraft().getLatitude());
                appSession.getIndustrialSaleDraft().setLongitude(appSession.getIndustrialSaleDraft().getLongitude());
                LatLng latLng = new LatLng(appSession.getIndustrialSaleDraft().getLatitude().doubleValue(), appSession.getIndustrialSaleDraft().getLongitude().doubleValue());
                appSession.getIndustrialSaleDraft().setLocation(latLng.toString());
            }
            catch (Exception e){
                Log.e("VentaIndBasicaFragment", "guardaDatosPantalla: " + e.getMessage());
            }
        }
        catch (Exception e){
            Log.e("VentaIndBasicaFragment", "guardaDatosPantalla: " + e.getMessage());

        }

    }

    /**
     * Each spinner but the subcategory gets back its saved id minus 1. Each one has its own try, so
     * a missing or non-numeric id skips only that spinner.
     */
    private void llenaCampos() {
        titleEdit.setText(appSession.getIndustrialSaleDraft().getTitle() != null ? appSession.getIndustrialSaleDraft().getTitle() : "");
        descriptionEdit.setText(appSession.getIndustrialSaleDraft().getDescription() != null ? appSession.getIndustrialSaleDraft().getDescription() : "");
        quantityEdit.setText(appSession.getIndustrialSaleDraft().getQuantity() != null ? appSession.getIndustrialSaleDraft().getQuantity() : "");
        priceEdit.setText(appSession.getIndustrialSaleDraft().getPrice() != null ? appSession.getIndustrialSaleDraft().getPrice() : "");
        locationEdit.setText(appSession.getIndustrialSaleDraft().getLocation() != null ? appSession.getIndustrialSaleDraft().getLocation() : "");
        fullLotEdit.setText(appSession.getIndustrialSaleDraft().getMinPurchase() != null ? appSession.getIndustrialSaleDraft().getMinPurchase() : "");

        // categoryId is set here, after the subcategories load and before the subcategory loop
        // below, because that loop resolves ids through obtenIdSubCategoria, which parses
        // categoryId.
        try {
            int category1 = Integer.valueOf(appSession.getIndustrialSaleDraft().getCategoryId());
            categorySpinner.setSelection(category1 - 1);
            loadSubCategories(category1);
            categoryId = String.valueOf(category1);
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "llenaCampos: " + e.getMessage());
        }

        try {
            int quantity0 = Integer.valueOf(appSession.getIndustrialSaleDraft().getQuantityUnitId());
            quantitySpinner.setSelection(quantity0 - 1);
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "llenaCampos: " + e.getMessage());
        }

        try {
            int currency0 = Integer.valueOf(appSession.getIndustrialSaleDraft().getCurrencyId());
            currencySpinner.setSelection(currency0 - 1);
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "llenaCampos: " + e.getMessage());
        }

        try {
            int unit0 = Integer.valueOf(appSession.getIndustrialSaleDraft().getUnitId());
            unitSpinner.setSelection(unit0 - 1);
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "llenaCampos: " + e.getMessage());
        }

        // A draft without a subcategory id throws on equals, and the exception is logged. When
        // several rows map to the same id, the last one stays selected.
        try {
            // The subcategory is kept as its catalogue id, not as a position: its row is found by name.
            for (int i = 0; i < subCategorySpinner.getCount(); i++) {
                if (appSession.getIndustrialSaleDraft().getSubcategoryId().equals(obtenIdSubCategoria(subCategorySpinner.getItemAtPosition(i).toString())))
                    subCategorySpinner.setSelection(i);
            }
        } catch (Exception e) {
            Log.e("VentaIndBasicaFragment", "llenaCampos: " + e.getMessage());
        }

        // setChecked does not call the click listener, so the lot field's visibility is not
        // toggled by this restore.
        if (appSession.getIndustrialSaleDraft().isCompleteLot()) {
            fullLotCheckBox.setChecked(true);
        }
    }

    /**
     * Hides the soft keyboard for this fragment's window once the view exists. Any failure, such
     * as a missing view, is only printed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = getView().getWindowToken();

            inputManager.hideSoftInputFromWindow(binder, 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the form into the draft whenever the fragment leaves, so returning restores it. After
     * a successful publish or a switch to the advanced tab the draft is null, and saveScreenData's
     * outer catch logs the resulting exception.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        saveScreenData();
        callback = null;
    }

    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()){
                case R.id.tvFechaFinFutEjer:
                    try {
                        // The picker opens on the current end date, which starts one month ahead.
                        DatePickerDialog dialog = new DatePickerDialog(this.context, dateSetListener,
                                dateCalendar.get(Calendar.YEAR),
                                dateCalendar.get(Calendar.MONTH),
                                dateCalendar.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    } catch (Exception e) {
                        Log.e("VentaIndBasicaFragment", "onClick: imgFecFinFutEjer" + e.getMessage());
                    }

                    break;

                case R.id.lyPublicar:
                    try {
                        validateAndPublish();
                    }
                    catch (Exception e){
                        Log.e("VentaIndBasicaFragment", "onClick: lyPublicar "  + e.getMessage() );
                    }
                    break;

                case R.id.txtAvanzada:
                    try {
                        // Switching to the advanced form discards the basic draft first. The
                        // fragment replacement runs 50 ms later on the main thread, and that
                        // runnable also restores both underline colours.
                        appSession.setIndustrialSaleDraft(null);
                        basicLine.setBackgroundColor(getResources().getColor(R.color.grey));
                        advancedLine.setBackgroundColor(getResources().getColor(R.color.linea_tab));
                        basicTab.setTextColor(getResources().getColor(R.color.white));
                        advancedTab.setTextColor(getResources().getColor(R.color.grey));

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                VentaIndAvanzadaFragment fragment = new VentaIndAvanzadaFragment();
                                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace( R.id.frame, fragment );
                                transaction.addToBackStack(null);
                                transaction.commit();

                                basicLine.setBackgroundColor(getResources().getColor(R.color.linea_tab));
                                advancedLine.setBackgroundColor(getResources().getColor(R.color.grey));
                            }
                        }, 50);

                    }catch (Exception e){
                        Log.e("VentaIndBasicaFragment", "onClick: " + e.getMessage());
                    }

                    break;

                case R.id.chkLoteCompleto:
                    try {
                        // Runs after the click has already toggled the box, so isChecked gives the
                        // new state.
                        if (fullLotCheckBox.isChecked()){
                            fullLotEdit.setVisibility(View.GONE);
                        }
                        else {
                            fullLotEdit.setVisibility(View.VISIBLE);
                        }

                    }
                    catch (Exception e){
                        Log.e("VentaIndBasicaFragment", "onClick: " + e.getMessage());
                    }
                    break;

                case R.id.lyExaminar:
                    try {

                        Intent intent = new Intent( context, CargaImagenes.class);
                        intent.putExtra("TIPO", "BASICA");
                        startActivity(intent);
                    }
                    catch (Exception e){
                        Log.e("VentaIndBasicaFragment", "onClick: " + e.getMessage());
                    }

                    break;
            }

        }
        catch (Exception e){
            Log.e("VentaIndBasicaFragment", "onClick: " + e.getMessage());
        }

    }

    /**
     * Carrier picker shown before the add-ons dialog. newInstance stores the context and the
     * dismiss listener in static fields, so they belong to the most recent call rather than to a
     * dialog instance. Every way of closing it calls the stored listener through onDismiss.
     */
    public static class CarrierDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnDismissListener {
        private static Context context;
        private ListView listView = null;
        private static DialogInterface.OnDismissListener dismissListener = null;
        private DatabaseHelper catalog = null;
        private AppState appSession = AppState.getInstance();
        private int j = 0;
        public CarrierDialogFragment() {

        }
        PublishTask publishTask = null;

        public static CarrierDialogFragment newInstance(Context callerContext, DialogInterface.OnDismissListener dismiss) {
            context = callerContext;
            CarrierDialogFragment dialog = new CarrierDialogFragment();
            dismissListener = dismiss;
            dialog.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The transparent window background leaves only the inflated popup layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_layout_transportistas, container, false);

            try {
                view.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                listView = (ListView) view.findViewById(R.id.lvTransportistas);

                catalog = new DatabaseHelper(context);
                ArrayList<Carrier> carriers = catalog.getCarriers();
                ArrayList<Carrier> enabledCarriers = new ArrayList<Carrier>();
                int i = 0;
                int j = 0;

                for (i=0; i<carriers.size(); i++) {
                    if (carriers.get(i).isEnabled()){
                        enabledCarriers.add(j, carriers.get(i));
                        j++;
                    }
                }

                // Shows only enabled carriers, filtered the same way validateAndPublish counts
                // them.
                TransportistaAdapter carriersAdapter = new TransportistaAdapter(context, enabledCarriers);
                listView.setAdapter(carriersAdapter);

                final Button confirmarBtn = (Button) view.findViewById(R.id.btnConfirmar);
                confirmarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dismiss();
                    }
                });

                final Button cancelarBtn = (Button) view.findViewById(R.id.btnCancelar);
                cancelarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel empties the chosen carrier ids before closing, so publishRequest
                        // sends [] as the carriers value.
                        appSession.setSelectedCarrierIds(new ArrayList<String>());
                        dismiss();
                    }
                });

            } catch (Exception e) {
                Log.e("DialogoPaqueteria", "onCreateView: " + e.getMessage());
            }
            return view;

        }


        /**
         * Calls the stored listener after the base class has finished dismissing, for confirm,
         * cancel and background taps alike.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }

    /**
     * Add-on picker shown after the carrier dialog. LoadAddonsTask fills the list, and confirm
     * turns the chosen add-on ids in the session into a credit cost stored as the session's
     * addonsCost. The context, the credits and the dismiss listener are static fields set by
     * newInstance.
     */
    public static class AddonsDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnDismissListener {
        private static Context context;
        private ListView listView = null;
        private static DialogInterface.OnDismissListener dismissListener = null;
        private LoadAddonsTask addonsLoadTask = null;
        private static int credits = 0;
        private AppState appSession = AppState.getInstance();
        /**
         * Starting cost before any add-on. It stays 0 in this class, so with no add-ons chosen the
         * cost is 0 and any balance of 0 or more passes the credit check.
         */
        private int baseCost = 0;
        public AddonsDialogFragment() {

        }
        PublishTask publishTask = null;

        public static AddonsDialogFragment newInstance(Context context0, int credits0, DialogInterface.OnDismissListener dismiss) {
            context = context0;
            credits = credits0;
            AddonsDialogFragment f = new AddonsDialogFragment();
            dismissListener = dismiss;
            f.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            return f;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.popup_layout_addons, container, false);

            try {
                view.findViewById(R.id.popup_root).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                listView = (ListView) view.findViewById(R.id.lvAddons);
                // The list loads in the background. Confirm reads the selection from the session,
                // not from the list view.
                addonsLoadTask = new LoadAddonsTask(context, listView);
                addonsLoadTask.execute(new Void[]{(Void) null});

                final Button confirmarBtn = (Button) view.findViewById(R.id.btnConfirmar);
                confirmarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sum the cost of the selected add-ons; premium users don't pay for add-on "2"
                        int credits1 = baseCost;
                        List<String> searchTerms = appSession.getSelectedAddonIds();
                        for (int i=0; i<searchTerms.size(); i++) {
                            // Cost is the sum of each selected add-on's getCost value, parsed
                            // as an int. For example, with baseCost 0 and add-ons "1" (3 credits)
                            // and "2" (5 credits) selected, a non-premium user pays 8 and a
                            // premium user pays 3.
                            for(Addon book : appSession.getAddons()){
                                if(book.getId().toString().equals(searchTerms.get(i))){
                                    // Unless the flag holds the text true, every matching add-on
                                    // is charged and the inner loop stops at the first id match.
                                    // With the flag set, every match is charged except add-on 2.
                                    if (!appSession.getFreeTrial().equals("true")) {
                                        credits1 = credits1 + Integer.parseInt(book.getCost());
                                        break;
                                    }
                                    else {
                                        if (!searchTerms.get(i).equals("2")) {
                                            credits1 = credits1 + Integer.parseInt(book.getCost());
                                        }
                                    }
                                }

                            }

                        }
                        // The total is stored as the addonsCost value, which checkCreditsAndProceed
                        // compares with the user's credits.
                        appSession.setAddonsCost(credits1);
                        dismiss();
                    }
                });

                final Button cancelarBtn = (Button) view.findViewById(R.id.btnCancelar);
                cancelarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel empties the chosen add-on list in place and resets the cost to
                        // the base. The credit check then compares against 0, and publishRequest
                        // sends all five add-on flags as false.
                        appSession.getSelectedAddonIds().clear();
                        appSession.setAddonsCost(baseCost);
                        dismiss();
                    }
                });

            } catch (Exception e) {
                Log.e("dialogoAddons", "onCreateView: " + e.getMessage());
            }
            return view;

        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }

    }

    /**
     * Runs on PublishTask's background thread and reads only the draft, the session selections and
     * dateCalendar. Images are uploaded one at a time before the listing post, and a failed upload
     * leaves its slot null without stopping the rest. Returns the success field of the JSON reply,
     * or false on a non-200 status or any caught exception.
     */
    private Boolean publishRequest() throws IOException {
        BufferedReader reader = null;

        boolean resultado = false;

        try {
            // Defined URL  where to send data
            HttpURLConnection conn = null;
            URL url = new URL(getString(R.string.URL_PUBLICACION));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Calendar months count from 0, hence the plus one. Nothing is zero-padded, so month
            // index 2 and day 7 become 3 and 7 in the year/month/day string.
            String fechafin = String.valueOf(dateCalendar.get(Calendar.YEAR)) + "/" + (String.valueOf(dateCalendar.get(Calendar.MONTH) + 1)) + "/" + String.valueOf(dateCalendar.get(Calendar.DAY_OF_MONTH));
            Log.e("VentaIndBasicaFragment", "myCalendar: fechafin " + dateCalendar.toString() );
            Log.e("VentaIndBasicaFragment", "publicaaa: fechafin " + fechafin );


            String img1 = null, img2 = null, img3 = null, img4 = null;
            // Only the first four items map to img1 through img4; later items match no case and
            // are skipped.
            if (appSession.getIndustrialSaleDraft().getItems() != null) {
                for (int j=0; j<appSession.getIndustrialSaleDraft().getItems().size(); j++) {
                    try {
                        switch (j) {
                            case 0:
                                // Gallery images are shrunk to fit 800 by 600 before upload, and
                                // other sources go up as they are. A null source throws here, is
                                // logged, and leaves that slot null.
                                if (appSession.getIndustrialSaleDraft().getItems().get(j).getSource().equals("GALERIA"))
                                    img1 = uploadImage(resizeImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), 800, 600), j);
                                else
                                    img1 = uploadImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), j);
                                break;

                            case 1:
                                if (appSession.getIndustrialSaleDraft().getItems().get(j).getSource().equals("GALERIA"))
                                    img2 = uploadImage(resizeImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), 800, 600), j);
                                else
                                    img2 = uploadImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), j);
                                break;

                            case 2:
                                if (appSession.getIndustrialSaleDraft().getItems().get(j).getSource().equals("GALERIA"))
                                    img3 = uploadImage(resizeImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), 800, 600), j);
                                else
                                    img3 = uploadImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), j);
                                break;

                            case 3:
                                if (appSession.getIndustrialSaleDraft().getItems().get(j).getSource().equals("GALERIA"))
                                    img4 = uploadImage(resizeImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), 800, 600), j);
                                else
                                    img4 = uploadImage(appSession.getIndustrialSaleDraft().getItems().get(j).getPath(), j);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("VentaIndBasicaFragment", "callPublicar: exception subiendo imagen" + e.getMessage() );
                    }
                }
            }
            // Add-on ids 1 to 5 each turn on one flag sent below. Any other id is ignored, and
            // duplicates change nothing.
            List<String> selectedAddons = appSession.getSelectedAddonIds();
            boolean publishBanner = false, publishNow = false, publishEmailList = false, publishOneMonthFinish = false, publishGetDataOffers = false;
            for (int j=0; j<selectedAddons.size(); j++) {

                switch (selectedAddons.get(j)) {

                    case "1":
                        publishBanner = true;
                        break;

                    case "2":
                        publishNow = true;
                        break;

                    case "3":
                        publishEmailList = true;
                        break;

                    case "4":
                        publishOneMonthFinish = true;
                        break;

                    case "5":
                        publishGetDataOffers = true;
                        break;
                }
            }

            // Carrier ids go as a JSON array of strings, for example ["3","7"], or [] when none
            // were chosen.
            String carriersJson = "";
            List<String> transportistas = appSession.getSelectedCarrierIds();
            JSONArray carrierIds = new JSONArray();

            for (int j=0; j<transportistas.size(); j++) {
                carrierIds.put(transportistas.get(j));
            }

            carriersJson = carrierIds.toString();

            // Uri.Builder percent-encodes each value, and getEncodedQuery returns the pairs joined
            // with & and no leading question mark.
            String queryString = new Uri.Builder()
                    .appendQueryParameter("id_user", appSession.getUserId())
                    .appendQueryParameter("choose-category", appSession.getIndustrialSaleDraft().getCategoryId())
                    .appendQueryParameter("choose-subcategory", appSession.getIndustrialSaleDraft().getSubcategoryId())
                    .appendQueryParameter("publication-title", appSession.getIndustrialSaleDraft().getTitle())
                    .appendQueryParameter("description", appSession.getIndustrialSaleDraft().getDescription())
                    .appendQueryParameter("quantity-available", appSession.getIndustrialSaleDraft().getQuantity())
                    .appendQueryParameter("choose-unit-quantity", appSession.getIndustrialSaleDraft().getQuantityUnitId())
                    .appendQueryParameter("publication-price", appSession.getIndustrialSaleDraft().getPrice())
                    .appendQueryParameter("choose-currency", appSession.getIndustrialSaleDraft().getCurrencyId())
                    .appendQueryParameter("choose-unit", appSession.getIndustrialSaleDraft().getUnitId())
                    .appendQueryParameter("location", appSession.getIndustrialSaleDraft().getLocation())
                    .appendQueryParameter("locationLat", String.valueOf(appSession.getIndustrialSaleDraft().getLatitude()))
                    .appendQueryParameter("locationLon", String.valueOf(appSession.getIndustrialSaleDraft().getLongitude()))
                    .appendQueryParameter("pack_details", String.valueOf(appSession.getIndustrialSaleDraft().getPackDetails()))
                    .appendQueryParameter("img1", img1)
                    .appendQueryParameter("img2", img2)
                    .appendQueryParameter("img3", img3)
                    .appendQueryParameter("img4", img4)
                    .appendQueryParameter("publish_banner", String.valueOf(publishBanner))
                    .appendQueryParameter("publish_now", String.valueOf(publishNow))
                    .appendQueryParameter("publish_email_list", String.valueOf(publishEmailList))
                    .appendQueryParameter("publish_one_month_finish", String.valueOf(publishOneMonthFinish))
                    .appendQueryParameter("publish_get_data_offers", String.valueOf(publishGetDataOffers))
                    .appendQueryParameter("publication-type", "simple")

                    .appendQueryParameter("complete_lot", String.valueOf(appSession.getIndustrialSaleDraft().isCompleteLot()))
                    .appendQueryParameter("min_purchase", String.valueOf(appSession.getIndustrialSaleDraft().getMinPurchase()))
                    .appendQueryParameter("date_end", fechafin)

                    .appendQueryParameter("carriers", carriersJson)
                    .build()
                    .getEncodedQuery();

            // Realiza el POST contra el URL
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(queryString);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();

            // A non-200 status returns false without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("POST request not worked");
                return resultado;
            }
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = "";

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            // response string from URL

            JSONObject reply = null;
            reply = new JSONObject(buffer.toString());
            // A reply that is not JSON, or lacks a boolean success field, throws; the catch logs
            // it and false is returned.
            resultado = reply.getBoolean("success");

            return resultado;
        } catch (Exception e) {

            Log.e("VentaIndBasicaFragment", "callPublicar: error " + e.getMessage());
        } finally {
            // The finally closes the reader when one was opened. An IOException from this close is
            // the one error that leaves the method, and PublishTask turns it into a failure.
            if (reader != null) {
                reader.close();
            }
        }
        return resultado;
    }

    /**
     * Uploads one image and returns the URL from the reply's url field. The file is decoded and
     * re-encoded as JPEG at quality 100 whatever its original format, then sent Base64-encoded in
     * a form body. Returns null on a non-200 status or any exception, including a file that cannot
     * be decoded.
     */
    private String uploadImage(String imagePath, int index) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream;
        byte[] byteArray;
        String encodedImage = null;
        BufferedReader reader = null;
        String urlNube = null;

        try {
            // Defined URL  where to send data
            HttpURLConnection conn = null;
            URL url = new URL(getString(R.string.URL_SUBE_IMAGEN));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            byteArrayOutputStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();

            // Base64.DEFAULT inserts line breaks into its output; the form encoding below
            // percent-encodes them along with the other characters.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            // The uploaded file name is the last path segment of item number index, not of a
            // resized copy, with whitespace removed. For example, "/DCIM/my photo.jpg" becomes
            // "myphoto.jpg".
            String nombre = appSession.getIndustrialSaleDraft().getItems().get(index).getPath().substring(appSession.getIndustrialSaleDraft().getItems().get(index).getPath().lastIndexOf("/") + 1);
            nombre = nombre.replaceAll("\\s", "");

            String queryString = new Uri.Builder()
                    .appendQueryParameter("img", encodedImage)
                    .appendQueryParameter("nombre_img", nombre)
                    .build()
                    .getEncodedQuery();

            // Realiza el POST contra el URL
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(queryString);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("POST request not worked");
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line = "";

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            // response string from URL

            JSONObject reply = null;
            reply = new JSONObject(buffer.toString());
            urlNube = reply.getString("url");

            return urlNube;
        } catch (Exception e) {

            Log.e("VentaIndBasicaFragment", "callSubeImagen: error " + e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * Returns the path of an image that fits within newWidth by newHeight. A decoded bitmap
     * already within both bounds returns the original path. Otherwise the scaled bitmap is saved
     * as JPEG at quality 75 to a fixed file on external storage, and that path is returned. Each
     * call overwrites the same file, which works because publishRequest uploads each copy before
     * resizing the next.
     */
    private String resizeImage(String imagePath, int newWidth, int newHeight) {
        String path = null;
        try {
            Bitmap bmp = BitmapScaler.decodeFile(imagePath, newWidth, newHeight, BitmapScaler.ScaleMode.FIT);

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // For example, a decoded bitmap of 640 by 480 fits within 800 by 600, so the original
            // file is used unchanged.
            if (width <= newWidth && height <= newHeight){
                bmp.recycle();
                return imagePath;
            }

            bmp = BitmapScaler.scaleBitmap(bmp, newWidth, newHeight, BitmapScaler.ScaleMode.FIT);

            FileOutputStream out = null;
            File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER");
            if (!myDir.exists()) {
                myDir.mkdir();
            }

            File dest = new File(myDir.getAbsolutePath(), "tmp.png");
            path = dest.getAbsolutePath();
            try {
                out = new FileOutputStream(dest);
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.flush();
                out.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            bmp.recycle();
        }
        catch (Throwable th){
        }

        // If anything fails before the destination path is chosen, path is still null and the
        // original path is returned.
        return path == null ? imagePath : path;

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
