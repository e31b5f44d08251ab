/*
 * Runs a forum registration form in two server round trips to the forum's forumrunner/request.php.
 * On start, updatePage posts cmd=register alone; processResponse with register=false then shows or
 * hides the birthday field, links the rules screen and arms the register button. onRegister checks
 * the fields locally and posts the full request; processResponse with register=true shows a toast
 * and closes the screen. The request field, the birthday fields and birthdayRequired are shared
 * between these steps, and the loading dialog's cancel acts on whichever request is current.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {
    /** Global application object */
    private static volatile ForumRunnerApplication mainApp;
    /**
     * Holds the most recent request; each post replaces it, and cancelling the loading dialog
     * flags this one.
     */
    private HttpConnection request;
    /**
     * Ids passed to showDialog and dismissDialog and handled by onCreateDialog.
     */
    static final int DIALOG_DATE = 0;
    static final int DIALOG_LOADING = 1;

    /**
     * birthdayMonth holds Calendar's zero-based month (0-11) until a date is picked. After that it
     * holds the one-based month (1-12) written into the field.
     */
    private int birthdayYear;
    private int birthdayMonth;
    private int birthdayDay;

    /**
     * Set from the options response; decides whether onRegister sends the birthday parameter.
     */
    private boolean birthdayRequired;

    public void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        mainApp = (ForumRunnerApplication) getApplicationContext();
        setContentView(R.layout.registration);

        if (savedInstanceState != null) {
            birthdayYear = savedInstanceState.getInt("birthdayYear");
            birthdayMonth = savedInstanceState.getInt("birthdayMonth");
            birthdayDay = savedInstanceState.getInt("birthdayDay");
            birthdayRequired = savedInstanceState.getBoolean("birthdayRequired");
        }

        // Make sure we can see the header
        if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
            findViewById(R.id.title_container).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        }
        findViewById(R.id.title_container).setVisibility(View.VISIBLE);
        TextView title = (TextView)findViewById(R.id.title_left);
        title.setText(getResources().getString(R.string.registertitle));

        // This runs after the bundle restore above, so the date fields always start at today's
        // date and only birthdayRequired keeps its restored value.
        Calendar c = Calendar.getInstance();
        birthdayYear = c.get(Calendar.YEAR);
        birthdayMonth = c.get(Calendar.MONTH);
        birthdayDay = c.get(Calendar.DAY_OF_MONTH);

        // The options fetch runs on every create, including recreation after rotation.
        updatePage();
    }

    /**
     * Save the birthday state across orientation changes
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("birthdayYear", birthdayYear);
        outState.putInt("birthdayMonth", birthdayMonth);
        outState.putInt("birthdayDay", birthdayDay);
        outState.putBoolean("birthdayRequired", birthdayRequired);
        super.onSaveInstanceState(outState);
    }

    /**
     * Override to create dialogs
     **/
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, so the date picker's starting
        // date comes from the birthday fields at the time it first opens.
        Dialog dialog;
        switch(id) {
            case DIALOG_DATE:
                dialog = new DatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int day) {
                                birthdayYear = year;
                                // DatePicker months are zero-based. Picking 5 March 2001 gives
                                // month 2, which is stored as 3 and shown as "03/05/2001".
                                birthdayMonth = month+1;
                                birthdayDay = day;

                                ((EditText) findViewById(R.id.birthday)).setText(String.format("%02d/%02d/%d", birthdayMonth, birthdayDay, birthdayYear));
                            }
                        }, birthdayYear, birthdayMonth, birthdayDay);
                break;
            case DIALOG_LOADING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.loading));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            // Backing out of the loading dialog flags whichever request is current
                            // in the field.
                            request.cancelRequest = true;
                        }
                    }
                });

                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Fetch the registration options from the forum
     */
    private void updatePage() {
        // Create the handler to handle events after request
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                try {
                    // dismissDialog throws if no dialog with that id was shown; the catch lets the
                    // message still be handled.
                    dismissDialog(DIALOG_LOADING);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                switch (message.what) {
                    // A RESPONSE message carries the response body. Every other message only
                    // dismisses the loading dialog.
                    case HttpConnection.RESPONSE:
                        processResponse((String)message.obj, false);
                        break;
                    default:
                        break;
                }
            }
        };

        // Fetch data
        request = new HttpConnection(handler, mainApp.cookieStore);
        // Sent with only cmd, this asks the server for registration options such as whether a
        // birthday is needed and the forum rules.
        request.addParam("cmd", "register");
        // The dialog is shown before the post so the handler has something to dismiss.
        showDialog(DIALOG_LOADING);
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * Process the page response and update view
     * @param response JSON response
     * @param register True if this was a registration request
     */
    private void processResponse(String response, boolean register) {
        try {
            // Bad JSON or a missing success, data or message key throws. The catch then reports it
            // with the URL and raw body and shows a parse-error alert.
            JSONObject json = new JSONObject(response);

            if (json.getBoolean("success")) {
                if (! register) {
                    // If birthday, setup onclickListener. If not, dismiss and adjust email edittext
                    final EditText et = (EditText) findViewById(R.id.birthday);
                    // A missing birthday key counts as false, which hides the field.
                    if (! json.getJSONObject("data").optBoolean("birthday", false)) {
                        // Hide the birthday view
                        et.setVisibility(View.GONE);

                        // Next item is register, so update IME
                        EditText email = (EditText) findViewById(R.id.email);
                        // With the birthday hidden, email is the last field, so the keyboard
                        // offers Done instead of Next.
                        email.setImeOptions(EditorInfo.IME_ACTION_DONE);

                        this.birthdayRequired = false;
                    }
                    else {
                        this.birthdayRequired = true;

                        // Next item is birthday, so update IME
                        EditText email = (EditText) findViewById(R.id.email);
                        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                        et.setVisibility(View.VISIBLE);
                        // Both click and focus open the date picker, so the field is filled from
                        // the picker.
                        et.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                showDialog(DIALOG_DATE);
                            }
                        });

                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus)
                                    showDialog(DIALOG_DATE);
                            }
                        });
                    }

                    // Show forum rules
                    final String rules = json.getJSONObject("data").optString("rules", "");
                    // A missing rules key passes an empty string to ForumRulesActivity.
                    findViewById(R.id.viewforumrules).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent i = new Intent(view.getContext(), ForumRulesActivity.class);
                            i.putExtra("rules", rules);
                            view.getContext().startActivity(i);
                        }
                    });

                    // The register button only works after a successful options response, because
                    // the listener is attached here.
                    findViewById(R.id.registerbutton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            onRegister();
                        }
                    });
                }
                else {
                    // Show toast and dismiss
                    boolean verifyEmail = json.getJSONObject("data").optBoolean("emailverify", true);
                    // emailverify defaults to true. The toast uses the application context, so it
                    // stays on screen after finish closes this activity.
                    Toast.makeText(mainApp, verifyEmail ? getString(R.string.registeredverify) : getString(R.string.registerednoverify), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // When success is false, the server's message is shown and the form stays open for
                // another try.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(json.getString("message"))
                        .show();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setPositiveButton(R.string.ok, null)
                    .setMessage(getString(R.string.parseerror))
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Perform register action
     */
    private void onRegister() {
        // Get each edittext field
        String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();
        // Fields are checked in order and the first empty one stops with an alert. Username,
        // passwords and email are trimmed first, so "  " counts as empty.
        if (username.length() == 0) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(R.string.username)));
            return;
        }

        String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
        if (password.length() == 0) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(R.string.password)));
            return;
        }

        String confirmpassword = ((EditText)findViewById(R.id.confirmpassword)).getText().toString().trim();
        if (confirmpassword.length() == 0) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(R.string.confirmpassword)));
            return;
        }

        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        if (email.length() == 0) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error), MessageFormat.format(getString(R.string.youmustenter), getString(R.string.email)));
            return;
        }

        // The birthday is neither trimmed nor checked here; it is only sent when birthdayRequired
        // is true.
        String birthday = ((EditText)findViewById(R.id.birthday)).getText().toString();

        // Both passwords are compared after trimming, so " abc" and "abc" match.
        if (! password.equals(confirmpassword)) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error),getString(R.string.passwordsmustmatch));
            return;
        }

        if (!((CheckBox)findViewById(R.id.agreeforumrules)).isChecked()) {
            // Register failed. Show error
            mainApp.showAlert(this, getString(R.string.error), getString(R.string.youmustagreerules));
            return;
        }

        // Everything looks good
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                try {
                    // No loading dialog is shown for this request, so this call can throw; the
                    // catch keeps the handler going.
                    dismissDialog(DIALOG_LOADING);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                switch (message.what) {
                    case HttpConnection.RESPONSE:
                        // register=true sends the response to the toast-and-finish branch of
                        // processResponse.
                        processResponse((String)message.obj, true);
                        break;
                    default:
                        break;
                }
            }
        };

        // Fetch data
        this.request = new HttpConnection(handler, mainApp.cookieStore);
        this.request.addParam("cmd", "register");
        this.request.addParam("username", username);
        this.request.addParam("email", email);
        if (this.birthdayRequired) {
            this.request.addParam("birthday", birthday);
        }

        // Handle when the hash is not vbulletin or 5.0 (vb users use md5 password)
        if (!mainApp.isVB() || mainApp.isVB5()) {
            this.request.addParam("password", password);
        }
        else {
            this.request.addParam("password_md5", MD5.md5(password));
        }

        TimeZone tz = TimeZone.getDefault();
        // Whole hours are sent: raw offset in ms divided by 3,600,000, plus 1 during daylight
        // time. UTC-5 gives -18,000,000/3,600,000 = -5, or -4 in summer. UTC+5:30 gives
        // 19,800,000/3,600,000 = 5 after integer division.
        this.request.addParam("timezone", String.format("%d", tz.getRawOffset() / (3600 * 1000) + (tz.inDaylightTime(new Date()) ? 1 : 0)));
        this.request.addParam("timezone_name", tz.getID());
        this.request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }
}
