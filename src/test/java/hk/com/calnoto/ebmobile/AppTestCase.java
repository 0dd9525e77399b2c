package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host set-up shared by the tests: the stand-in server, a media-info provider so that
 * MediaPlayer.create works, fresh app singletons, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String SERVER = "http://www.elearn-portal.example";

    @Before
    public void setUpHost() throws Exception {
        TestServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app keeps these for the life of its process; each test starts a new one.
        for (Class<?> c : new Class<?>[]{DataManager.class, ServiceManager.class}) {
            // The singletons are found by the field name mInstance, so renaming that field breaks
            // every test.
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            // After this, the next getInstance call builds a fresh instance.
            f.set(null, null);
        }
        // Clears any remembered user, so no test starts logged in because of an earlier one.
        AppSettings.setUserId(null, false);
        // Runs on the new ServiceManager created by getInstance after the reset above.
        ServiceManager.getInstance().init();
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A real-time limit of 15 s, since answers come from other threads and not from the
        // looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass runs the callbacks posted so far before testing the condition again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return controller(from, type).get();
    }

    /** As next, with the controller that runs the new screen's lifecycle on. */
    protected static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second call returns the one after it,
        // or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup runs the new screen through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
