/*
 * Runs a sign-up screen that checks the user's name, email, password and optional foundation
 * details, then posts them to a web service and shows the reply. A tap on the register button or
 * the password field's enter action calls attemptRegister. It validates locally, checks
 * connectivity, shows the progress view and starts a RegisterTask. The task calls registerUser off
 * the UI thread, which returns the reply's success flag and stores per-field server messages in
 * activity fields. onResult then either opens LoginActivity or puts those messages on the matching
 * fields. The registerTask field blocks a second attempt while one is running.
 */
package com.vellelio.scrapital;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also serves as the contacts loader callback, turning the device profile's email rows into
 * suggestions for the email field.
 */
public class RegisterActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener {

   /**
    * Set only by the two checkbox listeners, which keep at most one of these flags true. Their
    * values are copied into each RegisterTask.
    */
   private boolean isInstitution;
   private boolean isFoundation;
   /**
    * Server messages for each field, written by registerUser on the worker thread and read by
    * onResult on the UI thread. A null or empty value means no message for that field.
    */
   private String errorEmail;
   private String errorUsername;
   private String errorPassword;
   private String errorFoundationName;
   private String errorFoundationWebsite;
   
    
   private AutoCompleteTextView emailField;
   private EditText usernameField;
   private EditText passwordField;
   private EditText foundationNameField;
   private EditText foundationDescriptionField;
   private EditText foundationWebsiteField;
   
    private View formView;
    private View progressView;
    
    /**
     * Non-null while a registration request is in flight. attemptRegister does nothing while it is
     * set, and onResult and onCancelled clear it.
     */
    private RegisterActivity.RegisterTask registerTask = null;
    
    CheckBox institutionCheckBox = null;
    CheckBox foundationCheckBox = null;
    LinearLayout foundationLayout = null;
    
    /**
     * Assigned in onCreate and used to build every dialog, so dialogs only work after onCreate has
     * run.
     */
    Context context = null;

   

    /**
     * Returns the reply's "success" value, or false on a non-200 status or any exception;
     * exceptions are logged rather than thrown. The only IOException that can leave here comes
     * from closing the reader in the finally block.
     */
    private Boolean registerUser(String usernameStr, String emailStr, String passwordStr, boolean isInstitution, String foundationName,String foundationDescription,String foundationWebsite,boolean isFoundation) throws IOException {
        HttpURLConnection urlConnection = null;
        Boolean success = false;
        BufferedReader bufferedReader = null;
        
        // Messages from an earlier attempt are dropped, so only this reply's are shown.
        errorUsername = errorEmail = errorPassword = errorFoundationName = errorFoundationWebsite = null;
        try {
            URL url = new URL(getString(R.string.URL_REGISTRO));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to read the reply and 15 s to connect.
            urlConnection.setReadTimeout(10 * 1000);
             urlConnection.setConnectTimeout(15 * 1000);
             urlConnection.setRequestMethod("POST");
             urlConnection.setDoInput(true);
             // Output must be enabled before getOutputStream can be used to write the form body.
             urlConnection.setDoOutput(true);
             
          //Values passed as POST parameters to the webservice
         
             String userType = null;
             
             if(isInstitution){
                 userType = "INSTITUCION";
             }else if(isFoundation){
                 userType = "FUNDACION";
             }
             
             // Sent as a form-style body, for example
             // "register_username=ana&register_email=a%40b.co&...". The foundation fields are sent
             // even for non-foundation users.
             Uri.Builder builder = new Uri.Builder().appendQueryParameter("register_username",usernameStr).appendQueryParameter("register_email",emailStr).appendQueryParameter("register_password",passwordStr).appendQueryParameter("user_type",userType).appendQueryParameter("register_name_fundation",foundationName).appendQueryParameter("register_description_fundation",foundationDescription).appendQueryParameter("register_website_fundation",foundationWebsite);
             // Yields the percent-encoded pairs without a leading '?', which is the format written
             // as the body.
             String query = builder.build().getEncodedQuery();
          
             // The body is fully written and the streams closed before the response code is read.
             OutputStream os = urlConnection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(os, "UTF-8"));
             writer.write(query);
             writer.flush();
             writer.close();
             os.close();
        
           
             urlConnection.connect();
            
             // getResponseCode finishes the request and reads the status line.
             int HttpResult =urlConnection.getResponseCode();
             
             // Only exactly 200 is parsed. Any other status, including other 2xx codes, takes the
             // else branch.
             if(HttpResult ==HttpURLConnection.HTTP_OK){
            	 bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            	 StringBuffer stringBuffer = new StringBuffer();
            	 String line;
            	 // Lines are joined without separators, which is harmless for a JSON document.
            	 while((line = bufferedReader.readLine()) != null){
            		 stringBuffer.append(line);
            	 }
            	 
            	 bufferedReader.close();

            	 JSONObject jsonObj = new JSONObject(stringBuffer.toString());
                 // If "success" is missing or not a boolean, getBoolean throws, the catch below
                 // logs it, and success stays false.
                 success =  jsonObj.getBoolean("success");
                 
                 if (success) {
                	 
                     AppState.getInstance();
                     
                 }else {
                	 // Each field message is read in this order. If a key is missing, getString
                	 // throws, and the fields after it stay empty.
                	 JSONObject obj = jsonObj.getJSONObject("messages");
                	 
                	 errorUsername = obj.getString("register_username");
                	 errorEmail = obj.getString("register_email");
                	 errorPassword = obj.getString("register_password");
                	
                	 errorFoundationName = obj.getString("register_name_fundation");
                	 errorFoundationWebsite =  obj.getString("register_website_fundation");
                	 
                	 // fromHtml strips markup and decodes entities, so "&amp;" becomes "&". If any
                	 // getString above threw, none of these conversions run.
                	 errorUsername = Html.fromHtml(errorUsername).toString();
                	 errorEmail = Html.fromHtml(errorEmail).toString();
                	 errorPassword = Html.fromHtml(errorPassword).toString();
                	 
                	 errorFoundationName = Html.fromHtml(errorFoundationName).toString();
                	 errorFoundationWebsite = Html.fromHtml(errorFoundationWebsite).toString();
                	 
                 }
            	 
             }else{
            	 // On a non-200 status the error fields stay empty, so no field message is
            	 // shown.
            	 bufferedReader = null;
            	 System.out.println("POST request not worked");
             }
              
        }catch (Exception e) {
        	
        	// Catches network, stream and JSON failures alike. The method then returns whatever
        	// success holds.
        	Log.e("RegisterActivity", "callRegisterService: error " + e.getMessage());
        }
        
        finally {
            if (bufferedReader != null) {
                // On the 200 path the reader was already closed, and closing a BufferedReader
                // twice has no further effect.
                bufferedReader.close();
            }
        }
        // Never null: it starts as false and is only assigned from the primitive getBoolean.
        return success;
    }
    

    private void populateEmailSuggestions(List<String> emailSuggestions) {
        // Wraps the address list in a one-line dropdown adapter, which the autocomplete field
        // shows as the user types.
        ArrayAdapter<String> emailSuggestionsList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emailSuggestions);
        emailField.setAdapter(emailSuggestionsList);
    }

   
   

    private boolean isEmailValid(String email) {
        // Only checks for an '@', so "a@" passes and "ab.co" fails.
        return email.contains("@");
    }

    /**
     * On API 13 and later, the form and the progress view cross-fade over the platform's short
     * animation time. Each view's visibility is set both at once and again when its fade ends.
     * Older versions just swap visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            return;
        }
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    
    
    private boolean isUsernameValid(String username){
    	// Accepts 4 to 12 characters: "abc" fails, "abcd" passes, and a 13-character name fails.
    	return username.length() > 3 && username.length() < 13;
    }

    private boolean isPasswordValid(String password) {
        // Requires at least 8 characters.
        return password.length() > 7;
    }
    
    /**
     * Called when the institution box is ticked, so no foundation values are sent for an
     * institution.
     */
    private void clearFoundationFields(){
    	foundationNameField.setText("");
    	foundationDescriptionField.setText("");
    	foundationWebsiteField.setText("");
    }

    /**
     * Clears old errors, then checks password, username, email and foundation fields in that
     * order. Each failing check overwrites focusView, so the last failing field takes focus. For
     * example, a bad password and an empty email leave focus on the email field.
     */
    private void attemptRegister() {
    	
    	
        if (this.registerTask == null) {
            
            this.usernameField.setError(null);
            this.emailField.setError(null);
            this.passwordField.setError(null);
            
            this.foundationNameField.setError(null);
            this.foundationDescriptionField.setError(null);
            this.foundationWebsiteField.setError(null);
            
            CharSequence username = this.usernameField.getText().toString();
            CharSequence email = this.emailField.getText().toString();
            CharSequence password = this.passwordField.getText().toString();
            
            CharSequence foundationName = this.foundationNameField.getText().toString();
            CharSequence foundationDescription = this.foundationDescriptionField.getText().toString();
            CharSequence foundationWebsite = this.foundationWebsiteField.getText().toString();
            boolean cancel = false;
            View focusView = null;

            // An empty password passes this check; only a non-empty one shorter than 8 is flagged.
            // For example, "" passes and "abc" is flagged.
            if (!(TextUtils.isEmpty(password) || isPasswordValid(password.toString()))) {
                this.passwordField.setError(getString(R.string.error_invalid_password));
                focusView = this.passwordField;
                cancel = true;
            }
            
            // Likewise, an empty username is not flagged here, only a non-empty one outside 4 to
            // 12 characters.
            if (!(TextUtils.isEmpty(username) || isUsernameValid(username.toString()))) {
                this.usernameField.setError(getString(R.string.error_invalid_username));
                focusView = this.usernameField;
                cancel = true;
            }

            if (TextUtils.isEmpty(email)) {
                this.emailField.setError(getString(R.string.error_field_required));
                focusView = this.emailField;
                cancel = true;
            } else if (!isEmailValid(email.toString())) {
                this.emailField.setError(getString(R.string.error_invalid_email));
                focusView = this.emailField;
                cancel = true;
            }
            // Runs only while the foundation box is ticked. The else-if chain flags just the first
            // empty field: with a name but no description or website, only the description is
            // flagged.
            if(this.foundationCheckBox.isChecked())
            	if (TextUtils.isEmpty(foundationName)) {
            		this.foundationNameField.setError(getString(R.string.error_field_required));
            		focusView = this.foundationNameField;
            		cancel = true;
            	}else if (TextUtils.isEmpty(foundationDescription)) {
            		this.foundationDescriptionField.setError(getString(R.string.error_field_required));
            		focusView = this.foundationDescriptionField;
            		cancel = true;
            	}else if (TextUtils.isEmpty(foundationWebsite)){
            		this.foundationWebsiteField.setError(getString(R.string.error_field_required));
            		focusView = this.foundationWebsiteField;
            		cancel = true;
            	}
            if (cancel) {
                // focusView is non-null here, because every branch that sets cancel also sets it.
                focusView.requestFocus();
            }else if(this.isNetworkAvailable()){
            	 showProgress(true);
                 
                 // The task receives a copy of the current values, so edits made during the
                 // request don't change what is sent. The foundation strings are passed even when
                 // empty.
                 this.registerTask = new RegisterActivity.RegisterTask(username.toString(),email.toString(), password.toString(),this.isInstitution,foundationName.toString(),foundationDescription.toString(),foundationWebsite.toString(),this.isFoundation);
                 // execute runs doInBackground off the UI thread and delivers the result to
                 // onPostExecute on it.
                 this.registerTask.execute((Void) null);
            }else{
            	showNoInternetDialog();
            }
        }
    }
    
    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the device owner's profile data rows of the email MIME type, with primary
        // addresses first.
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), ContactsQuery.PROJECTION, "mimetype = ?", new String[]{"vnd.android.cursor.item/email_v2"}, "is_primary DESC");
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<String> emails = new ArrayList();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        populateEmailSuggestions(emails);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private interface ContactsQuery {
        /**
         * Column order matters: onLoadFinished reads index 0, "data1", as the address.
         */
        String[] PROJECTION = new String[]{"data1", "is_primary"};
        
    }
    
    /**
     * Uses the context field, so it can only be called after onCreate.
     */
    public void showNoInternetDialog(){
    	

    	new AlertDialog.Builder(context)
    	.setTitle("Scrapital")
    	.setMessage(getString(R.string.noInternet))
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();           
    		}

    	})
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.show();
    	              
    }
    
    /**
     * Holds one registration attempt's inputs. It runs registerUser on a worker thread and hands
     * the Boolean result to onResult on the UI thread.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final String username;
        private final String email;
        private final String password;
        /**
         * Copies of the activity's flags taken at the start, unaffected by checkbox changes made
         * during the request.
         */
        private boolean isInstitution = false;
        private boolean isFoundation = false;
        
        public String foundationName = null;
        public String foundationDescription = null;
        public String foundationWebsite = null;
        
        

        RegisterTask(String username, String email, String password, boolean isInstitution, String foundationName,String foundationDescription,String foundationWebsite,boolean isFoundation) {
            this.username = username;
            this.email = email;
            this.password = password;
            this.foundationName = foundationName;
            this.foundationDescription = foundationDescription;
            this.foundationWebsite = foundationWebsite;
            this.isInstitution = isInstitution;
            this.isFoundation = isFoundation;
            
           
            
        }
        /**
         * Any exception, including an IOException from registerUser, becomes false.
         */
        protected Boolean registerInBackground(Void... params) {
            try {
            	boolean success = registerUser(username,email, password, this.isInstitution,foundationName,foundationDescription,foundationWebsite,this.isFoundation);
                if (!success) {
                    return false;
                }else{
                	return true;
                	
                }
            } catch (Exception e) {
            }

            return false;
        }
        
        /**
         * Clears registerTask first, so a new attempt is possible whatever the outcome, and
         * restores the form.
         */
        protected void onResult(final Boolean success) {
            registerTask = null;
            showProgress(false);
            // A screen already destroyed has no window left to show the outcome on.
            if (isDestroyed()) {
                return;
            }
            if (success) { 
            			            	
            	// On success, a dialog's OK button opens LoginActivity and closes this screen.
            	new AlertDialog.Builder(context)
            	.setTitle("Scrapital")
            	.setMessage(context.getString(R.string.registro_ok))
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            		public void onClick(DialogInterface dialog, int which) {
            			
            			final Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
            			
            			// Passes the address that was registered under the key "email".
            			intent.putExtra("email", RegisterTask.this.email);
            			
            			startActivity(intent);
            			finish();
            			finish();            
            		}

            	})
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.show();
            	
            } else {
            	
            	// onResult already runs on the UI thread, so runOnUiThread runs this Runnable
            	// immediately.
            	RegisterActivity.this.runOnUiThread(new Runnable() {
            	
            		 public void run() {
            			 
            			 // Fields are checked in this order: email, username, password, foundation
            			 // name, website. Each requestFocus moves focus, so the last field with a
            			 // message ends focused; with email and password messages, the password
            			 // field gets focus. The description field never gets a server message.
            			 if (!TextUtils.isEmpty(errorEmail)) {
            		    	    RegisterActivity.this.emailField.setError(errorEmail);
            		    	    RegisterActivity.this.emailField.requestFocus();
            		     	}
            			 if (!TextUtils.isEmpty(errorUsername)){
            				 RegisterActivity.this.usernameField.setError(errorUsername);
             		    	 RegisterActivity.this.usernameField.requestFocus();
            			 }
            			 if (!TextUtils.isEmpty(errorPassword)){
            				 RegisterActivity.this.passwordField.setError(errorPassword);
             		    	 RegisterActivity.this.passwordField.requestFocus();
            			 }
            			 if (!TextUtils.isEmpty(errorFoundationName)){
            				 RegisterActivity.this.foundationNameField.setError(errorFoundationName);
             		    	 RegisterActivity.this.foundationNameField.requestFocus();
            			 }
            			 if (!TextUtils.isEmpty(errorFoundationWebsite)){
            				 RegisterActivity.this.foundationWebsiteField.setError(errorFoundationWebsite);
             		    	 RegisterActivity.this.foundationWebsiteField.requestFocus();
            			 }
            			
            		 }
            	});
            	
                
            }
        }

        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread.
            return registerInBackground(params);
        }

        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, and only when the task was not cancelled.
            onResult(success);
        }

        protected void onCancelled() {
            // Same cleanup as onResult, without showing any outcome.
            RegisterActivity.this.registerTask = null;
            RegisterActivity.this.showProgress(false);
        }
    }
    
    /**
     * Required by View.OnClickListener; the checkboxes and register button get their own listeners
     * in onCreate.
     */
    @Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before content is set, so this precedes
	    // setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registro);
        this.emailField = (AutoCompleteTextView) findViewById(R.id.email);

        this.usernameField = (EditText) findViewById(R.id.username);
        this.foundationNameField = (EditText) findViewById(R.id.nombreFundacion);
        this.foundationDescriptionField = (EditText) findViewById(R.id.descripcionFundacion);
        this.foundationWebsiteField = (EditText) findViewById(R.id.websiteFundacion);
        
        // Set before any listener can fire, since the dialogs are built from this context.
        context = this;
        
        institutionCheckBox =(CheckBox)findViewById(R.id.chkInstitucion);
        foundationCheckBox = (CheckBox)findViewById(R.id.chkFundacion);
        
        foundationLayout =(LinearLayout) findViewById(R.id.lyFundaciones);
        
        // Ticking institution unticks foundation, hides the foundation section and empties its
        // fields. Unticking only clears the flag.
        institutionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (institutionCheckBox.isChecked()) {
                	
                	isInstitution = true;
                	foundationCheckBox.setChecked(false);
                	isFoundation = false;
                	foundationLayout.setVisibility(View.GONE);
                	clearFoundationFields();
                	
                }else{
                	isInstitution = false;
                }
            }
        });
        
        
        // Unticking foundation hides its section without emptying it, so typed values are still
        // sent by attemptRegister.
        foundationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (foundationCheckBox.isChecked()) {
                	
                	foundationLayout.setVisibility(View.VISIBLE);
                	isFoundation = true;
                	institutionCheckBox.setChecked(false);
                	isInstitution = false;
                }else{
                	foundationLayout.setVisibility(View.GONE);
                	isFoundation = false;
                }
            }
        });
        
        
        this.passwordField = (EditText) findViewById(R.id.password);
        // Lets the keyboard action on the password field start registration, like the button does.
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Triggers on the login action id or on IME_NULL, which the enter key reports. Other
                // actions are left to the default handling.
                if (id != R.id.login && id != EditorInfo.IME_NULL) {
                    return false;
                }
                attemptRegister();
                return true;
            }
        });
        ((Button) findViewById(R.id.bntRegistro)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptRegister();
            }
        });
        // Used by showProgress, which only runs after user input, once these are assigned.
        this.formView = findViewById(R.id.register_form);
        this.progressView = findViewById(R.id.register_progress);
	}


}
