/*
 * Runs the launch screen: it routes the user on the basis of connectivity and whether a username
 * is saved, then sets up the local database. With a network and a saved username, it loads the
 * saved values into AppState and opens MainActivity at once. With no saved username, it opens
 * LoginActivity after a delay. Without a network, it shows a dialog whose OK button closes the
 * screen. Whichever branch runs, onCreate then initialises the database, and exceptions are
 * logged.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;
import com.vellelio.scrapital.utilidades.UserPrefs;

import java.io.IOException;
import java.util.Locale;

public class SplashScreen extends android.support.v7.app.AppCompatActivity {
    /**
     * Delay in milliseconds, 1000 = 1 s, before moving to the login screen.
     */
    private final int splashDelayMs = 1000;
    
    Context context = null;
    
    private void showNoInternetDialog(){

    	new AlertDialog.Builder(context)
    	.setTitle(" ")
    	.setMessage(getString(R.string.noInternet))
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.dismiss();
    			dialog.dismiss();
    			finish();
    		
    		}

    	})
    	.setIcon(R.drawable.ic_no_internet)
    	.show();
    	            		
    	              
    }

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        try{
        	setContentView(R.layout.activity_splash_screen);
        
        	context = this;
        
        	if(NetworkUtils.isNetworkAvailable(context)){
        
        		// An empty stored username means no saved user, so the login screen follows.
        		if(UserPrefs.getUsername(this).length() == 0){
        			      
    	            // Posts to this thread's looper, so the Runnable runs on the UI thread after
    	            // splashDelayMs.
    	            new Handler().postDelayed(new Runnable() {
    	                public void run() {
    	                    final Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
    	                    startActivity(intent);
    	                    finish();
    	                }
    	            }, splashDelayMs);
        		}else{
    			
        			// Copies the saved values into the AppState instance before MainActivity
        			// starts.
        			AppState appState = AppState.getInstance();
					appState.setLocale(Locale.getDefault().toString());
					appState.setUserId(UserPrefs.getUserId(context));
					appState.setSessionId(UserPrefs.getSessionId(context));
					appState.setPassword(UserPrefs.getPassword(context));
					appState.setEmail(UserPrefs.getEmail(context));
					appState.setLocale(Locale.getDefault().toString());
					appState.setUsername(UserPrefs.getUsername(context));
					appState.setDeviceId(UserPrefs.getNewMaps(context));
					appState.setSubject(UserPrefs.getDatePromo(context));
					appState.setGuestMode("false");
					
        			startActivity(new Intent(this,MainActivity.class));
        			
        			finish();
    			
        		}
        	}else {
        		showNoInternetDialog();
        	}
        	
        	// Reached on every branch, because startActivity and finish don't stop onCreate from
        	// continuing.
        	DatabaseHelper db = new DatabaseHelper(this);
        	
			try{
				
				db.initializeDatabase();
				
			}catch(Error ioe){
				
				throw new Error("Unable to create database");
				
			}
        
        }catch(Exception e){
        	
        	// Logs any Exception raised in onCreate, and the screen stays open.
        	Log.e("SplashScreen", "onCreate: " + e.getMessage());
        }
    }
}
