/*
 * Checks Home for users 9001 and 9002: how Home chooses a level when none is stored, the figures
 * it then shows, where its buttons and side-menu items lead, and the logout question. Popups are
 * read from the latest PopupWindow Robolectric recorded for the application, so each check sees
 * whichever popup opened most recently. The level picker appears only after a delay on the main
 * looper, which the tests move forward by hand with idleFor. The helpers for the side menu and
 * popups are shared with the FAQ, profile and offline tests.
 */
package hk.com.calnoto.ebmobile.screen;

import static hk.com.calnoto.ebmobile.screen.AccountTest.startHome;
import static hk.com.calnoto.ebmobile.screen.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.AppTestCase;
import hk.com.calnoto.ebmobile.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home: figures, level picker, buttons and side menu. */
public class HomeTest extends AppTestCase {

    static PopupWindow popup() {
        // Returns null when no popup has been shown yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the side menu and taps one of its items. */
    static void menu(HomeActivity home, int item) {
        home.findViewById(R.id.menu_button_left).performClick();
        PopupWindow menu = popup();
        // The menu must be showing before an item in its content view is clicked.
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
    }

    static String started(HomeActivity home) {
        // Takes the next recorded start, so repeated calls read successive starts in order.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void levelPickerChoosesLevelAndShowsItsFigures() throws Exception {
        // No level is stored, and user 9001 has more than one, so Home offers the picker.
        HomeActivity home = startHome("9001", null).get();
        assertEquals("Amy Chan", text(home, R.id.text_user_name));
        // Moving the main looper on three seconds runs the delayed task that opens the picker;
        // without it the popup would not be showing yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PopupWindow picker = popup();
        assertTrue(picker.isShowing());
        // An overlay view is made visible behind the picker while it is up.
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_overlay).getVisibility());

        // Picking level 1 stores id 1001 and closes the picker before the figures load.
        picker.getContentView().findViewById(R.id.view_level_1).performClick();
        assertFalse(picker.isShowing());
        assertEquals("1001", AppSettings.getCurrentLevelId());
        // The figures arrive from the server asynchronously; for user 9001 on level 1001, 50 is
        // the score, 6 the lessons to do and 1 the lessons completed.
        waitFor(() -> text(home, R.id.text_score).equals("50"));
        assertEquals("6", text(home, R.id.text_header_lesson_to_do));
        assertEquals("1", text(home, R.id.text_header_lesson_completed));
        assertEquals("1", text(home, R.id.text_header_level));
    }

    @Test
    public void homeClosedBeforeTheLevelPickerAppearsShowsNoPicker() throws Exception {
        ActivityController<HomeActivity> home = startHome("9001", null);
        // Home is torn down before the delayed picker task runs, and the picker must then not open
        // at all, so no popup is ever recorded.
        home.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(popup());
    }

    @Test
    public void singleLevelIsChosenByItself() throws Exception {
        // User 9002 has a single level, which Home stores as current by itself without any picker.
        HomeActivity home = startHome("9002", null).get();
        assertEquals("1002", AppSettings.getCurrentLevelId());
        waitFor(() -> text(home, R.id.text_header_lesson_to_do).equals("5"));
        assertEquals("Ben Wong", text(home, R.id.text_user_name));
        assertEquals("0", text(home, R.id.text_score));
        // Even after the picker's delay has passed, no popup appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(popup());
    }

    @Test
    public void buttonsAndSideMenuOpenTheirScreens() throws Exception {
        HomeActivity home = startHome("9001", "1001").get();
        // Each click records one start and started takes it, so each assertion sees only the
        // screen that the click before it opened.
        home.findViewById(R.id.button_theme).performClick();
        assertEquals(ThemeActivity.class.getName(), started(home));
        home.findViewById(R.id.button_lessons).performClick();
        assertEquals(LessonListActivity.class.getName(), started(home));
        menu(home, R.id.side_menu_profile);
        assertEquals(ProfileActivity.class.getName(), started(home));
        menu(home, R.id.side_menu_faq);
        assertEquals(FaqActivity.class.getName(), started(home));

        // Contact us goes through a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        menu(home, R.id.side_menu_contact_us);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the assertion message, so a failure prints it; every field line ends with a
        // newline except the package line, which ends the body.
        assertTrue(body, body.contains("App version: 1.0\n") && body.contains("Model: " + Build.MODEL + "\n")
                && body.contains("Android SDK: " + Build.VERSION.SDK_INT + "\n")
                && body.endsWith("Package: " + home.getPackageName()));
    }

    @Test
    public void logoutAsksThenForgetsUserAndLevelAndTheNextUserGetsTheirOwn() throws Exception {
        HomeActivity home = startHome("9001", "1001").get();
        menu(home, R.id.side_menu_logout);
        PopupWindow ask = popup();
        assertTrue(ask.isShowing());
        // No closes the question and keeps the user.
        ask.getContentView().findViewById(R.id.button_no).performClick();
        assertFalse(ask.isShowing());
        assertEquals("9001", AppSettings.getUserId());

        menu(home, R.id.side_menu_logout);
        // Yes forgets the user, finishes Home and opens login.
        popup().getContentView().findViewById(R.id.button_yes).performClick();
        assertNull(AppSettings.getUserId());
        assertTrue(home.isFinishing());
        LoginActivity login = next(home, LoginActivity.class);
        // The test waits for the server spinner to load before logging in, as openLogin does.
        waitFor(() -> ((Spinner) login.findViewById(R.id.input_location)).getAdapter() != null);
        AccountTest.logIn(login, "ben", "ben456");
        HomeActivity ben = AccountTest.toHome(next(login, SplashActivity.class)).get();
        waitFor(() -> text(ben, R.id.text_header_lesson_to_do).equals("5"));
        // Ben ends on his own level 1002 rather than the 1001 stored for amy before logout.
        assertEquals("1002", AppSettings.getCurrentLevelId());
        assertEquals("2", text(ben, R.id.text_header_level));
        assertEquals("Ben Wong", text(ben, R.id.text_user_name));
    }
}
