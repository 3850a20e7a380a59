/*
 * Wraps one private SharedPreferences file, "watch_user", with typed get and put helpers, where
 * each get takes a default for absent keys.
 */
package com.lannodor.watch_user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one private preferences file. Putting a null string removes the key.
 */
public class MySharedPreferences {
    private static final String PREFERENCES_FILE = "watch_user";
    private final SharedPreferences mPreferences;

    public MySharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public String getStringFromSharedPrefernces(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putStringIntoSharedPrefernces(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after already sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanFromSharedPrefernces(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void putBooleanIntoSharedPrefernces(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getIntFromSharedPrefernces(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void putIbtIntToSharedPrefernces(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
