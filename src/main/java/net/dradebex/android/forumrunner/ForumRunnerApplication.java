package net.dradebex.android.forumrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.dradebex.android.forumrunner.utils.ForumDatabase;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Global application object: the forum's cookies, the database and the current forum's data.
 * The current forum is kept in the shared preferences under forumURL, forumPlatform ("vb" for
 * vBulletin) and forumVersion.
 */
// No report server is set: ACRA keeps its reports on the device.
@ReportsCrashes(formKey = "")
public class ForumRunnerApplication extends Application {
    /**
     * Every HttpConnection shares this store, so the session cookies from a login go with later
     * posts such as logout.
     */
    public BasicCookieStore cookieStore = new BasicCookieStore();
    public ForumDatabase db;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA is initialised first so that a crash in the set-up below is still reported.
        ACRA.init(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every screen calls Theme.getTheme before its own onCreate. The application starts first,
        // so the prefs are in place by then.
        Theme.prefs = prefs;
        db = new ForumDatabase(this);
    }

    /**
     * @return the current forum's data: forumURL, forumPlatform and forumVersion
     */
    public Map<String, String> getForumData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : new String[] {"forumURL", "forumPlatform", "forumVersion"}) {
            // A missing key maps to an empty string, never to null.
            data.put(key, prefs.getString(key, ""));
        }
        return data;
    }

    public boolean isVB() {
        return "vb".equals(prefs.getString("forumPlatform", ""));
    }

    public boolean isVB5() {
        // Any version starting with "5" counts. For example, "5.6" is vB5 and "4.2.5" is not. A
        // platform other than "vb" is never vB5.
        return isVB() && prefs.getString("forumVersion", "").startsWith("5");
    }

    public void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** @return the signature used when the user has set none */
    public String getSignatureText() {
        return getString(R.string.defaultsignature);
    }

    /**
     * Log out of the current forum.
     * @param silent True when the caller tells the user itself; else a toast says that the user
     *               was logged out
     */
    public void doLogout(final boolean silent) {
        // The handler runs on the main thread, so it may show a toast.
        post("logout", new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                // A failed post shows no toast, even when silent is false.
                if (!silent && message.what == HttpConnection.RESPONSE) {
                    Toast.makeText(ForumRunnerApplication.this, R.string.loggedout, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** Tells the forum to stop sending push notifications to this device */
    public void logoutPush() {
        // A plain Handler with no handleMessage drops the answer, success or failure.
        post("logoutpush", new Handler(Looper.getMainLooper()));
    }

    private void post(String cmd, Handler handler) {
        HttpConnection request = new HttpConnection(handler, cookieStore);
        request.addParam("cmd", cmd);
        // Every command carries the device's Android ID.
        request.addParam("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // The post runs on its own thread and answers through the handler, so this returns at
        // once.
        request.post(getForumData().get("forumURL") + "/forumrunner/request.php");
    }
}
