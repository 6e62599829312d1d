/*
 * Checks the two log-in fields, then runs LoginTask, a FormTask that sends the e-mail and password
 * to URL_LOGIN and keeps the JSON answer. loginTask also acts as a lock: attemptLogin starts
 * nothing while it is set, and onPostExecute clears it first, so another try is possible whatever
 * the outcome. On success the answer's fields go into UserPrefs and AppState, then MainActivity
 * starts and this screen finishes. Otherwise the server's message or a generic retry toast is
 * shown. The other three links open RegisterActivity or AvisoPrivacidad.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.vellelio.scrapital.servicios.FormTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;
import com.vellelio.scrapital.utilidades.UserPrefs;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Log-in screen: posts the e-mail (or user name) and password, keeps the session in UserPrefs and
 * AppState as SplashScreen reads it on the next start, and opens the main screen. It also leads to
 * registration and to the privacy notice and terms pages.
 */
public class LoginActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private EditText emailField;
    private EditText passwordField;
    /**
     * Set when a request starts and cleared in onPostExecute; while it is set, further taps on the
     * log-in button are ignored.
     */
    private LoginTask loginTask = null;

    /**
     * Assigned in onCreate; the task and the network checks use it after that.
     */
    Context context = null;

    /**
     * Does nothing while a task is running. Both fields are required.
     */
    private void attemptLogin() {
        if (loginTask == null) {
            // Clears errors left by the previous attempt, so only the current problem is shown.
            emailField.setError(null);
            passwordField.setError(null);

            // The e-mail is trimmed but the password is not, so spaces typed in a password are
            // sent as they are.
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();

            // Checks stop at the first failure: with both fields empty, only the e-mail field gets
            // the error and the focus.
            if (TextUtils.isEmpty(email)) {
                emailField.setError(getString(R.string.error_field_required));
                emailField.requestFocus();
            } else if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.error_field_required));
                passwordField.requestFocus();
            } else if (NetworkUtils.isNetworkAvailable(context)) {
                loginTask = new LoginTask(email, password);
                loginTask.execute((Void) null);
            } else {
                NetworkUtils.showNoInternetDialog(context);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                attemptLogin();
                break;
            case R.id.txtRegistro:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.txtAviso:
                // Both links open the same activity; the PAGINA extra, "aviso" or "terminos",
                // picks the page it shows.
                startActivity(new Intent(this, AvisoPrivacidad.class).putExtra("PAGINA", "aviso"));
                break;
            case R.id.txtTerminos:
                startActivity(new Intent(this, AvisoPrivacidad.class).putExtra("PAGINA", "terminos"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the layout is set, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);

        // RegisterActivity passes the e-mail just registered.
        if (getIntent().getStringExtra("email") != null) {
            emailField.setText(getIntent().getStringExtra("email"));
        }

        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.txtRegistro).setOnClickListener(this);
        findViewById(R.id.txtAviso).setOnClickListener(this);
        findViewById(R.id.txtTerminos).setOnClickListener(this);
    }

    /**
     * Posts the form; onPostExecute keeps the session and opens MainActivity, or shows the
     * server's message on the password field.
     */
    public class LoginTask extends FormTask {

        private final String email;
        private final String password;
        private JSONObject answer = null;

        LoginTask(String email, String password) {
            // FormTask gets the activity and the string resource that holds the log-in address.
            super(LoginActivity.this, R.string.URL_LOGIN);
            this.email = email;
            this.password = password;
        }

        @Override
        protected Uri.Builder form() {
            // The two values become form fields named email and password in the request FormTask
            // sends.
            return new Uri.Builder().appendQueryParameter("email", email).appendQueryParameter("password", password);
        }

        @Override
        protected void read(JSONObject answer) {
            // Kept for onPostExecute. If success arrives without an answer, answer.getString
            // throws and the catch only logs.
            this.answer = answer;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before anything else, so even a failed parse or a server error leaves the
            // screen ready for another attempt.
            loginTask = null;
            try {
                if (success) {
                    // Every key is required. getString throws JSONException on a missing key,
                    // which skips the saving and the navigation and only logs.
                    String userId = answer.getString("id_user");
                    String sessionId = answer.getString("session_id");
                    String username = answer.getString("username");
                    String userEmail = answer.getString("email");
                    String newMaps = answer.getString("new_maps");
                    // promo_date is read as a boolean and kept as the text "true" or "false".
                    String datePromo = String.valueOf(answer.getBoolean("promo_date"));

                    // The same keys SplashScreen copies into AppState on the next start.
                    UserPrefs.setUserId(context, userId);
                    // The stored password is the one typed here. The stored e-mail is the one from
                    // the answer, which can differ from the typed text.
                    UserPrefs.setSessionId(context, sessionId);
                    UserPrefs.setPassword(context, password);
                    UserPrefs.setEmail(context, userEmail);
                    UserPrefs.setUsername(context, username);
                    UserPrefs.setNewMaps(context, newMaps);
                    UserPrefs.setDatePromo(context, datePromo);

                    AppState appState = AppState.getInstance();
                    // The device's default locale as text, e.g. "es_MX", taken at log-in time.
                    appState.setLocale(Locale.getDefault().toString());
                    appState.setUserId(userId);
                    appState.setSessionId(sessionId);
                    appState.setPassword(password);
                    appState.setEmail(userEmail);
                    appState.setUsername(username);
                    appState.setDeviceId(newMaps);
                    appState.setSubject(datePromo);
                    // A real log-in turns guest mode off, stored as the string "false".
                    appState.setGuestMode("false");

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish() takes the log-in screen off the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                } else if (message != null) {
                    // A server message that comes without success is shown as the password field's
                    // error, and that field gets the focus.
                    passwordField.setError(message);
                    passwordField.requestFocus();
                } else {
                    // With neither success nor a message, only a generic retry toast appears.
                    Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("LoginActivity", "onPostExecute: " + e.getMessage());
            }
        }
    }
}
