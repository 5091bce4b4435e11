// Stand-in for com.preference.Preference (the PowerPreference library; no registry here serves it).
// One preference file over SharedPreferences; writes are committed at once so a new process reads them.
package com.preference;

import android.content.SharedPreferences;

public class Preference {
    private final SharedPreferences prefs;

    Preference(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** "" when the key is absent. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
