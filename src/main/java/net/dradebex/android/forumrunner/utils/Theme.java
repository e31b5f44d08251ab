package net.dradebex.android.forumrunner.utils;

import android.content.SharedPreferences;

/**
 * The theme for the "themeColor" setting. Screens draw their own title, so no theme has a title bar.
 */
public class Theme {
    /** The app's settings, set when the application starts */
    public static SharedPreferences prefs;

    public static int getTheme() {
        // Anything but "dark", including a missing setting, gives the light theme. prefs must be
        // set before the first call.
        if ("dark".equals(prefs.getString("themeColor", "light"))) {
            return android.R.style.Theme_Material_NoActionBar;
        }
        return android.R.style.Theme_Material_Light_NoActionBar;
    }
}
