/*
 * Shows where the app ends up after launch. run starts the launcher screen, and settle runs the
 * main looper, swapping mActivity for each screen the current one starts. Only once no new screen
 * has appeared for 60 rounds does run print texts and save the picture. Login is typed in only
 * when the settled screen has the username field.
 */
package hk.com.calnoto.ebmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app (the manifest's launcher activity) in Robolectric against the learning server
 * that the JVM's HTTP proxy setting points at, follows the screens it opens, and prints the screen
 * it settles on with its visible texts; saves a picture of it as target/screen.png. Given
 * -Dusername and -Dpassword it types them into the login screen and presses Go. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class AppLauncher {
    /**
     * The screen being watched; settle replaces it, and later steps read views from whichever one
     * it holds.
     */
    private Activity mActivity;

    @Test
    public void run() throws Exception {
        // Reports every media source as 1000 ms long with no preparation delay, so the app's media
        // players can be set up.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric resolves this from the manifest's launcher entry; start then reads its
        // component.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivity = start(launch);
        settle();

        String username = System.getProperty("username");
        // If a remembered user lands somewhere other than the login screen, the login properties
        // are ignored.
        if (username != null && mActivity.findViewById(R.id.input_username) != null) {
            ((EditText) mActivity.findViewById(R.id.input_username)).setText(username);
            ((EditText) mActivity.findViewById(R.id.input_password)).setText(System.getProperty("password", ""));
            mActivity.findViewById(R.id.button_go).performClick();
            settle();
        }

        System.out.println("Screen: " + mActivity.getClass().getSimpleName());
        printTexts(mActivity.getWindow().getDecorView());
        // Popups belong to the application shadow, not the activity's view tree, so the walk above
        // would miss them.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("Popup:");
            printTexts(popup.getContentView());
        }
        savePicture(new File("target/screen.png"));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Builds the screen named in the intent's component; a class that is not an Activity makes
        // asSubclass throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and makes the window visible, so the decor view gets a
        // size.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the app for a few seconds of its clock, following each screen it opens. */
    private void settle() throws Exception {
        // 60 rounds of 100 ms of looper time. Each new screen sets i back to 0, so settle returns
        // only after about 6 s with no new screen. The real sleep gives other threads time for
        // their work.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Taking the intent removes it, so each started screen is followed once. Intents with
            // no component are dropped.
            Intent next = shadowOf(mActivity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                mActivity = start(next);
                i = 0;
            }
            Spinner locations = mActivity.findViewById(R.id.input_location);
            // While the server location list is empty the count is held back, so settle keeps
            // running until it fills.
            if (locations != null && locations.getCount() == 0) i = 0;
        }
    }

    private static void printTexts(View view) {
        // A hidden view cuts off its whole subtree; buttons and edit fields print too, being
        // TextViews.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void savePicture(File file) throws Exception {
        View root = mActivity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect; the file's folder must already
            // exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
