/*
 * Writes and reads one string per key in the private "cookies" preferences file. put uses apply,
 * which updates memory at once, so a get right after already sees the new value.
 */
package com.assessment.ginkobaby;

import android.content.Context;

/**
 * The login cookie and session, kept in the app's SharedPreferences; an unset key reads "".
 */
public class CookieStore {

    private static final String NAME = "cookies";

    public static void put(String key, String value, Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String get(String key, Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
