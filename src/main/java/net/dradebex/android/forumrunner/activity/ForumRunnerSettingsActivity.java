/*
 * Builds the settings screen from the settings XML, shows each list preference's current choice as
 * its summary, and registers this activity as the change listener so summaries follow later edits.
 * Branding flags and the SDK level decide which theme and push-notification entries stay on the
 * screen and how they are wired. Click handlers open the notification and menu-reorder screens,
 * clear the image cache on disk and in memory, and wipe stored logins and cookies. The days,
 * signature and list summaries are all set here before the user can change anything.
 */
package net.dradebex.android.forumrunner.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.Theme;

public class ForumRunnerSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /** Global application object */
    private static volatile ForumRunnerApplication mainApp;

    /**
     * Public codes for the jump-to-where setting; last post is 0, not 3.
     */
    public static final int FR_JUMP_TO_FIRST_PAGE = 1;
    public static final int FR_JUMP_TO_LAST_PAGE = 2;
    public static final int FR_JUMP_TO_LAST_POST = 0;

    public static final int FR_PREVIEW_TYPE_FIRST = 1;
    public static final int FR_PREVIEW_TYPE_LAST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that views built during setup use it.
		setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);

        // Initalize objects
        mainApp = (ForumRunnerApplication) getApplicationContext();

        // Load preferences
        addPreferencesFromResource(R.xml.settings);

        // Init each pref
		ListPreference itemsPerPage = (ListPreference) findPreference("itemsPerPage");
		// The stored value is put into the items-per-page format string, for example "20" in place
		// of its placeholder; later changes go through onPreferenceChange.
		itemsPerPage.setSummary(MessageFormat.format(getString(R.string.itemsperpageformat), itemsPerPage.getValue()));
		itemsPerPage.setOnPreferenceChangeListener(this);

        ListPreference attachmentQualityPreference = (ListPreference) findPreference("attachmentQuality");
        // This replaces the XML summary with the display entry that matches the stored value, so
        // the user sees a label rather than the raw value.
        setDefaultListValue(attachmentQualityPreference);
        attachmentQualityPreference.setOnPreferenceChangeListener(this);

		ListPreference jumpToWherePreference = (ListPreference) findPreference("jumpToWhere");
        setDefaultListValue(jumpToWherePreference);
		jumpToWherePreference.setOnPreferenceChangeListener(this);

        ListPreference previewTypePreference = (ListPreference) findPreference("previewType");
        setDefaultListValue(previewTypePreference);
		previewTypePreference.setOnPreferenceChangeListener(this);

		// Branding may hide the theme color preference
        if (Branding.options.get("FR_IGNORE_COLOR_SCHEME") != null) {
            // Any non-null value for FR_IGNORE_COLOR_SCHEME removes themeColor, so no listener is
            // attached to it and its toast in onPreferenceChange never fires.
            PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("displayOptionsCategory");
            category.removePreference(findPreference("themeColor"));
        }
        else {
            ListPreference themeColorPreference = (ListPreference) findPreference("themeColor");
            setDefaultListValue(themeColorPreference);
            themeColorPreference.setOnPreferenceChangeListener(this);
        }

        ListPreference fontSizePreference = (ListPreference) findPreference("fontSize");
        setDefaultListValue(fontSizePreference);
		fontSizePreference.setOnPreferenceChangeListener(this);

		EditTextPreference days = (EditTextPreference) findPreference("daysForCurrent");
		if (days != null) {
			// The summary starts as the saved day count and is updated only after a change passes
			// the check below.
			days.setSummary(days.getText());
			days.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
                        int val = Integer.parseInt((String) newValue);
                        // Only whole numbers from 1 to 30 inclusive are accepted: "7" is saved and
                        // "45" is refused. Returning false rejects the change, so the old value
                        // and summary stay.
                        if (val < 1 || val > 30) {
							// Out of range.
							return false;
						}
					}
					catch (Exception e) {
						// Non-numeric text such as "abc" throws NumberFormatException here and is
						// refused the same way.
						return false;
					}
					preference.setSummary((String)newValue);
					return true;
				}
			});
		}

        // Handle the notification options
        PreferenceCategory push = (PreferenceCategory) getPreferenceScreen().findPreference("pushPreferenceCategory");

        // Not an older device and not a branded app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && ! Branding.IS_LIMITED && ! Branding.IS_BRANDED) {
            // Remove the 'enable notifications' because we'll use separate options screen
            push.removePreference(findPreference("enablePushNotifications"));

            // Reached on Froyo or newer in builds that are neither limited nor branded; the push
            // category keeps only the entry that opens NotificationSettingsActivity.
            Preference pushPreference = findPreference("pushPreference");
            if (pushPreference != null) {
                pushPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(preference.getContext(), NotificationSettingsActivity.class);
                        startActivity(i);
                        return true;
                    }
                });
            }
        }
        // Only branded app. We allow for disable.
        else if (Branding.IS_BRANDED && Branding.options.get("FR_HIDE_PUSH_NOTIFICATIONS") == null) {
            // Remove pushPreference here and leave enablePushNotifications
            push.removePreference(findPreference("pushPreference"));

            // If there's a listener on the enable notifications, let's add it
            Preference enablePushNotificationsPreference = findPreference("enablePushNotifications");
            // Branded builds that do not hide push keep the on/off switch. Turning it off reaches
            // onPreferenceChange, which calls logoutPush.
            if (enablePushNotificationsPreference != null) {
                enablePushNotificationsPreference.setOnPreferenceChangeListener(this);
            }
        }
        else {
            // Reached when neither branch above applies: for example an unbranded build below
            // Froyo, a limited unbranded build, or a branded build with FR_HIDE_PUSH_NOTIFICATIONS
            // set. The whole push category is removed.
            getPreferenceScreen().removePreference(push);
        }

        // Add listener for reorder
        Preference reorderMenuPreference = findPreference("reorderMenu");
        if (reorderMenuPreference != null) {
            reorderMenuPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(preference.getContext(), MenuReorderActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }

        // Clearing works in two layers: the files on disk under the forumrunner cache folder, then
        // the bitmaps ImageLoader holds in memory.
        final Preference clearImageCachePreference = findPreference("clearImageCache");
        if (clearImageCachePreference != null) {
            clearImageCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Delete files in the forumrunner cache directory
                    File dir = new File(getCacheDir(), "forumrunner");
                    // listFiles returns null when the folder does not exist, which the check below
                    // handles. Only direct entries are deleted, and a failed delete is ignored.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file: files) {
                            if (!file.delete()) {
                                // Failed to delete
                            }
                        }
                    }

                    ImageLoader.get(preference.getContext()).removeAllBitmaps();

                    Toast.makeText(preference.getContext(), getString(R.string.imagecachecleared), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        final Preference clearLoginsPreference = findPreference("clearLogins");
        if (clearLoginsPreference != null) {
            clearLoginsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Order: stored credentials, then cookies, then doLogout(true), so nothing
                    // saved is left to sign back in with.
                    mainApp.db.clearAllForumCredentials();
                    mainApp.cookieStore.clear();
                    mainApp.doLogout(true);
                    Toast.makeText(preference.getContext(), getString(R.string.loginscleared), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }


        EditTextPreference signatureText = (EditTextPreference) findPreference("sendSignatureText");
        // A null or empty signature is replaced with the app's default. setText also saves that
        // value, so the default becomes the stored signature.
        if (signatureText.getText() == null) {
            // Signature has not been set or is empty or invalid. Use default
            signatureText.setText(mainApp.getSignatureText());
        }
        else {
            if (signatureText.getText().length() == 0) {
                signatureText.setText(mainApp.getSignatureText());
            }
        }
        // Whitespace-only text is not replaced here, while onPreferenceChange trims before
        // choosing a summary.
        signatureText.setSummary(signatureText.getText());

        // Add a listener so we can update the summary
        signatureText.setOnPreferenceChangeListener(this);
	}
	
	/**
	 * Two separate if-chains run: the first shows toasts, the second updates the summary, so
	 * themeColor passes through both. It always returns true, so every change reaching here is
	 * saved as given.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
		if (key.equals("themeColor")) {
			Toast.makeText(this, getString(R.string.schemechanged), Toast.LENGTH_SHORT).show();
		}
		else if (key.equals("enablePushNotifications")) {
            // Disable!
			if (! (Boolean)newValue) {
				mainApp.logoutPush();
			}
			Toast.makeText(this, getString(R.string.pushnotificationschanged), Toast.LENGTH_LONG).show();
		}

		if (key.equals("itemsPerPage")) {
			preference.setSummary(MessageFormat.format(getString(R.string.itemsperpageformat), newValue));
		}
		else if (key.equals("attachmentQuality") || key.equals("jumpToWhere") || key.equals("previewType") ||
                 key.equals("themeColor") || key.equals("fontSize")) {
            ListPreference lp = (ListPreference) preference;
            CharSequence[] entries = lp.getEntries();
            CharSequence[] entryValues = lp.getEntryValues();

            // Map lookup values to print entries.
            for (int i = 0; i < entryValues.length; i++) {
                // The new raw value is matched to its display label; if no entry value matches,
                // the summary is left as it was.
                if (entryValues[i].equals(newValue)) {
					preference.setSummary(entries[i]);
					break;
				}
			}
		}
        else if (key.equals("sendSignatureText")) {
            // Only the summary uses the trimmed text or the default. Returning true saves newValue
            // exactly as typed, including when it is blank.
            String data = ((String) newValue).trim();
            if (data.length() == 0) {
                // Replace with default
                data = mainApp.getSignatureText();
            }
            preference.setSummary(data);
        }
		return true;
	}

    /**
     * Sets a listpreferences summary default. This is useful when you have a programmatic default
     * and the user has yet to change it.
     * @param preference
     */
    private void setDefaultListValue(ListPreference preference) {
        // The entries and entryValues arrays are parallel: index i of one labels index i of the
        // other.
        CharSequence[] entries = preference.getEntries();
        CharSequence[] entryValues = preference.getEntryValues();

        // Map lookup values to print entries.
        for (int i = 0; i < entryValues.length; i++) {
            // The loop does not break early. If getValue is null or matches nothing, the summary
            // from the XML is kept.
            if (entryValues[i].equals(preference.getValue())) {
                preference.setSummary(entries[i]);
            }
        }
    }
}
