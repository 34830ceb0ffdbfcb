/*
 * Reads and writes single values in the private "config" preferences file through the application
 * context, so an instance holds no activity alive.
 */
package com.assessment.ginkobaby;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences; an unset string reads "", an unset long 0.
 */
public class PreferenceHelper {

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** A light wrapper over the application's own store, so a new one each time is cheap. */
    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background but updates memory at once, so a getString right
        // after returns the new value.
        preferences.edit().putString(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
