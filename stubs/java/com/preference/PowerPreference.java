// Stand-in for com.preference.PowerPreference (the PowerPreference library; no registry here serves it).
// Written from the app's calls: init(Context) once, then getDefaultFile() anywhere, in any process.
package com.preference;

import android.content.Context;

public final class PowerPreference {
    private static Context appContext;

    private PowerPreference() {}

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Preference getDefaultFile() {
        return new Preference(appContext.getSharedPreferences("power_preference_default", Context.MODE_PRIVATE));
    }
}
