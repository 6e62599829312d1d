/*
 * Checks connectivity and shows the no-internet alert. Every is-connected method returns
 * isNetworkAvailable and every show method opens showNoInternetDialog, so a change to either base
 * method changes all its aliases.
 */
package com.vellelio.scrapital.utilidades;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellelio.scrapital.R;

/**
 * The network check and the "no internet" message. The screens call each under several names;
 * all of them do the same.
 */
public final class NetworkUtils {

    /**
     * Private so the class serves only its static methods.
     */
    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null test
        // maps that to false; a network that is still connecting also gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static void showNoInternetDialog(Context context) {
        // The title is a single space and the OK button has no listener, so tapping it only closes
        // the dialog; the context must be able to show a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(" ")
                .setMessage(context.getString(R.string.noInternet))
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_no_internet)
                .show();
    }

    public static void showNoNetworkMessage(Context context) {
        showNoInternetDialog(context);
    }

    public static void showOfflineMessage(Context context) {
        showNoInternetDialog(context);
    }

    public static void showConnectionError(Context context) {
        showNoInternetDialog(context);
    }

    public static void showNoConnectionMessage(Context context) {
        showNoInternetDialog(context);
    }

    public static void showNoConnection(Context context) {
        showNoInternetDialog(context);
    }

    public static void showNetworkError(Context context) {
        showNoInternetDialog(context);
    }

    public static void showNoNetworkDialog(Context context) {
        showNoInternetDialog(context);
    }
}
