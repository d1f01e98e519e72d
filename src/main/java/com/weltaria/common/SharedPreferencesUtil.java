/*
 * Stateless singleton: every call looks up the same private preferences file through the given
 * context, so all callers share the values.
 */
package com.weltaria.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the library's values in one preferences file.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "weltaria_common";
    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defValue) {
        // defValue is returned when the key was never written.
        return prefs(context).getString(key, defValue);
    }

    public void setString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background without reporting a
        // failure.
        prefs(context).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String key, int defValue) {
        // Reading an int from a key stored as a string throws ClassCastException.
        return prefs(context).getInt(key, defValue);
    }

    public void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
