package hk.com.calnoto.ebmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hk.com.calnoto.ebmobile.screen.LoginActivity;

/**
 * The settings the screens read and write, kept in SharedPreferences. The user id is kept across
 * restarts only when the user asked to be remembered; otherwise it lives for this run alone.
 */
public class AppSettings {
    private static final String PREFS = "settings";
    private static final String KEY_USER_ID = "user-id";
    private static final String KEY_USER_NAME = "user-name";
    private static final String KEY_SERVER_LOCATION = "server-location";
    private static final String KEY_CURRENT_LEVEL_ID = "current-level-id";

    /**
     * Cached user id. Null means either not read yet or no user, so getUserId reads preferences
     * again on each call until an id is found.
     */
    private static String mUserId;

    private static SharedPreferences getPreferences() {
        return App.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null when no user is logged in.
     */
    public static String getUserId() {
        if (mUserId == null) {
            mUserId = getPreferences().getString(KEY_USER_ID, null);
        }
        return mUserId;
    }

    /**
     * With save true the id outlives a restart. With save false any stored id is removed, so after
     * a restart getUserId returns null and the user must log in again.
     */
    public static void setUserId(String userId, boolean save) {
        mUserId = userId;
        if (save) {
            getPreferences().edit().putString(KEY_USER_ID, userId).apply();
        } else {
            getPreferences().edit().remove(KEY_USER_ID).apply();
        }
    }

    public static String getUserName() {
        return getPreferences().getString(KEY_USER_NAME, "");
    }

    public static void setUserName(String name) {
        getPreferences().edit().putString(KEY_USER_NAME, name).apply();
    }

    /**
     * Null until a location has been set.
     */
    public static String getServerLocation() {
        return getPreferences().getString(KEY_SERVER_LOCATION, null);
    }

    public static void setServerLocation(String url) {
        getPreferences().edit().putString(KEY_SERVER_LOCATION, url).apply();
    }

    /**
     * "" when no level is chosen.
     */
    public static String getCurrentLevelId() {
        return getPreferences().getString(KEY_CURRENT_LEVEL_ID, "");
    }

    public static void setCurrentLevelId(String levelId) {
        getPreferences().edit().putString(KEY_CURRENT_LEVEL_ID, levelId).apply();
    }

    /**
     * Forgets the user and the chosen level, and opens the login screen in place of the current
     * task.
     */
    public static void logout(Activity activity) {
        // The cached id must be cleared as well as the stored one; otherwise getUserId would keep
        // returning the old id for the rest of this run.
        mUserId = null;
        getPreferences().edit().remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_CURRENT_LEVEL_ID).apply();

        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the login screen
        // cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
