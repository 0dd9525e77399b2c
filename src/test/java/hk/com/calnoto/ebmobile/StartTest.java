/*
 * Starts the app the way the launcher would, by turning the package's launch intent into its
 * activity class and building that activity. With no saved user, the app must move on to the login
 * screen, which shows its username, password and go controls, and the launch screen must be
 * finishing.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import hk.com.calnoto.ebmobile.screen.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherWithoutSavedUserOpensLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch activity is read from the package's launch intent rather than named in the
        // test, so the test follows whichever activity is declared as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        LoginActivity login = next(splash, LoginActivity.class);
        assertTrue(login.findViewById(R.id.input_username) instanceof EditText);
        assertTrue(login.findViewById(R.id.input_password) instanceof EditText);
        assertTrue(login.findViewById(R.id.button_go).isShown());
        // isFinishing confirms that the launch screen ended itself after handing over to login.
        assertTrue(splash.isFinishing());
    }
}
