/*
 * Stand-in for the crash-report service's client (not served by any package registry): the app's
 * log lines go to the device log, and nothing is reported anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        if (msg != null) {
            Log.println(priority, tag, msg);
        }
    }

    /**
     * Non-fatal reports are not sent: the stand-in has no service behind it.
     */
    public static void logException(Throwable throwable) {
    }
}
