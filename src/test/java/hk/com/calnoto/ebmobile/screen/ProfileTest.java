/*
 * Opens Profile from Home's side menu for user 9001 and checks the details and month figures it
 * loads. Choosing a level there must store it and carry its figures back to Home. Saving a new
 * password and email must show a toast, while a bad email shows the server's refusal. The edit
 * test changes amy's details on the server, so it sets them back itself; if it fails part-way,
 * restoreAmy resets them through ServiceManager before the failure is rethrown.
 */
package hk.com.calnoto.ebmobile.screen;

import static hk.com.calnoto.ebmobile.screen.AccountTest.alertMessage;
import static hk.com.calnoto.ebmobile.screen.AccountTest.startHome;
import static hk.com.calnoto.ebmobile.screen.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.AppTestCase;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.GeneralStatusResult;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Profile: details, month figures, level selector, and editing password and email. */
public class ProfileTest extends AppTestCase {

    private static ProfileActivity openProfile(HomeActivity home) throws Exception {
        HomeTest.menu(home, R.id.side_menu_profile);
        ProfileActivity profile = next(home, ProfileActivity.class);
        // The profile counts as loaded once both the name field and the score show amy's values.
        waitFor(() -> text(profile, R.id.edit_name).equals("amy") && text(profile, R.id.text_score).equals("50"));
        return profile;
    }

    /** Edit, type the password and email, Save; waits for the toast or the alert. */
    private static void edit(ProfileActivity profile, String password, String email) throws Exception {
        // The toast count is taken first, so the wait below ends on a new toast rather than an
        // older one.
        int toasts = ShadowToast.shownToastCount();
        AccountTest.dismissAlert();
        // The first click of the edit button opens the fields for editing and the second one saves
        // them.
        profile.findViewById(R.id.button_edit).performClick();
        ((EditText) profile.findViewById(R.id.edit_password)).setText(password);
        ((EditText) profile.findViewById(R.id.edit_email)).setText(email);
        profile.findViewById(R.id.button_edit).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts || alertMessage() != null);
    }

    /** Puts amy's details back for the other tests when the test fails half-way. */
    private static void restoreAmy() throws Exception {
        // Both callbacks count an answer, success or failure alike, so the wait ends once both
        // updates have been answered whatever their outcome.
        int[] answers = {0};
        Callback<GeneralStatusResult> counted = new Callback<GeneralStatusResult>() {
            public void success(GeneralStatusResult result, Response response) { answers[0]++; }
            public void failure(RetrofitError error) { answers[0]++; }
        };
        // These are the values the tests expect at the start: password amy123 and the email
        // Profile shows.
        ServiceManager.getInstance().updatePasswordProfileMobile("9001", "amy123", counted);
        ServiceManager.getInstance().updateEmailProfileMobile("9001", "amy@mail.example", counted);
        waitFor(() -> answers[0] == 2);
    }

    @Test
    public void showsDetailsAndSelectedLevelFiguresAlsoOnHome() throws Exception {
        ActivityController<HomeActivity> home = startHome("9001", "1001");
        ProfileActivity profile = openProfile(home.get());
        // Home is paused so it can be resumed later and checked for the level chosen on Profile.
        home.pause();
        assertEquals("Amy Chan", text(profile, R.id.edit_surname));
        assertEquals("amy@mail.example", text(profile, R.id.edit_email));
        assertEquals("amy123", text(profile, R.id.edit_password));
        // Month figures are zero-padded to two digits: Home's 6 and 1 appear here as 06 and 01.
        assertEquals("06", text(profile, R.id.text_profile_month_todo));
        assertEquals("01", text(profile, R.id.text_profile_month_completed));
        assertEquals("1", text(profile, R.id.text_header_level));

        // Choosing level 2 stores 1002 at once, and the figures then reload asynchronously.
        profile.findViewById(R.id.view_level_2).performClick();
        assertEquals("1002", AppSettings.getCurrentLevelId());
        waitFor(() -> text(profile, R.id.text_score).equals("0"));
        assertEquals("04", text(profile, R.id.text_profile_month_todo));
        assertEquals("00", text(profile, R.id.text_profile_month_completed));
        assertEquals("2", text(profile, R.id.text_header_level));

        // The left menu button closes Profile.
        profile.findViewById(R.id.menu_button_left).performClick();
        assertTrue(profile.isFinishing());
        // On resume, Home reloads with the level now stored and shows level 1002's 4 lessons to do
        // and score 0.
        home.resume();
        waitFor(() -> text(home.get(), R.id.text_header_lesson_to_do).equals("4"));
        assertEquals("0", text(home.get(), R.id.text_score));
        assertEquals("2", text(home.get(), R.id.text_header_level));
    }

    @Test
    public void editSavesPasswordAndEmailOrShowsTheRefusal() throws Exception {
        HomeActivity home = startHome("9001", "1001").get();
        ProfileActivity profile = openProfile(home);
        // Only the steps that change amy's stored details are guarded, and restoreAmy runs before
        // the failure is rethrown.
        try {
            edit(profile, "amy789", "amy.chan@mail.example");
            assertEquals(profile.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
            profile.finish();
            profile = openProfile(home);
            assertEquals("amy789", text(profile, R.id.edit_password));
            assertEquals("amy.chan@mail.example", text(profile, R.id.edit_email));
            // Sets amy's password and email back to their starting values so the other tests find
            // them.
            edit(profile, "amy123", "amy@mail.example");
            assertEquals(profile.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        } catch (Throwable e) {
            restoreAmy();
            throw e;
        }

        // An invalid email is refused; the alert shows the HTTP status text, and the stored email
        // stays unchanged.
        edit(profile, "amy123", "no address");
        assertEquals("400 Bad Request", alertMessage());
        profile.finish();
        profile = openProfile(home);
        assertEquals("amy@mail.example", text(profile, R.id.edit_email));
    }

    @Test
    public void levelChosenAfterTheProfileFailedToLoadIsKept() throws Exception {
        HomeActivity home = startHome("9001", "1001").get();
        // Pointing at an unreachable path makes Profile's load fail, which it reports with a
        // toast.
        ServiceManager.getInstance().setServer(SERVER + "/unreachable");
        HomeTest.menu(home, R.id.side_menu_profile);
        ProfileActivity profile = next(home, ProfileActivity.class);
        waitFor(() -> "Failed to fetch data".equals(ShadowToast.getTextOfLatestToast()));
        // A level chosen after the failed load is still stored.
        profile.findViewById(R.id.view_level_2).performClick();
        assertEquals("1002", AppSettings.getCurrentLevelId());
    }
}
