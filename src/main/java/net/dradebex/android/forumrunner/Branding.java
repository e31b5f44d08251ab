package net.dradebex.android.forumrunner;

import java.util.HashMap;
import java.util.Map;

/**
 * What a branded build of the app changes. This is the unbranded build: no options are set and it
 * is neither limited nor branded. The fields are not final so that a branded build can set them.
 */
public class Branding {
    /** Branding options by name, such as FR_IGNORE_COLOR_SCHEME or FR_HIDE_PUSH_NOTIFICATIONS */
    public static Map<String, String> options = new HashMap<String, String>();
    /**
     * When set, the settings screen drops all push notification options. Tests reset both flags
     * after each run.
     */
    public static boolean IS_LIMITED = false;
    public static boolean IS_BRANDED = false;
}
