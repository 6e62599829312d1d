/*
 * Keeps the signed-in user's session values as strings in one private SharedPreferences file,
 * reached through private helpers keyed by fixed names. Each public getter and setter pair works
 * on one key; writes go through apply, so they reach memory at once and are written to disk in the
 * background. clear wipes the whole file in one edit.
 */
package com.vellelio.scrapital.utilidades;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session kept between starts. Every getter answers "" when nothing is stored.
 */
public final class UserPrefs {
    /**
     * Name of the single preferences file that every key below lives in.
     */
    private static final String PREFS = "scrapital";

    private UserPrefs() {
    }

    /**
     * Opened in private mode, so the file is readable only by this app's own process user.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A key that was never set, or was removed by clear, comes back as the empty string, not null.
     */
    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * apply does not report failure, so a setter returns before the value is on disk.
     */
    private static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Removes every key in the file, including any key that has no getter here.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static String getUsername(Context context) {
        return get(context, "username");
    }

    public static void setUsername(Context context, String value) {
        set(context, "username", value);
    }

    public static String getUserId(Context context) {
        return get(context, "userId");
    }

    public static void setUserId(Context context, String value) {
        set(context, "userId", value);
    }

    public static String getSessionId(Context context) {
        return get(context, "sessionId");
    }

    public static void setSessionId(Context context, String value) {
        set(context, "sessionId", value);
    }

    public static String getPassword(Context context) {
        return get(context, "password");
    }

    public static void setPassword(Context context, String value) {
        set(context, "password", value);
    }

    public static String getEmail(Context context) {
        return get(context, "email");
    }

    public static void setEmail(Context context, String value) {
        set(context, "email", value);
    }

    /** "0" while the user's first map is still a gift. */
    public static String getNewMaps(Context context) {
        // Answers "" rather than "0" when nothing is stored, so callers checking for "0" treat a
        // missing value as not a gift.
        return get(context, "newMaps");
    }

    public static void setNewMaps(Context context, String value) {
        set(context, "newMaps", value);
    }

    public static String getDatePromo(Context context) {
        return get(context, "datePromo");
    }

    public static void setDatePromo(Context context, String value) {
        set(context, "datePromo", value);
    }
}
