/*
 * Shows and edits the signed-in user's account profile: name, address, country, state, zip code,
 * phone and company. onCreateView builds the form, fills the country and state spinners from the
 * local DatabaseHelper catalog, and starts ProfileLoadTask, which posts the user id to the profile
 * service in the background and, on success, copies the returned values into the form through
 * fillFields and sets profileLoaded. The save button calls submitAccount, which validates the
 * inputs and starts AccountSaveTask; that task posts the form plus session credentials through
 * postAccountData and reports the outcome in a toast. The profileLoaded flag decides whether the
 * save request carries update_data, and the saveTask field makes a second submit a no-op while one
 * save is running.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

public class AccountFragment extends Fragment {

    private Spinner countrySpinner, stateSpinner;
    private EditText nameField, lastNameField, cityField, address1Field, address2Field, zipField, phoneField, companyField, otherStateField;
    /**
     * Written by the spinner listeners in onCreateView; each is set back to null when its
     * spinner's placeholder item is picked, and submitAccount treats null as "nothing chosen".
     */
    private String selectedState, selectedCountry;
    private TextInputLayout otherStatesLayout;
    /**
     * Non-null only while a save is in flight; submitAccount returns early in that case, and the
     * task clears the field in onPostExecute or onCancelled.
     */
    private AccountSaveTask saveTask = null;
    private ProfileLoadTask profileTask = null;
    private DatabaseHelper catalog;
    /**
     * Supplies the user id, email, password and locale that both requests send to the server.
     */
    AppState session = AppState.getInstance();

    /*Campos de texto a llenar*/
    private String name = null;
    /**
     * These profile values are written by fetchAccountData on the ProfileLoadTask worker thread
     * and read by fillFields on the UI thread. country and state arrive from the server as codes,
     * and fillFields replaces them with catalog names.
     */
    private String lastName = null;
    private String country = null;
    private String state = null;
    private String city = null;
    private String address1 = null;
    private String address2 = null;
    private String zipCode = null;
    private String phone = null;
    private String company = null;
    /**
     * Holds the state spinner, which is visible only when the country is "Mexico"; for any other
     * country, otherStatesLayout with a free-text state field is shown instead.
     */
    private LinearLayout statesLayout = null;
    /**
     * Taken from getActivity in onCreateView and used afterwards by the tasks, dialogs and toasts;
     * it is null until onCreateView has run.
     */
    Context context;


    /**
     * Becomes true only after ProfileLoadTask succeeds; postAccountData then adds update_data=true
     * to the save request.
     */
    private boolean profileLoaded = false;

    /**
     * fillFields later looks up the loaded country by its name in this adapter, so the spinner
     * entries are the names that catalog.getCountryName returns.
     */
    private void populateCountries() {
        ArrayList<String> countries = catalog.getCountryNames();
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
    }

    /**
     * Same pattern for states; fillFields selects the loaded state by the name from
     * catalog.getStateName.
     */
    private void populateStates() {
        ArrayList<String> stateNames = catalog.getStateNames();
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, stateNames);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);
    }

    /**
     * Runs fetchAccountData off the UI thread. Any exception is turned into false, so a failed
     * load leaves the form empty and profileLoaded false.
     */
    public class ProfileLoadTask extends AsyncTask<Void, Void, Boolean> {

        ProfileLoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return fetchAccountData();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            profileTask = null;

            // fillFields touches views, so it runs here on the UI thread. profileLoaded is set
            // only after the fields are filled, so a save sent before the load finishes goes out
            // without update_data.
            if (success) {
                fillFields();
                profileLoaded = true;
            }
        }

        @Override
        protected void onCancelled() {
            profileTask = null;
        }
    }

    /**
     * Holds a snapshot of the form values taken at submit time, so edits made while the request is
     * running do not change what is sent.
     */
    public class AccountSaveTask extends AsyncTask<Void, Void, Boolean> {

        private final String name;
        private final String lastName;
        private final String country;
        private final String state;
        private final String city;
        private final String address1;
        private final String address2;
        private final String zipCode;
        private final String phone;
        private final String company;

        AccountSaveTask(String name, String lastName, String country, String state, String city,
                        String address1, String address2, String zipCode, String phone,
                        String company) {
            this.name = name;
            this.lastName = lastName;
            this.country = country;
            this.state = state;
            this.city = city;
            this.address1 = address1;
            this.address2 = address2;
            this.zipCode = zipCode;
            this.phone = phone;
            this.company = company;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return postAccountData(this.name, this.lastName, this.country, this.state,
                        this.city, this.address1, this.address2, this.zipCode, this.phone,
                        this.company);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared before the toast, so the user can submit again right after a
            // success or a failure.
            saveTask = null;

            if (success) {
                Toast.makeText(context, context.getString(R.string.guarda_OK), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.reintentar), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            saveTask = null;
        }
    }

    /**
     * Sends the account form as a URL-encoded POST body and returns the boolean "success" field of
     * the JSON reply. A non-200 status or any exception inside the try gives false. Only an
     * IOException from closing the reader in finally reaches the caller, where the task turns it
     * into false. The connect timeout is 15 s and the read timeout is 10 s.
     */
    private Boolean postAccountData(String name, String lastName, String country, String state,
                                    String city, String address1, String address2, String zipCode,
                                    String phone, String company) throws IOException {
        boolean success = false;
        BufferedReader reader = null;

        try {
            Uri.Builder builder;

            // Defined URL  where to send data
            URL url = new URL(context.getString(R.string.URL_MI_CUENTA));

            // Send POST data request
            URLConnection conn;
            conn = url.openConnection();
            HttpURLConnection hcon = (HttpURLConnection) conn;
            hcon.setReadTimeout(10000);
            hcon.setConnectTimeout(15000);
            hcon.setRequestMethod("POST");
            hcon.setDoInput(true);
            hcon.setDoOutput(true);

            // Both branches send the same fields. The only difference is update_data=true, added
            // when a profile was loaded first; a null company is sent as an empty string in either
            // case.
            if (profileLoaded) {
                // Construct parameters
                builder = new Uri.Builder()
                        .appendQueryParameter("id_user", session.getUserId())
                        .appendQueryParameter("email", session.getEmail())
                        .appendQueryParameter("password", session.getPassword())
                        .appendQueryParameter("name", name)
                        .appendQueryParameter("lastname", lastName)
                        .appendQueryParameter("contries", country)
                        .appendQueryParameter("states", state)
                        .appendQueryParameter("city", city)
                        .appendQueryParameter("language", session.getLocale())
                        .appendQueryParameter("address", address1)
                        .appendQueryParameter("address2", address2)
                        .appendQueryParameter("zipcode", zipCode)
                        .appendQueryParameter("phone", phone)
                        .appendQueryParameter("company", (company == null) ? "" : company)
                        .appendQueryParameter("update_data", "true");
            } else {
                builder = new Uri.Builder()
                        .appendQueryParameter("id_user", session.getUserId())
                        .appendQueryParameter("email", session.getEmail())
                        .appendQueryParameter("password", session.getPassword())
                        .appendQueryParameter("name", name)
                        .appendQueryParameter("lastname", lastName)
                        .appendQueryParameter("contries", country)
                        .appendQueryParameter("states", state)
                        .appendQueryParameter("city", city)
                        .appendQueryParameter("language", session.getLocale())
                        .appendQueryParameter("address", address1)
                        .appendQueryParameter("address2", address2)
                        .appendQueryParameter("zipcode", zipCode)
                        .appendQueryParameter("phone", phone)
                        .appendQueryParameter("company", (company == null) ? "" : company);
            }

            // getEncodedQuery yields "id_user=...&email=...&..." with each value percent-encoded,
            // so spaces or '&' inside a value cannot break it into extra parameters. That string
            // is the request body.
            String query = builder.build().getEncodedQuery();

            // Open connection for sending data
            OutputStream os = hcon.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is written and the streams are closed before the status is read;
            // getResponseCode then completes the exchange and blocks until the server answers.
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            int responseCode = hcon.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                // Reply lines are joined without separators, which leaves the JSON text parseable.
                StringBuffer out = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();

                JSONObject jObject = new JSONObject(out.toString());

                // getBoolean throws if "success" is missing or not a boolean; the catch below logs
                // it, and the method returns false.
                success = jObject.getBoolean("success");

            } else {
                System.out.println("POST request not worked");
            }
        } catch (Exception e) {
            Log.e("miCuentaFragment", "callMicuentaService: error " + e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return success;
    }

    /**
     * Pass true to prompt for a country, false to prompt for a state. The dialog's only button
     * dismisses it; it changes no state.
     */
    private void showSelectionAlert(boolean country) {

        String message = null;

        if (country) {
            message = context.getResources().getString(R.string.selecc_pais);
        } else {
            message = context.getResources().getString(R.string.selecc_estado);
        }

        new AlertDialog.Builder(context)
                .setTitle("Scrapital")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Validates the account form. If there are errors (missing fields, invalid
     * zip code, no country or state selected), they are shown and nothing is
     * sent; otherwise the account data is saved in the background.
     */
    private void submitAccount() {
        // A save is already running, so this click is ignored.
        if (saveTask != null) {
            return;
        }

        // Reset errors.
        nameField.setError(null);
        lastNameField.setError(null);
        cityField.setError(null);
        address1Field.setError(null);
        address2Field.setError(null);
        zipField.setError(null);
        phoneField.setError(null);
        companyField.setError(null);
        otherStateField.setError(null);

        try {
            // Store values at the time of the save attempt.
            String nameV = nameField.getText().toString();
            String lastNameV = lastNameField.getText().toString();
            String stateV = "";
            String cityV = cityField.getText().toString();
            String address1V = address1Field.getText().toString();
            String address2V = address2Field.getText().toString();
            String zipV = zipField.getText().toString();
            String phoneV = phoneField.getText().toString();
            String companyV = companyField.getText().toString();

            // Every failing check sets cancel and overwrites focusView, so the last failure in
            // check order gets focus. For example, with both name and phone empty, focus goes to
            // the phone field.
            boolean cancel = false;
            View focusView = null;

            if (TextUtils.isEmpty(nameV)) {
                nameField.setError(getString(R.string.error_field_required));
                focusView = nameField;
                cancel = true;
            }

            if (TextUtils.isEmpty(lastNameV)) {
                lastNameField.setError(getString(R.string.error_field_required));
                focusView = lastNameField;
                cancel = true;
            }


            if (TextUtils.isEmpty(cityV)) {
                cityField.setError(getString(R.string.error_field_required));
                focusView = cityField;
                cancel = true;
            }


            if (TextUtils.isEmpty(address1V)) {
                address1Field.setError(getString(R.string.error_field_required));
                focusView = address1Field;
                cancel = true;
            }


            // The zip checks run in order and report only the first problem. "" is required, "123"
            // is under 5 characters, and "12a45" passes the length check but fails the digits-only
            // regex. There is no upper length limit.
            if (TextUtils.isEmpty(zipV)) {
                zipField.setError(getString(R.string.error_field_required));
                focusView = zipField;
                cancel = true;
            } else if (zipField.getText().toString().length() < 5) {
                zipField.setError(getString(R.string.error_5_caracteres));
                focusView = zipField;
                cancel = true;
            } else if (!zipField.getText().toString().matches("[0-9]+")) {
                zipField.setError(getString(R.string.error_solo_numeros));
                focusView = zipField;
                cancel = true;
            }


            if (TextUtils.isEmpty(phoneV)) {
                phoneField.setError(getString(R.string.error_field_required));
                focusView = phoneField;
                cancel = true;
            }


            // selectedCountry is null when the placeholder item, or nothing yet, is selected.
            if (selectedCountry == null) {
                showSelectionAlert(true);
                focusView = countrySpinner;
                cancel = true;
            } else {

                if (TextUtils.isEmpty(selectedCountry)) {
                    showSelectionAlert(true);
                    focusView = countrySpinner;
                    cancel = true;
                }

                // For any country other than "Mexico", the state comes from the free-text field.
                // For "Mexico", the spinner's state name is converted to a code through the
                // catalog.
                if (!selectedCountry.equals("Mexico")) {
                    if (TextUtils.isEmpty(otherStateField.getText().toString())) {
                        otherStateField.setError(getString(R.string.error_field_required));
                        focusView = otherStateField;
                        cancel = true;
                    } else {
                        // selectedState keeps the value last picked in the state spinner.
                        stateV = otherStateField.getText().toString();
                    }
                } else {
                    if (TextUtils.isEmpty(selectedState)) {
                        showSelectionAlert(false);
                        focusView = stateSpinner;
                        cancel = true;
                    } else {
                        stateV = catalog.getStateCode(selectedState);
                    }
                }
            }

            // Every branch that sets cancel also sets focusView, so focusView is non-null here
            // whenever cancel is true.
            if (cancel) {
                // There was an error; focus the last field that failed.
                focusView.requestFocus();
            } else if (NetworkUtils.isNetworkAvailable(context)) {
                // The country is converted from its displayed name to a code here, just as the
                // Mexican state was above.
                saveTask = new AccountSaveTask(nameV, lastNameV, catalog.getCountryCode(selectedCountry), stateV, cityV, address1V,
                        address2V, zipV, phoneV, companyV);
                saveTask.execute((Void) null);
            } else {
                NetworkUtils.showNoNetworkMessage(context);
            }
        } catch (Exception e) {
            Log.e("miCuentaFragment", "attemptMyAccount: " + e.getMessage());
        }
    }

    /**
     * Posts only id_user and returns true only if the reply is HTTP 200, has success=true and
     * contains all ten profile fields. Those values go into this fragment's fields rather than
     * into the return value, and ProfileLoadTask hands them to fillFields.
     */
    private Boolean fetchAccountData() throws IOException {
        boolean data = false;
        BufferedReader reader = null;

        try {
            // Defined URL  where to send data
            URL url = new URL(getString(R.string.URL_MI_CUENTA_OBTEN_DATOS));

            // Send POST data request
            URLConnection conn;
            conn = url.openConnection();
            HttpURLConnection hcon = (HttpURLConnection) conn;
            hcon.setReadTimeout(10000);
            hcon.setConnectTimeout(15000);
            hcon.setRequestMethod("POST");
            hcon.setDoInput(true);
            hcon.setDoOutput(true);

            // Construct parameters
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", session.getUserId());

            String query = builder.build().getEncodedQuery();

            // Open connection for sending data
            OutputStream os = hcon.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            int responseCode = hcon.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuffer out = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();

                JSONObject jObject = new JSONObject(out.toString());

                // getString throws JSONException for any missing key; the inner catch logs it and
                // leaves data false, so fillFields is not called.
                if (jObject.getBoolean("success")) {
                    try {
                        name = jObject.getString("name");
                        lastName = jObject.getString("lastname");
                        address1 = jObject.getString("user_address1");
                        address2 = jObject.getString("user_address2");
                        phone = jObject.getString("user_phone");
                        country = jObject.getString("user_country");
                        state = jObject.getString("user_state");
                        city = jObject.getString("user_city");
                        zipCode = jObject.getString("user_zip_code");
                        company = jObject.getString("user_company");

                        data = true;
                    } catch (JSONException e) {
                        Log.e("miCuentaFragment", "callObtenDatosMicuentaService: no regreso datos el servicio");
                    }
                }

            } else {
                System.out.println("POST request not worked");
            }
        } catch (Exception e) {
            Log.e("miCuentaFragment", "callObtenDatosMicuentaService: error " + e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mi_cuenta, container, false);
        // context and catalog are set before the try, so populateCountries, populateStates and the
        // tasks can use them.
        context = getActivity();
        catalog = new DatabaseHelper(context);

        try {
            LayoutInflater activityInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view built here, with no parent, is the one whose widgets are looked up below
            // and the one returned.
            rootView = activityInflater.inflate(R.layout.fragment_mi_cuenta, null);

            statesLayout = (LinearLayout) rootView.findViewById(R.id.lyEstados);

            nameField = (EditText) rootView.findViewById(R.id.txtNombre);
            lastNameField = (EditText) rootView.findViewById(R.id.txtApellidos);
            countrySpinner = (Spinner) rootView.findViewById(R.id.spPais);
            stateSpinner = (Spinner) rootView.findViewById(R.id.spEstado);
            cityField = (EditText) rootView.findViewById(R.id.txtCiudad);
            address1Field = (EditText) rootView.findViewById(R.id.txtDir1);
            address2Field = (EditText) rootView.findViewById(R.id.txtDir2);
            zipField = (EditText) rootView.findViewById(R.id.txtCP);
            phoneField = (EditText) rootView.findViewById(R.id.txtTelefono);
            companyField = (EditText) rootView.findViewById(R.id.txtEmpresa);

            otherStatesLayout = (TextInputLayout) rootView.findViewById(R.id.txtIEstadosOtros);

            otherStateField = (EditText) rootView.findViewById(R.id.etEstadosOtro);

            populateCountries();
            populateStates();

            // The load starts after both spinners have adapters, because fillFields selects the
            // loaded country and state inside those adapters.
            profileTask = new ProfileLoadTask();
            profileTask.execute((Void) null);

            //captura el valor del spinner
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Layout visibility is switched before the placeholder check, so choosing the
                    // placeholder shows the free-text state field. Only then is selectedCountry
                    // cleared to null.
                    selectedCountry = parent.getItemAtPosition(pos).toString();

                    if (selectedCountry.equals("Mexico")) {
                        statesLayout.setVisibility(View.VISIBLE);
                        otherStatesLayout.setVisibility(View.GONE);
                    } else {
                        statesLayout.setVisibility(View.GONE);
                        otherStatesLayout.setVisibility(View.VISIBLE);
                    }

                    // An item whose text equals the selecc_pais string counts as no selection.
                    if (selectedCountry.equals(context.getResources().getString(R.string.selecc_pais))) {
                        selectedCountry = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            //captura el valor del spinner
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // An item equal to the selecc_estado string counts as no state chosen;
                    // submitAccount then shows the state alert for Mexico.
                    selectedState = parent.getItemAtPosition(pos).toString();

                    if (selectedState.equals(context.getResources().getString(R.string.selecc_estado))) {

                        selectedState = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });

            Button saveButton = (Button)
                    rootView.findViewById(R.id.btnEnviarDatosCuenta);
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // All validation and the network call are started from submitAccount.
                    submitAccount();
                }
            });

        } catch (Exception e) {
            Log.e("miCuentaFragment", "onCreateView: error " + e.getMessage());
        }

        return rootView;
    }

    /**
     * Must run on the UI thread. The state field gets the raw state value before it is turned into
     * a name, and the spinners are then selected by the names returned from the catalog.
     */
    public void fillFields() {
        nameField.setText(name);
        lastNameField.setText(lastName);
        otherStateField.setText(state);
        cityField.setText(city);
        address1Field.setText(address1);
        address2Field.setText(address2);
        zipField.setText(zipCode);
        phoneField.setText(phone);
        companyField.setText(company);
        // From here on, country and state hold display names instead of codes, matching the
        // spinner entries.
        country = catalog.getCountryName(country);
        state = catalog.getStateName(state);

        if (country.equals("Mexico")) {
            statesLayout.setVisibility(View.VISIBLE);
            otherStatesLayout.setVisibility(View.GONE);
        } else {
            statesLayout.setVisibility(View.GONE);
            otherStatesLayout.setVisibility(View.VISIBLE);
        }

        // Each spinner selection has its own try, so a failure finding the country still lets the
        // state be selected.
        try {
            ArrayAdapter myAdap = (ArrayAdapter) countrySpinner.getAdapter();
            int spinnerPosition = myAdap.getPosition(country);
            countrySpinner.setSelection(spinnerPosition);
        } catch (Exception e) {
            Log.e("miCuentaFragment", "llenaCampos: " + e.getMessage());
        }

        try {
            ArrayAdapter myAdap = (ArrayAdapter) stateSpinner.getAdapter();
            int spinnerPosition = myAdap.getPosition(state);
            stateSpinner.setSelection(spinnerPosition);
        } catch (Exception e) {
            Log.e("miCuentaFragment", "llenaCampos: " + e.getMessage());
        }
    }

    // Hides the soft keyboard.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token of the fragment's root view is used to close the keyboard; any
            // exception is printed and not rethrown.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
