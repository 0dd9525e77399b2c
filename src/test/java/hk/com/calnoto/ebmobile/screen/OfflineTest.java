/*
 * Simulates a lost connection by marking both mobile and Wi-Fi networks disconnected in
 * Robolectric's ConnectivityManager. At the same time ServiceManager is pointed at an unreachable
 * path, so Home's requests fail while offline. The first test expects an offline popup that stays
 * up while disconnected and closes once network state and server are both restored, after which
 * Home reloads its figures. The second counts shown dialogs to check that nothing more appears
 * once a Home destroyed while offline comes back online.
 */
package hk.com.calnoto.ebmobile.screen;

import static hk.com.calnoto.ebmobile.screen.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.AppTestCase;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.ServiceManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A request failing while the device is offline blocks the screen until it is back online. */
public class OfflineTest extends AppTestCase {

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The coarse state and the detailed state are set to match each other.
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Both network types are replaced, leaving no connected network at all.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // The arguments are detailed state, type, subtype 0, available, then state.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
        }
    }

    @Test
    public void homeShowsDisconnectPopupAndReloadsWhenBackOnline() throws Exception {
        AppSettings.setUserId("9001", true);
        AppSettings.setServerLocation(SERVER);
        AppSettings.setCurrentLevelId("1001");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash runs against the working server while online; only once Home's start is recorded
        // does the connection drop, so the request that fails is Home's own.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        // The connection drops as Home opens: its request fails.
        setOnline(false);
        ServiceManager.getInstance().setServer(SERVER + "/unreachable");
        HomeActivity home = next(splash, HomeActivity.class);
        PopupWindow[] popup = new PopupWindow[1];
        // The assignment inside the condition keeps the popup that ended the wait, so the later
        // checks use that same window.
        waitFor(() -> (popup[0] = HomeTest.popup()) != null);
        assertTrue(popup[0].isShowing());
        // The offline message is the first child of the popup's content.
        TextView message = (TextView) ((ViewGroup) popup[0].getContentView()).getChildAt(0);
        assertEquals(home.getString(R.string.label_offline), message.getText().toString());
        // Three seconds offline must neither close the popup nor load the figures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(popup[0].isShowing());
        assertNotEquals("50", text(home, R.id.text_score));

        setOnline(true);
        ServiceManager.getInstance().setServer(SERVER);
        // After coming back online, one second of looper time is enough for the popup to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(popup[0].isShowing());
        waitFor(() -> text(home, R.id.text_score).equals("50"));
    }

    @Test
    public void homeClosedWhileOfflineDoesNothingOnceBackOnline() throws Exception {
        ActivityController<HomeActivity> home = AccountTest.startHome("9001", "1001");
        setOnline(false);
        ServiceManager.getInstance().setServer(SERVER + "/unreachable");
        // Pausing and resuming makes Home load again, now offline, so the offline popup appears.
        home.pause().resume();
        waitFor(() -> HomeTest.popup() != null && HomeTest.popup().isShowing());
        home.pause().stop().destroy();
        // The dialog count taken after Home is gone must not grow once the connection returns.
        int dialogs = ShadowDialog.getShownDialogs().size();

        setOnline(true);
        ServiceManager.getInstance().setServer(SERVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
