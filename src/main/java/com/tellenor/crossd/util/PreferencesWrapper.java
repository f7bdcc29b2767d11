/*
 * Wraps the app's private "crossd" preferences file for reading and writing boolean flags,
 * returning the given default for a key never written.
 */
package com.tellenor.crossd.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper {
    private SharedPreferences preferences;

    public PreferencesWrapper(Context context) {
        preferences = context.getSharedPreferences("crossd", Context.MODE_PRIVATE);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValueAndCommit(String key, boolean value) {
        // commit() writes to storage before returning, so the flag is stored by the time this call
        // ends.
        preferences.edit().putBoolean(key, value).commit();
    }
}
