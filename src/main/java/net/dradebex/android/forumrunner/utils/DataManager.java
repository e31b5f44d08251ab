package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Data of the current forum that is kept in the app's shared preferences.
 */
public class DataManager {
    private final SharedPreferences prefs;

    private DataManager(Context context) {
        // The application context is kept, so no activity is held.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static DataManager getInstance(Context context) {
        // Each call builds a new wrapper. All wrappers read the same default shared preferences.
        return new DataManager(context);
    }

    /**
     * @return the forum's header colour ("#rrggbb"), or null when none is stored
     */
    public String getHeaderColor() {
        return prefs.getString("headerColor", null);
    }
}
