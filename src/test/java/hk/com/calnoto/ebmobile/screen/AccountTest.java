/*
 * Drives the launch, login and home screens under Robolectric, with the app's saved settings as
 * input. A saved user id and server location send the splash screen to Home. The login screen
 * checks its fields, asks the server and keeps the user. Helpers here are reused by the other
 * screen tests: they start Home for a given user and level, read view text, read or dismiss the
 * current alert, and fill in and submit the login form. Clearing the in-memory user id by
 * reflection plays the part of a process restart, which separates what was kept in storage from
 * what was only held in memory.
 */
package hk.com.calnoto.ebmobile.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.AppTestCase;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.ServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start with a saved user, and the login screen. */
public class AccountTest extends AppTestCase {

    /** Starts the app from its launcher screen with the user an earlier run saved, and waits for Home. */
    public static ActivityController<HomeActivity> startHome(String userId, String levelId) throws Exception {
        // The settings are written before the splash activity is built, because the splash screen
        // acts on them as soon as it is set up.
        AppSettings.setUserId(userId, true);
        AppSettings.setServerLocation(ServiceManager.CalnotoServiceURL);
        // With a null level nothing is stored here, so the tests of Home's level picker can start
        // without a chosen level.
        if (levelId != null) AppSettings.setCurrentLevelId(levelId);
        return toHome(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    static ActivityController<HomeActivity> toHome(Activity splash) throws Exception {
        // Splash starts Home asynchronously; peekNextStartedActivity waits without taking the
        // intent, and getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Fails if splash went anywhere but Home.
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Home is built from the very intent splash sent, so any extras it carries reach Home.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded; only a showing, non-progress
        // dialog counts, otherwise the result is null.
        boolean alert = dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        return alert ? shadowOf(dialog).getMessage().toString() : null;
    }

    static void dismissAlert() {
        // Does nothing when no alert is showing.
        if (alertMessage() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** A new process: the app's memory is gone, what it saved stays. */
    private static void restart() throws Exception {
        // Clears the static in-memory user id; set(null, null) works only because the field is
        // static, and a renamed field makes this throw NoSuchFieldException.
        java.lang.reflect.Field userId = AppSettings.class.getDeclaredField("mUserId");
        userId.setAccessible(true);
        userId.set(null, null);
    }

    private LoginActivity openLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner servers = login.findViewById(R.id.input_location);
        // The server spinner is filled after an asynchronous load, so the test waits for its
        // adapter before checking the two entries.
        waitFor(() -> servers.getAdapter() != null);
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Singapore", servers.getAdapter().getItem(1));
        return login;
    }

    static void logIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // Any alert left from the previous attempt is dismissed first, or the wait below would end
        // at once on the old message.
        dismissAlert();
        login.findViewById(R.id.button_go).performClick();
        // The wait ends either when login succeeded and the screen is finishing, or when an alert
        // explains why it did not.
        waitFor(() -> login.isFinishing() || alertMessage() != null);
    }

    @Test
    public void savedUserStartsAtHomeOnTheSavedServer() throws Exception {
        // Somewhere other than the saved server: Splash must point the app at the saved one.
        ServiceManager.getInstance().setServer(SERVER + "/elsewhere");
        // Level 1001 is stored, so Home shows its figures without the picker; score 50 is user
        // 9001's score on that level.
        HomeActivity home = startHome("9001", "1001").get();
        waitFor(() -> text(home, R.id.text_score).equals("50"));
        assertEquals("Amy Chan", text(home, R.id.text_user_name));
    }

    @Test
    public void failedStartLoadShowsAlert() throws Exception {
        AppSettings.setUserId("9001", true);
        // A server path that cannot serve the start load makes splash show the alert instead of
        // moving on; its text is the faq string resource.
        AppSettings.setServerLocation(SERVER + "/elsewhere");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> alertMessage() != null);
        assertEquals(splash.getString(R.string.faq), alertMessage());
        // A null intent means splash started no activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginWithSaveTickedOpensHomeAndKeepsUser() throws Exception {
        LoginActivity login = openLogin();
        ((Spinner) login.findViewById(R.id.input_location)).setSelection(1);
        login.findViewById(R.id.checkbox_save).performClick();
        logIn(login, "amy", "amy123");
        // After login, LoginActivity hands over to SplashActivity, which then opens Home.
        HomeActivity home = toHome(next(login, SplashActivity.class)).get();
        assertEquals("Amy Chan", text(home, R.id.text_user_name));
        assertEquals(ServiceManager.CalnotoServiceURL, AppSettings.getServerLocation());
        // With the save box ticked, the user id survives the simulated restart.
        restart();
        assertEquals("9001", AppSettings.getUserId());
    }

    @Test
    public void loginChecksInputAndSaveBox() throws Exception {
        LoginActivity login = openLogin();
        // A blank username is checked first, and a single space counts as blank; the password is
        // checked only once a username is given.
        logIn(login, " ", "");
        assertEquals(login.getString(R.string.username_required), alertMessage());
        logIn(login, "amy", "");
        assertEquals(login.getString(R.string.password_required), alertMessage());
        // A wrong password gets as far as the server and leaves no user id set.
        logIn(login, "amy", "amy456");
        assertEquals(login.getString(R.string.login_failed), alertMessage());
        assertNull(AppSettings.getUserId());

        logIn(login, "amy", "amy123");
        assertTrue(login.isFinishing());
        assertEquals("9001", AppSettings.getUserId());
        // Without the save box, the id lived only in memory and is gone after the restart.
        restart();
        assertNull(AppSettings.getUserId());
    }

    @Test
    public void signUpAndSupportOpenTheBrowser() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.text_create_account).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.text_help).performClick();
        Intent support = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("http://www.learning-vendor.example", signUp.getDataString());
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("http://www.learning-vendor.example/site/support/", support.getDataString());
    }
}
