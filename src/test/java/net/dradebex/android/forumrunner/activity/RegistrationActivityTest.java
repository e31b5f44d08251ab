/*
 * Robolectric tests of the registration screen against a local ForumServer, covering its opening
 * request, the birthday field, the rules screen, form checks, the post sent on register and the
 * handling of bad, refused and cancelled answers. Each open stops any earlier server and starts a
 * new one, and the forum's settings are written to shared preferences before the activity is
 * built, because it reads them when it starts. Background requests answer through the main looper,
 * which these tests drive by hand, so waitFor both sleeps and idles the looper; the settings tests
 * use it too.
 */
package net.dradebex.android.forumrunner.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import forum.ForumServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.MD5;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    private ForumServer forum;

    @After
    public void stopForum() {
        if (forum != null) {
            forum.stop();
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; idling the main looper each round
        // delivers handler messages posted by request threads, which would otherwise never run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop so a timeout fails the test with this message instead
        // of passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    static void setForum(String url, String platform, String version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() finishes writing before it returns, so the activity built next reads the new
        // values.
        prefs.edit().putString("forumURL", url).putString("forumPlatform", platform).putString("forumVersion", version).commit();
    }

    /** Opens the screen against forumURL and waits for the loading dialog to go */
    private RegistrationActivity open(String url, String platform, String version) throws Exception {
        setForum(url, platform, version);
        // Counting dialogs first means the one at that index is the first dialog this activity
        // shows: its loading dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        assertTrue(loading instanceof ProgressDialog);
        // Waiting for it to close lets the opening request finish before the test goes on.
        waitFor(() -> !loading.isShowing());
        return activity;
    }

    private RegistrationActivity open(boolean birthday, String platform, String version) throws Exception {
        stopForum();
        // The first argument is the rules text the forum returns and the second whether it asks
        // for a birthday.
        forum = new ForumServer("Be kind.", birthday, true);
        return open("http://127.0.0.1:" + forum.start(0), platform, version);
    }

    /** Fills username, password, confirm password and e-mail with values, and ticks the rules box or not */
    private static void fill(RegistrationActivity activity, boolean agree, String... values) {
        // Fields are filled in this order from values, so callers pass four values: user name,
        // password, confirm password, e-mail.
        int[] ids = {R.id.username, R.id.password, R.id.confirmpassword, R.id.email};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        ((CheckBox) activity.findViewById(R.id.agreeforumrules)).setChecked(agree);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String alertAfterRegister(RegistrationActivity activity) {
        activity.findViewById(R.id.registerbutton).performClick();
        return alert();
    }

    @Test
    public void openShowsOrHidesBirthdayAsTheForumAsks() throws Exception {
        RegistrationActivity activity = open(true, "xf", "2");
        assertEquals("Register", ((TextView) activity.findViewById(R.id.title_left)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.birthday).getVisibility());
        // With birthday shown, e-mail is not the last field, so its keyboard action is Next; with
        // birthday hidden it becomes Done.
        assertEquals(EditorInfo.IME_ACTION_NEXT, ((EditText) activity.findViewById(R.id.email)).getImeOptions());
        activity = open(false, "xf", "2");
        assertEquals(View.GONE, activity.findViewById(R.id.birthday).getVisibility());
        assertEquals(EditorInfo.IME_ACTION_DONE, ((EditText) activity.findViewById(R.id.email)).getImeOptions());
    }

    @Test
    public void answerThatIsNotJsonShowsParseErrorAndSendsSilentReport() throws Exception {
        AtomicReference<Map<ReportField, String>> report = new AtomicReference<>();
        // The sender stores the report's fields so the test can read what ACRA would send.
        ErrorReporter.getInstance().setReportSender(report::set);
        forum = new ForumServer("", false, true);
        // A path the forum doesn't serve makes it answer with a 404 page, which isn't JSON.
        String url = "http://127.0.0.1:" + forum.start(0) + "/nosuchforum";
        RegistrationActivity activity = open(url, "xf", "2");
        assertEquals(activity.getString(R.string.parseerror), alert());
        waitFor(() -> report.get() != null);
        assertTrue(report.get().get(ReportField.STACK_TRACE).startsWith("org.json.JSONException"));
        // The report is sent silently, with the request URL and the unparsable body attached as
        // custom data.
        assertEquals("true", report.get().get(ReportField.IS_SILENT));
        assertEquals(url + "/forumrunner/request.php", ErrorReporter.getInstance().getCustomData("REQUEST_URL"));
        assertTrue(ErrorReporter.getInstance().getCustomData("BADJSON").contains("404"));
    }

    @Test
    public void viewForumRulesShowsTheForumsRules() throws Exception {
        RegistrationActivity activity = open(false, "xf", "2");
        activity.findViewById(R.id.viewforumrules).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumRulesActivity.class.getName(), intent.getComponent().getClassName());
        ForumRulesActivity rules = Robolectric.buildActivity(ForumRulesActivity.class, intent).setup().get();
        // The rules text comes from the forum and reaches the rules screen through the intent.
        assertTrue(shadowOf(rules.getWindow().getDecorView().getRootView()).innerText().contains("Be kind."));
    }

    @Test
    public void birthdayFieldOpensPickerAndShowsPickedDate() throws Exception {
        RegistrationActivity activity = open(true, "xf", "2");
        EditText birthday = activity.findViewById(R.id.birthday);
        birthday.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 2 is March, shown as 03/05/1990 in month/day/year order.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("03/05/1990", birthday.getText().toString());

        assertFalse(picker.isShowing());
        // Focusing the field again reopens the picker, not only a click.
        birthday.requestFocus();
        assertTrue(picker.isShowing());
    }

    @Test
    public void registerPostsTheFormThenToastsAndCloses() throws Exception {
        RegistrationActivity activity = open(true, "xf", "2");
        // Spaces around the user name are trimmed before posting, and both time zone fields are
        // added to the form.
        fill(activity, true, " alice ", "secret", "secret", "alice@example.org");
        ((EditText) activity.findViewById(R.id.birthday)).setText("03/05/1990");
        activity.findViewById(R.id.registerbutton).performClick();
        // The screen finishes itself after a successful registration, after which the toast can be
        // checked.
        waitFor(activity::isFinishing);

        assertEquals(activity.getString(R.string.registeredverify), ShadowToast.getTextOfLatestToast());
        Map<String, String> account = forum.accounts.get("alice");
        assertEquals("alice", account.get("username"));
        assertEquals("secret", account.get("password"));
        assertEquals("alice@example.org", account.get("email"));
        assertEquals("03/05/1990", account.get("birthday"));
        assertEquals(TimeZone.getDefault().getID(), account.get("timezone_name"));
        assertTrue(account.containsKey("timezone"));
    }

    @Test
    public void vBulletinBelow5SendsMd5Password() throws Exception {
        // vBulletin 4.2.5 is below 5, so only an MD5 of the password is sent; for 5.6 the plain
        // password is sent.
        RegistrationActivity activity = open(false, "vb", "4.2.5");
        fill(activity, true, "bob", "pw", "pw", "bob@example.org");
        activity.findViewById(R.id.registerbutton).performClick();
        waitFor(() -> forum.accounts.containsKey("bob"));
        assertEquals(MD5.md5("pw"), forum.accounts.get("bob").get("password_md5"));
        assertNull(forum.accounts.get("bob").get("password"));

        activity = open(false, "vb", "5.6");
        fill(activity, true, "carol", "pw", "pw", "carol@example.org");
        activity.findViewById(R.id.registerbutton).performClick();
        waitFor(() -> forum.accounts.containsKey("carol"));
        assertEquals("pw", forum.accounts.get("carol").get("password"));
    }

    @Test
    public void forumRefusalShowsItsMessage() throws Exception {
        RegistrationActivity activity = open(false, "xf", "2");
        // Creating the account beforehand makes the forum refuse, and the alert shows the forum's
        // own message.
        forum.accounts.put("dave", Map.of());
        fill(activity, true, "Dave", "pw", "pw", "dave@example.org");
        activity.findViewById(R.id.registerbutton).performClick();
        // The progress dialog is also an alert dialog, so the wait ends when a different kind
        // replaces it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("The username Dave is already taken.", alert());
    }

    @Test
    public void badFormsAreRefusedBeforePosting() throws Exception {
        RegistrationActivity activity = open(false, "xf", "2");
        // Each blank field is reported in form order by its label, then mismatched passwords, then
        // an unticked rules box; a user name of only spaces counts as empty.
        fill(activity, true, " ", "pw", "pw", "e@example.org");
        assertEquals("You must enter a value for User name.", alertAfterRegister(activity));
        fill(activity, true, "erin", "", "pw", "e@example.org");
        assertEquals("You must enter a value for Password.", alertAfterRegister(activity));
        fill(activity, true, "erin", "pw", "", "e@example.org");
        assertEquals("You must enter a value for Confirm password.", alertAfterRegister(activity));
        fill(activity, true, "erin", "pw", "pw", "");
        assertEquals("You must enter a value for E-mail address.", alertAfterRegister(activity));
        fill(activity, true, "erin", "pw", "pw2", "e@example.org");
        assertEquals(activity.getString(R.string.passwordsmustmatch), alertAfterRegister(activity));
        fill(activity, false, "erin", "pw", "pw", "e@example.org");
        assertEquals(activity.getString(R.string.youmustagreerules), alertAfterRegister(activity));
        // Gives any request that was sent time to reach the server before checking that no account
        // was made.
        Thread.sleep(200);
        assertTrue(forum.accounts.isEmpty());
    }

    @Test
    public void cancelledLoadingDropsTheLateAnswer() throws Exception {
        // A bare socket that accepts the connection but answers only when the test chooses, so the
        // loading dialog can be cancelled while the request is still waiting.
        try (ServerSocket slowForum = new ServerSocket(0)) {
            setForum("http://127.0.0.1:" + slowForum.getLocalPort(), "xf", "2");
            RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            try (Socket connection = slowForum.accept()) {
                ShadowDialog.getLatestDialog().cancel();
                ShadowLooper.idleMainLooper();
                String body = "{\"success\":true,\"data\":{\"birthday\":true}}";
                // The body is ASCII, so its character count is its byte count for Content-Length;
                // it asks for a birthday field.
                connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                // Gives the request thread time to read the answer and, were it not dropped, post
                // it to the main looper.
                Thread.sleep(500);
                ShadowLooper.idleMainLooper();
            }
            // Had the late answer been used, birthday would show and the register button would
            // have a listener.
            assertEquals(View.GONE, activity.findViewById(R.id.birthday).getVisibility());
            assertFalse(activity.findViewById(R.id.registerbutton).hasOnClickListeners());
        }
    }
}
