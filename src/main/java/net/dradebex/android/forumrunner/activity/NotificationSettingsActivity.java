/*
 * Shows the notification preferences from the notification_settings resource and reacts when push
 * notifications are switched: turning them off tells the forum through the application's
 * logoutpush request.
 */
package net.dradebex.android.forumrunner.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.Theme;

/**
 * The notification options, opened from settings in place of the single on/off box.
 */
public class NotificationSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_settings);
        findPreference("enablePushNotifications").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The listener gets the new value before it is stored; only a change to off sends a
        // request, while turning on just shows the toast.
        if (! (Boolean) newValue) {
            ((ForumRunnerApplication) getApplicationContext()).logoutPush();
        }
        Toast.makeText(this, getString(R.string.pushnotificationschanged), Toast.LENGTH_LONG).show();
        // Returning true lets the preference save the new value.
        return true;
    }
}
