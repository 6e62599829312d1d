/*
 * Presents a form for publishing a residential sale and sends it to a server. Spinners are filled
 * from the local catalog database, and their listeners keep the selected ids in fields. submitForm
 * validates the inputs and geocodes the typed location into the session's shared
 * ResidentialSaleDraft. PublishTask then copies the form into that draft on the UI thread, uploads
 * the first image and posts the publication in the background, and finally reports the outcome.
 * onCreateView must run before any submit, because it sets context and catalog, binds every view
 * and makes sure a draft exists.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.PickupAddress;
import com.vellelio.scrapital.model.ResidentialSaleDraft;
import com.vellelio.scrapital.state.AppState;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the browse and publish layouts wired in onCreateView
 * share the single onClick dispatcher.
 */
public class ResidencialSaleFragment extends Fragment implements
        View.OnClickListener {
    /**
     * Set from getActivity in onCreateView and null until then, so every helper that builds
     * adapters, dialogs or toasts must run after view creation.
     */
    Context context = null;
    /**
     * The process-wide AppState instance, taken in the constructor; the draft and the sale step,
     * type and title markers live there and outlive this fragment.
     */
    AppState session;
    /**
     * Local database that supplies spinner names, name-to-id lookups and the saved pickup
     * suggestions; created in onCreateView before any spinner is filled.
     */
    private DatabaseHelper catalog;
    private Spinner currencySpinner = null;
    private Spinner quantitySpinner = null;
    private Spinner categorySpinner = null;
    private Spinner subCategorySpinner = null;
    /**
     * Null until the first accepted submit, and set back to null only by onCancelled; together
     * with lastPublishFailed it decides whether submitForm may start another publication.
     */
    private PublishTask publishTask = null;
    /**
     * quantityId and currencyId hold the selected spinner position plus one, as text, while
     * categoryId and subCategoryId come from catalog lookups by name; each stays null until its
     * spinner reports a selection.
     */
    private String quantityId;
    private String currencyId;
    private String categoryId;
    private String subCategoryId;
    private EditText titleInput;
    private EditText descriptionInput;
    private EditText priceInput;
    private EditText quantityInput;
    private RadioButton priceRadio = null;
    private RadioButton offersRadio = null;
    private RelativeLayout pricePanel = null;
    private EditText locationInput;
    private EditText harvestHourInput;
    private LinearLayout checkLayout = null;
    /**
     * Set true by showResult when a publication is refused, and by postPublication when an
     * exception occurs; publish resets it to false before each attempt.
     */
    private boolean lastPublishFailed = false;
    /**
     * Only takes the shared session; the views and the database are set up later in onCreateView,
     * so no other member is usable straight after construction.
     */
    public ResidencialSaleFragment() {
        session= AppState.getInstance();
    }

    /**
     * The selected position plus one becomes currencyId, so the id sent to the server depends on
     * the order of this name list.
     */
    private void populateCurrencySpinner() {
        ArrayList<String> spinnerContent = catalog.getCurrencyNames();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, spinnerContent);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(dataAdapter);
    }

    /**
     * Fills the unit spinner the same way; its position plus one becomes quantityId.
     */
    private void populateQuantitySpinner() {
        ArrayList<String> spinnerContent = catalog.getUnitNames();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, spinnerContent);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quantitySpinner.setAdapter(dataAdapter);
    }

    /**
     * Non-cancelable dialog that the positive button turns into the system location-settings
     * screen. submitForm has already cancelled by the time this shows, so the user must press
     * publish again after enabling GPS.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        builder.setMessage(context
                .getString(R.string.habilita_gps)).setCancelable(false)
                .setPositiveButton(context.getString(R.string.configuracion),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
        builder.setNegativeButton(context.getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog gpsAlert = builder.create();
        gpsAlert.show();
    }

    /**
     * Shown by submitForm when neither price mode is chosen; the only button just dismisses it,
     * and the submit stays cancelled.
     */
    private void showFixedPriceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        builder.setMessage(context
                .getString(R.string.txt_fija_precio)).setCancelable(false)
                .setPositiveButton(context.getString(R.string.txt_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog priceAlert = builder.create();
        priceAlert.show();
    }

    /**
     * Resolves the typed location with Geocoder. It asks for up to 5 matches but uses only the
     * first. It then writes a formatted place back into the field and stores that place and its
     * coordinates in the draft. The call runs on the calling thread, which is the UI thread from
     * submitForm. An IOException is printed and any other exception is logged; in both cases the
     * draft is left as it was.
     */
    private void geocodeAddress() {
        try {           
            try {
                Geocoder coder = new Geocoder(context, Locale.getDefault());
                List<Address> geoResults;
                geoResults = coder.getFromLocationName(locationInput.getText().toString(), 5);

                // With no match only a toast appears, and any coordinates stored by an earlier
                // lookup stay in the draft.
                if (geoResults.size() > 0) {
                    // Builds the place from the thoroughfare, then the feature name unless it
                    // equals the thoroughfare, then the locality, admin area and country. Example:
                    // "Main St", "12", "Springfield", "IL", "USA" gives "Main St 12 Springfield,
                    // IL, USA".
                    String place = (geoResults.get(0).getThoroughfare() != null ? geoResults
                            .get(0).getThoroughfare() + " "
                            : "")
                            + (geoResults.get(0).getFeatureName() != null ? (geoResults
                            .get(0).getFeatureName()
                            .equals(geoResults.get(0).getThoroughfare()) ? ""
                            : geoResults.get(0).getFeatureName())
                            + " "
                            : "")
                            + (geoResults.get(0).getLocality() != null ? geoResults
                            .get(0).getLocality() + ", " : "")
                            + geoResults.get(0).getAdminArea()
                            + ", "
                            + geoResults.get(0).getCountryName();

                    locationInput.setText(place);
                    LatLng coordinates = new LatLng(geoResults.get(0).getLatitude(), geoResults.get(0).getLongitude());
                    // Location keeps the LatLng text form, while latitude and longitude are also
                    // kept as separate numbers, which are what postPublication sends.
                    session.getResidentialSaleDraft().setLocation(coordinates.toString());
                    session.getResidentialSaleDraft().setLatitude(geoResults.get(0).getLatitude());
                    session.getResidentialSaleDraft().setLongitude(geoResults.get(0).getLongitude());
                    // The stored address is exactly the text just put into the field, which is
                    // what submitForm compares against to decide whether to geocode again.
                    session.getResidentialSaleDraft().setAddress(place);

                } else
                    Toast.makeText(
                            context,
                            context.getResources().getText(
                                    R.string.no_sugerencias),
                            Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            Log.e("VentaResidencialFrag", "buscarDireccion: " + ex.getMessage());
        }
    }

    /**
     * Copies the current field texts and spinner ids into the draft without validating them.
     * PublishTask.onPreExecute calls this on the UI thread, so the background step reads a
     * snapshot instead of the views.
     */
    private void saveFormData() {
        try {
            session.getResidentialSaleDraft().setTitle(titleInput.getText().toString());
            session.getResidentialSaleDraft().setCategoryId(categoryId);
            session.getResidentialSaleDraft().setSubcategoryId(subCategoryId);
            session.getResidentialSaleDraft().setDescription(descriptionInput.getText().toString());
            session.getResidentialSaleDraft().setQuantity(quantityInput.getText().toString());
            session.getResidentialSaleDraft().setPrice(priceInput.getText().toString());
            session.getResidentialSaleDraft().setCurrencyId(currencyId);
            session.getResidentialSaleDraft().setQuantityUnitId(quantityId);
            session.getResidentialSaleDraft().setHarvestHour(harvestHourInput.getText().toString());
            // Rebuilds the location text from the stored coordinates. If either coordinate is
            // still null, unboxing it for LatLng throws; the inner catch logs this so the text
            // fields saved above are kept.
            try {
                session.getResidentialSaleDraft().setLatitude(session.getResidentialSaleDraft().getLatitude());
                session.getResidentialSaleDraft().setLongitude(session.getResidentialSaleDraft().getLongitude());
                LatLng coordinates = new LatLng(session.getResidentialSaleDraft().getLatitude(), session.getResidentialSaleDraft().getLongitude());
                session.getResidentialSaleDraft().setLocation(coordinates.toString());
            } catch (Exception ex) {
                Log.e("VentaResidencialFrag", "guardaDatosPantalla: " + ex.getMessage());
            }
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "guardaDatosPantalla: " + e.getMessage());
        }
    }

    /**
     * Category names fill the first spinner; each selection reloads the subcategory spinner for
     * the chosen category.
     */
    private void populateCategorySpinner() {
        ArrayList<String> spinnerContent = catalog.getCategoryNames(false);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, spinnerContent);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(dataAdapter);
    }

    /**
     * Returns a path to an image that fits within width by height. If the decoded bitmap is still
     * larger, it is scaled with FIT and written as JPEG at quality 75 to one fixed file in
     * external storage, and that path is returned. Otherwise, or if anything is thrown, the
     * original path comes back. The fixed file name means each call overwrites the previous
     * result.
     */
    private String resizeImage(String imagePath,int width, int height) {
        String resizedPath = null;
        try {
            Bitmap origBitmap = BitmapScaler.decodeFile(imagePath, width, height,
                    BitmapScaler.ScaleMode.FIT);
            // Example with bounds 800x600: a decoded 1024x768 bitmap is scaled and saved, while a
            // 640x480 one is released and the original path is returned.
            if (origBitmap.getWidth() > width || origBitmap.getHeight() > height) {
                Bitmap scaleBitmap = BitmapScaler.scaleBitmap(origBitmap, width, height,
                        BitmapScaler.ScaleMode.FIT);
                origBitmap = scaleBitmap;
                String root = Environment.getExternalStorageDirectory()
                        .toString();
                File myDir = new File(root + "/TMMFOLDER");
                if (!myDir.exists()) {
                    myDir.mkdir();
                }

                File file = new File(myDir.getAbsolutePath(), "tmp.png");
                resizedPath = file.getAbsolutePath();
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    origBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Frees the bitmap's pixel memory; only the file written above is used afterwards.
                origBitmap.recycle();
            } else {
                origBitmap.recycle();
            }

        } catch (Throwable t) {

        }

        // resizedPath is still null when no resize was needed or an error happened before it was
        // set.
        if (resizedPath != null) {
            return resizedPath;
        } else {
            return imagePath;
        }
    }

    /**
     * Validates the form, geocodes the location when needed and, if nothing failed and the device
     * is online, starts a PublishTask. Each failing check marks its field and overwrites
     * focusView, so focus lands on the last failing field in the order title, description, price,
     * quantity, location, harvest hour. For example, with an empty title and an empty quantity,
     * focus goes to quantity.
     */
    private void submitForm() {
        // A new publication is allowed only when none was started or the last one failed
        if (lastPublishFailed || publishTask == null) {
            // Clears earlier errors first so that only the failures of this attempt are shown.
            titleInput.setError(null);
            descriptionInput.setError(null);
            priceInput.setError(null);
            quantityInput.setError(null);
            locationInput.setError(null);
            View focusView = null;
            boolean cancel = false;

            if (TextUtils.isEmpty(titleInput.getText().toString())) {
                titleInput.setError(getString(R.string.error_field_required));
                focusView = titleInput;
                cancel = true;
            }

            if (TextUtils.isEmpty(descriptionInput.getText().toString())) {
                descriptionInput.setError(getString(R.string.error_field_required));
                focusView = descriptionInput;
                cancel = true;
            }

            // The missing-mode case shows a dialog instead of a field error and does not change
            // focusView.
            if (priceRadio.isChecked() == false
                    && offersRadio.isChecked() == false) {
                showFixedPriceDialog();
                cancel = true;
            }

            // Price and quantity must be whole numbers greater than zero. Anything else, such as
            // "0" or "12.5", gets the required-field error.
            if (priceRadio.isChecked()) {
                if (TextUtils.isEmpty(priceInput.getText().toString())) {
                    priceInput.setError(getString(R.string.error_field_required));
                    focusView = priceInput;
                    cancel = true;
                } else if (!TextUtils.isDigitsOnly(priceInput.getText()) || Integer.parseInt(priceInput.getText()
                        .toString()) <= 0) {
                    priceInput.setError(getString(R.string.error_field_required));
                    focusView = priceInput;
                    cancel = true;
                }
            }

            // Quantity is checked in both price modes, unlike price, which is checked only when
            // priceRadio is on.
            if (TextUtils.isEmpty(quantityInput.getText().toString())) {
                quantityInput.setError(getString(R.string.error_field_required));
                focusView = quantityInput;
                cancel = true;
            } else if (!TextUtils.isDigitsOnly(quantityInput.getText()) || Integer.parseInt(quantityInput
                    .getText().toString()) <= 0) {
                quantityInput.setError(getString(R.string.error_field_required));
                focusView = quantityInput;
                cancel = true;
            }

            if (TextUtils.isEmpty(locationInput.getText().toString())) {
                locationInput.setError(getString(R.string.error_field_required));
                focusView = locationInput;
                cancel = true;
            }

            if (TextUtils.isEmpty(harvestHourInput.getText().toString())) {
                harvestHourInput.setError(getString(R.string.error_field_required));
                focusView = harvestHourInput;
                cancel = true;
            }

            // Only the GPS provider counts here; a device with network location alone still gets
            // the settings dialog and a cancelled submit.
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                showGpsDialog();
                cancel = true;
            }

            // Geocoding runs even when an earlier check cancelled, and it replaces the location
            // text with the formatted place. Once coordinates are stored, later submits skip this
            // step while the location text is still that place.
            if (session.getResidentialSaleDraft().getLatitude() == null || session.getResidentialSaleDraft().getLongitude() == null
                    || !locationInput.getText().toString().equals(session.getResidentialSaleDraft().getAddress())) {
                geocodeAddress();
            }

            // focusView can be null when only the price-mode or GPS dialogs cancelled the submit,
            // so nothing is focused then.
            if (cancel) {
                if (focusView != null)
                    focusView.requestFocus();
            } else {
                if (NetworkUtils.isOnline(context)) {
                    // Assigning the task closes the gate at the top of this method until
                    // showResult or postPublication marks a failure.
                    publishTask = new PublishTask();
                    publishTask.execute((Void) null);
                    // The location and harvest hour are stored as a suggestion as soon as the task
                    // starts, before its result is known, so restoreSavedAddress can offer them
                    // even after a failed publication.
                    catalog.insertSuggestion(locationInput.getText()
                            .toString(), harvestHourInput.getText().toString());
                } else
                    NetworkUtils.showNoConnection(context);
            }
        } else {
            // Reached after a successful publication as well, because showResult leaves
            // publishTask set and the flag false, so further presses only show this toast.
            Toast.makeText(
                    context,context.getResources()
                            .getString(R.string.ya_publicado),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the form: it inflates the layout, binds views, fills the three catalog spinners,
     * wires the listeners, ensures a draft exists, restores the last suggestion and sets the
     * session markers. Everything is inside one try, so an exception is only logged and the
     * returned view may be null or partly wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            context = getActivity();
            view = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.fragment_venta_residencial, null);

            // The catalog must exist before the populate calls below, which read from it.
            catalog = new DatabaseHelper(context);

            quantitySpinner = (Spinner) view.findViewById(R.id.spCantidad);
            currencySpinner = (Spinner) view.findViewById(R.id.spMoneda);
            categorySpinner = (Spinner) view.findViewById(R.id.spCategoria);
            subCategorySpinner = (Spinner) view.findViewById(R.id.spSubCategoria);
            titleInput = (EditText) view.findViewById(R.id.etTitulo);
            descriptionInput = (EditText) view.findViewById(R.id.etDesc);
            quantityInput = (EditText) view.findViewById(R.id.etCantidadDisponible);
            priceInput = (EditText) view.findViewById(R.id.etPrecio);
            harvestHourInput = (EditText) view.findViewById(R.id.etHorarioRecoleccion);
            locationInput = (EditText) view.findViewById(R.id.etUbicacion);
            pricePanel = (RelativeLayout) view.findViewById(R.id.rlPrecio);
            priceRadio = (RadioButton) view.findViewById(R.id.rbPrecio);
            offersRadio = (RadioButton) view.findViewById(R.id.rbOfertas);
            checkLayout = (LinearLayout) view.findViewById(R.id.llCheck);

            LinearLayout btnPickImage = (LinearLayout) view.findViewById(R.id.lyExaminar);
            LinearLayout btnPublish = (LinearLayout) view.findViewById(R.id.lyPublicar);

            btnPickImage.setOnClickListener(this);
            btnPublish.setOnClickListener(this);

            // Adapters are set before the listeners are attached; the id fields stay null until
            // each spinner reports a selection.
            populateCurrencySpinner();
            populateQuantitySpinner();
            populateCategorySpinner();

            quantitySpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View selectedView, int position, long id) {
                            // Example: the third unit in the list, at position 2, gives quantityId
                            // "3".
                            quantityId = String.valueOf(position + 1);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            currencySpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View selectedView, int position, long id) {
                            currencyId = String.valueOf(position + 1);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

            categorySpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View selectedView, int position, long id) {
                            // The id is looked up by the displayed name, and Integer.valueOf needs
                            // that lookup to return a numeric string. The subcategory listener
                            // reads categoryId, so the category has to be resolved first.
                            categoryId = obtainCategoryId(parent.getItemAtPosition(position)
                                    .toString());
                            populateSubCategorySpinner(Integer.valueOf(categoryId));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    // The subcategory is looked up by name within the current category.
                    subCategoryId = obtainSubCategoryId(
                            parent.getItemAtPosition(position).toString(),categoryId);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The price panel follows clicks on the two radios, not check changes, so it only
            // toggles when the user taps one of them.
            priceRadio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (priceRadio.isChecked())
                        pricePanel.setVisibility(View.VISIBLE);

                }
            });

            offersRadio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (offersRadio.isChecked())
                        pricePanel.setVisibility(View.GONE);

                }
            });

            // A draft left from an earlier visit is kept, including its geocoded coordinates and
            // address; only a missing one is replaced by an empty draft.
            if (session.getResidentialSaleDraft() == null) {
                session.setResidentialSaleDraft(new ResidentialSaleDraft());
            }

            titleInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The title is copied into the session's saleTitle on every edit; showResult
                    // clears it after a successful publication.
                    session.setSaleTitle(titleInput.getText()
                            .toString());
                }
            });

            // restoreSavedAddress runs after the draft is ensured. The step and type markers set
            // next are the ones showResult clears after a successful publication.
            restoreSavedAddress();
            session.setSaleStep("RESIDENCIALENTRANDO");
            session.setSaleType("RESIDENCIAL");
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "onCreateView: error " + e.getMessage());
        }

        return view;
    }

    /**
     * Returns null when the lookup throws, and that null then becomes the subcategory id sent with
     * the publication.
     */
    public String obtainSubCategoryId(String subName, String categoryId) {
        String itemId = null;
        try {
            itemId = catalog.getSubcategoryIdByName(subName, categoryId);
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "obtenIdSubCategoria: " + e.getMessage());
        }
        return itemId;
    }

    /**
     * Prefills location and harvest hour from the first saved suggestion. getSuggestions holds a
     * null entry while none is saved, which leaves the fields as they are.
     */
    public void restoreSavedAddress() {
        ArrayList<PickupAddress> addresses = catalog.getSuggestions();
        if (addresses.get(0) != null) {
            // Only the first entry is used; the fields are overwritten even if the user had typed
            // something before this ran.
            locationInput.setText(addresses.get(0).getLocation());
            harvestHourInput.setText(addresses.get(0).getHarvestHour());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called from the category listener each time a category is chosen, replacing the subcategory
     * adapter with that category's names.
     */
    private void populateSubCategorySpinner(int categoryId) {
        ArrayList<String> spinnerContent = catalog.getSubcategoryNames(categoryId);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, spinnerContent);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subCategorySpinner.setAdapter(dataAdapter);
    }

    /**
     * Returns null when the lookup throws, which makes the category listener's Integer.valueOf
     * fail.
     */
    public String obtainCategoryId(String categoryName) {
        String itemId = null;
        try {
            itemId = catalog.getCategoryIdByName(categoryName);
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "obtenIdCategoria: " + e.getMessage());
        }
        return itemId;
    }

    /**
     * Hides the soft keyboard once the activity exists. Any failure is ignored, such as getView
     * returning null after onCreateView failed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(),
                    0);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches by view id. Publish goes through submitForm, and browse opens CargaImagenes with
     * TIPO set to RESIDENCIAL. postPublication reads the picked image from the draft's items,
     * which this fragment never fills itself.
     */
    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.lyPublicar:{
                    try {
                        submitForm();
                    } catch (Exception ex) {
                        Log.e("VentaResidencialFrag", "onClick: lyPublicar " + ex.getMessage());
                    }
                    break;
                }
                case R.id.lyExaminar:{
                    Intent imagePicker;
                    try {
                        imagePicker = new Intent(context, CargaImagenes.class);
                        imagePicker.putExtra("TIPO", "RESIDENCIAL");
                        startActivity(imagePicker);
                    } catch (Exception ex) {
                        Log.e("VentaResidencialFrag", "onClick: " + ex.getMessage());
                    }
                    break;
                }
                default:
            }
        }catch(Exception ex){
            Log.e("VentaResidencialFrag", "onClick: " + ex.getMessage());
        }

    }

    /**
     * An inner, non-static task so it can reach the fragment's fields. onPreExecute saves the form
     * on the UI thread, doInBackground posts it, and onPostExecute reports the result back on the
     * UI thread.
     */
    public class PublishTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute (){
            try {
                // Must finish before doInBackground, because it reads the EditTexts, which the
                // background thread reads only through the draft (apart from priceRadio and
                // priceInput in postPublication).
                saveFormData();
            }
            catch(Exception ex){
                Log.e("VentaResidencialFrag", "onPreExecute: guardaDatosPantalla "+ex.getMessage());
            }
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; network calls in postPublication and uploadImage need that.
            return publish(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showResult(success);
        }

        @Override
        protected void onCancelled() {
            // Clearing the task reopens the gate in submitForm.
            publishTask = null;
        }

        /**
         * On success, clears the draft and the session markers so the next sale starts empty. On
         * failure, it sets the flag so that submitForm accepts another attempt. It uses context
         * and getString, so the fragment must still be attached when it runs.
         */
        protected void showResult(final Boolean success){
            if (success) {
                Toast.makeText(context,
                        getString(R.string.publica_OK),Toast.LENGTH_LONG).show();
                session.setResidentialSaleDraft(null);
                session.setSaleStep(null);
                session.setSaleTitle(null);
                session.setSaleType(null);
            } else {
                // A refused or failed publication may be sent again.
                lastPublishFailed = true;
                Toast.makeText(
                        context,
                        getString(R.string.reintentar),
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Resets the failure flag and then maps the outcome to a Boolean: false when
         * postPublication returns false or anything throws, true only when the server confirmed
         * success.
         */
        protected Boolean publish(Void... params){
            try {
                lastPublishFailed=false;
                boolean published = postPublication();
                if (!published)
                    return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Uploads the first image if there is one, then posts the publication as a form-encoded body
     * to the resource URL, with a 15 s connect timeout and a 10 s read timeout. The result is true
     * only for HTTP 200 with a JSON reply whose "success" is true. Any exception is logged, sets
     * the flag and yields false. The only exception that can leave the method comes from closing
     * the reader in finally.
     */
    private Boolean postPublication() throws IOException {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String line = null;
        Boolean success = false;
        try {
            URL url = new URL(getString(R.string.URL_PUBLICACION_RESIDENCIAL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            String image = null;

            // Only the first item is sent. A GALERIA item is first fitted within 800x600, and
            // other sources are uploaded from their stored path. Any failure leaves image null and
            // the publication is still posted.
            if (session.getResidentialSaleDraft().getItems() != null) {
                try {
                    if (session.getResidentialSaleDraft().getItems().get(0).getSource()
                            .equals("GALERIA")) {
                        image = uploadImage(resizeImage(session.getResidentialSaleDraft()
                                .getItems().get(0).getPath(),800,600));
                    } else
                        image = uploadImage(session.getResidentialSaleDraft().getItems()
                                .get(0).getPath());
                } catch (Exception ex) {
                    image = null;
                    Log.e("VentaResidencialFrag", "callPublicar: " + ex.getMessage());
                }
            }

            Uri.Builder builder = null;
            // The two bodies differ only in the price fields. Price mode sends type_price
            // enable_price with simple_price_input and choose-currency, while offers mode sends
            // get_offers and neither of those fields. The price here is read from priceInput, not
            // from the draft.
            if (priceRadio.isChecked()) {
                builder = new Uri.Builder()
                        .appendQueryParameter("id_user", session.getUserId())
                        .appendQueryParameter("choose-category", session.getResidentialSaleDraft().getCategoryId())
                        .appendQueryParameter("choose-subcategory", session.getResidentialSaleDraft().getSubcategoryId())
                        .appendQueryParameter("publication-title",
                                session.getResidentialSaleDraft().getTitle())
                        .appendQueryParameter("description",
                                session.getResidentialSaleDraft().getDescription())
                        .appendQueryParameter("quantity-available",
                                session.getResidentialSaleDraft().getQuantity())
                        .appendQueryParameter("choose-unit-quantity",
                                session.getResidentialSaleDraft().getQuantityUnitId())
                        .appendQueryParameter("type_price", "enable_price")
                        .appendQueryParameter("simple_price_input",
                                priceInput.getText().toString())
                        .appendQueryParameter("choose-currency",
                                session.getResidentialSaleDraft().getCurrencyId())
                        .appendQueryParameter("location",
                                session.getResidentialSaleDraft().getAddress())
                        .appendQueryParameter("locationLat",
                                String.valueOf(session.getResidentialSaleDraft().getLatitude()))
                        .appendQueryParameter("locationLon",
                                String.valueOf(session.getResidentialSaleDraft().getLongitude()))
                        .appendQueryParameter("harvest_hour",
                                String.valueOf(session.getResidentialSaleDraft().getHarvestHour()))
                        .appendQueryParameter("img", image);

            } else {
                builder = new Uri.Builder()
                        .appendQueryParameter("id_user", session.getUserId())
                        .appendQueryParameter("choose-category", session.getResidentialSaleDraft().getCategoryId())
                        .appendQueryParameter("choose-subcategory", session.getResidentialSaleDraft().getSubcategoryId())
                        .appendQueryParameter("publication-title",
                                session.getResidentialSaleDraft().getTitle())
                        .appendQueryParameter("description",
                                session.getResidentialSaleDraft().getDescription())
                        .appendQueryParameter("quantity-available",
                                session.getResidentialSaleDraft().getQuantity())
                        .appendQueryParameter("choose-unit-quantity",
                                session.getResidentialSaleDraft().getQuantityUnitId())
                        .appendQueryParameter("type_price", "get_offers")
                        .appendQueryParameter("location",
                                session.getResidentialSaleDraft().getAddress())
                        .appendQueryParameter("locationLat",
                                String.valueOf(session.getResidentialSaleDraft().getLatitude()))
                        .appendQueryParameter("locationLon",
                                String.valueOf(session.getResidentialSaleDraft().getLongitude()))
                        .appendQueryParameter("harvest_hour",
                                String.valueOf(session.getResidentialSaleDraft().getHarvestHour()))
                        .appendQueryParameter("img", image);
            }

            // Gives the percent-encoded "key=value&key=value" text that forms the request body.
            String query = builder.build().getEncodedQuery();

            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the reply; connect has no further effect once the output
            // stream is open.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();

            // For any other status the body is not read and success stays false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject reply = new JSONObject(response.toString());
                // A reply without a boolean "success" key throws JSONException, which the catch
                // below turns into false with the flag set.
                success = reply.getBoolean("success");
                if (success) {
                    success = true;
                }
            } else {
                System.out.println("POST request not worked");
            }
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "callPublicar: error "+e.getMessage());
            // The flag lets submitForm start another PublishTask; showResult also sets it for a
            // non-200 status or a reply with success false.
            lastPublishFailed=true;
        } finally {
            if (reader != null) {
                reader.close();
            }

        }
        return success;
    }

    /**
     * Decodes the file at the given path, re-encodes it as JPEG at quality 100 and Base64 with
     * DEFAULT flags, which add line breaks, then posts it as img together with a file name. It
     * returns the "url" field of the JSON reply, or null for a non-200 status or any exception.
     * Only an exception from closing the reader in finally escapes.
     */
    private String uploadImage(String image) throws IOException {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String line = null;
        String url=null;
        try {
            URL uploadUrl = new URL(getString(R.string.URL_SUBE_IMAGEN));
            conn = (HttpURLConnection) uploadUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

//Compressing Image
            Bitmap bitmap = BitmapFactory.decodeFile(image);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,100, baos);
            byte[] jpegBytes = baos.toByteArray();
            image = Base64.encodeToString(jpegBytes, Base64.DEFAULT);
            // The name comes from the draft's first item path, not from the path passed in, so a
            // resized temporary file is still uploaded under the original name. Example:
            // "/sdcard/DCIM/My Photo.jpg" becomes "My Photo.jpg" after the last slash and
            // "MyPhoto.jpg" once whitespace is removed.
            String nombreArchivo = session.getResidentialSaleDraft().getItems().get(0).getPath();
            nombreArchivo = nombreArchivo.substring(nombreArchivo.lastIndexOf("/") + 1);
            nombreArchivo=nombreArchivo.replaceAll("\\s","");
            Uri.Builder builder = null;
            builder = new Uri.Builder()
                    .appendQueryParameter("img", image)
                    .appendQueryParameter("nombre_img", nombreArchivo);
            Log.e("VentaResidencialFrag", "callSubeImagen: nombreArchivo: "+nombreArchivo);
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                Log.e("VentaResidencialFrag", "The response is: " + response.toString());
                JSONObject reply = new JSONObject(response.toString());
                // getString throws when the reply has no "url" key, so the catch leaves url null.
                url = reply.getString("url");

            } else {
                System.out.println("POST request not worked");
            }
        } catch (Exception e) {
            Log.e("VentaResidencialFrag", "callSubeImagen: error "+e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }

        }

        // postPublication sends this value as img, so a null here means the publication goes out
        // without an uploaded image.
        return url;
    }
}
