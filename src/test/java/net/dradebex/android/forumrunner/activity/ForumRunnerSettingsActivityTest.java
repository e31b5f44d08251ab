/*
 * Robolectric tests of the settings screen and the screens it opens, run against a local
 * ForumServer started on a free port for each test. Most checks drive preference listeners
 * directly through the helpers and read back summaries, toasts, started intents, the database or
 * the requests the server received. Branding is a set of static fields, so each test that changes
 * it relies on the reset after it; otherwise a branded or limited state would carry into later
 * tests in the same JVM.
 */
package net.dradebex.android.forumrunner.activity;

import static net.dradebex.android.forumrunner.activity.RegistrationActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.imageloader.ImageLoader;

import forum.ForumServer;

import java.io.File;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.ForumDatabase;
import net.dradebex.android.forumrunner.utils.Theme;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumRunnerSettingsActivityTest {
    private final ForumServer forum = new ForumServer("", false, true);
    private ForumRunnerApplication app;

    @Before
    public void startForum() throws Exception {
        app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
        // start(0) picks a free port and returns it; the forum is set to platform xf version 2, so
        // isVB() is false.
        RegistrationActivityTest.setForum("http://127.0.0.1:" + forum.start(0), "xf", "2");
    }

    @After
    public void reset() {
        forum.stop();
        Branding.options.clear();
        Branding.IS_BRANDED = false;
        Branding.IS_LIMITED = false;
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String summary(PreferenceActivity activity, String key) {
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    /**
     * Calls the change listener the way a user edit would, returning whether the value is
     * accepted; the value itself is not stored by this.
     */
    private static boolean change(PreferenceActivity activity, String key, Object value) {
        Preference preference = activity.findPreference(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Preferences that open screens or act on tap are driven through their click listener.
     */
    private static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void openShowsEachSettingsSummary() {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        assertEquals("20 items per page", summary(settings, "itemsPerPage"));
        assertEquals("Medium", summary(settings, "attachmentQuality"));
        assertEquals("Last post", summary(settings, "jumpToWhere"));
        assertEquals("First post", summary(settings, "previewType"));
        assertEquals("Light", summary(settings, "themeColor"));
        assertEquals("Normal", summary(settings, "fontSize"));
        assertEquals("7", summary(settings, "daysForCurrent"));
        // With no signature set, the summary shows the app's default text.
        assertEquals(app.getSignatureText(), summary(settings, "sendSignatureText"));
    }

    @Test
    public void changesUpdateSummariesAndTheTheme() {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        assertTrue(change(settings, "itemsPerPage", "40"));
        assertEquals("40 items per page", summary(settings, "itemsPerPage"));
        // Surrounding spaces are trimmed from the signature, and an all-blank one falls back to
        // the default.
        assertTrue(change(settings, "sendSignatureText", "  Bye  "));
        assertEquals("Bye", summary(settings, "sendSignatureText"));
        assertTrue(change(settings, "sendSignatureText", " "));
        assertEquals(app.getSignatureText(), summary(settings, "sendSignatureText"));

        assertTrue(change(settings, "themeColor", "dark"));
        assertEquals("Dark", summary(settings, "themeColor"));
        assertEquals(settings.getString(R.string.schemechanged), ShadowToast.getTextOfLatestToast());
        ((ListPreference) settings.findPreference("themeColor")).setValue("dark");
        // change() does not store the value and Theme.getTheme reads the saved setting, hence the
        // setValue just above before checking the dark theme.
        assertEquals(android.R.style.Theme_Material_NoActionBar, Theme.getTheme());
    }

    @Test
    public void daysForCurrentKeepsWholeNumbersFrom1To30() {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        // Zero, 31, a word and an empty string are all refused, leaving the summary at 7; 30 is
        // the highest accepted.
        for (String bad : new String[] {"0", "31", "ten", ""}) {
            assertFalse(bad, change(settings, "daysForCurrent", bad));
        }
        assertEquals("7", summary(settings, "daysForCurrent"));
        assertTrue(change(settings, "daysForCurrent", "30"));
        assertEquals("30", summary(settings, "daysForCurrent"));
    }

    @Test
    public void brandingDecidesTheThemeAndPushOptions() throws Exception {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        // Unbranded: there is no single push switch; pushPreference instead opens the notification
        // settings screen.
        assertNull(settings.findPreference("enablePushNotifications"));
        click(settings, "pushPreference");
        assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Branding.options.put("FR_IGNORE_COLOR_SCHEME", "1");
        Branding.IS_BRANDED = true;
        // With both branding values set, the theme choice is gone and the push switch sits
        // directly on this screen, sending logoutpush when turned off.
        settings = open(ForumRunnerSettingsActivity.class);
        assertNull(settings.findPreference("themeColor"));
        assertNull(settings.findPreference("pushPreference"));
        assertTrue(change(settings, "enablePushNotifications", false));
        // The request runs on a background thread, so the test polls until the server has logged
        // it.
        waitFor(() -> forum.commands.contains("logoutpush"));
        assertEquals(settings.getString(R.string.pushnotificationschanged), ShadowToast.getTextOfLatestToast());

        Branding.options.put("FR_HIDE_PUSH_NOTIFICATIONS", "1");
        // FR_HIDE_PUSH_NOTIFICATIONS, and separately IS_LIMITED alone, remove the whole push
        // category.
        assertNull(open(ForumRunnerSettingsActivity.class).findPreference("pushPreferenceCategory"));
        Branding.options.clear();
        Branding.IS_BRANDED = false;
        Branding.IS_LIMITED = true;
        assertNull(open(ForumRunnerSettingsActivity.class).findPreference("pushPreferenceCategory"));
    }

    @Test
    public void notificationSettingsTurnPushOff() throws Exception {
        PreferenceActivity notifications = open(NotificationSettingsActivity.class);
        assertTrue(change(notifications, "enablePushNotifications", false));
        // Passes once the server's push map holds a false value.
        waitFor(() -> forum.push.containsValue(false));
    }

    @Test
    public void reorderMenuKeepsTheNewOrder() {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        click(settings, "reorderMenu");
        MenuReorderActivity menu = Robolectric.buildActivity(MenuReorderActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Clicks row 2, moving it up to row 1; reopening the screen then reads the saved order, so
        // the swapped pair must be in their new places.
        menu.getListView().performItemClick(null, 2, 2);
        menu = open(MenuReorderActivity.class);
        assertEquals("New posts", menu.getListAdapter().getItem(1));
        assertEquals("Subscriptions", menu.getListAdapter().getItem(2));
    }

    @Test
    public void clearImageCacheDeletesFilesAndBitmaps() throws Exception {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        File dir = new File(settings.getCacheDir(), "forumrunner");
        assertTrue(dir.mkdirs() && new File(dir, "a.png").createNewFile());
        // Puts one file in the image cache folder and one bitmap in the loader's memory map, so
        // both kinds of cache are checked.
        ImageLoader.get(settings).bitmaps.put("a", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        click(settings, "clearImageCache");
        // dir.list() would be null if the folder were gone, so this also needs the folder itself
        // to remain, only emptied.
        assertEquals(0, dir.list().length);
        assertTrue(ImageLoader.get(settings).bitmaps.isEmpty());
        assertEquals("Image cache cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearLoginsDeletesThemAndLogsOut() throws Exception {
        PreferenceActivity settings = open(ForumRunnerSettingsActivity.class);
        ContentValues login = new ContentValues();
        login.put("forum_url", "http://example.org");
        login.put("username", "alice");
        app.db.getWritableDatabase().insert(ForumDatabase.CREDENTIALS, null, login);
        // A saved login row and a session cookie are set up so the clear can be seen removing
        // both.
        app.cookieStore.addCookie(new BasicClientCookie("session", "1"));
        click(settings, "clearLogins");
        assertEquals(0, DatabaseUtils.queryNumEntries(app.db.getReadableDatabase(), ForumDatabase.CREDENTIALS));
        assertTrue(app.cookieStore.getCookies().isEmpty());
        assertEquals("Saved logins cleared.", ShadowToast.getTextOfLatestToast());
        // Clearing logins also logs out of the current forum, which posts a logout request.
        waitFor(() -> forum.commands.contains("logout"));
    }
}
