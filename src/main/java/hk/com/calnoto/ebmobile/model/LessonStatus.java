/*
 * Names the four progress states of a lesson and maps the integer codes 0 to 3 stored with a
 * lesson back to them. Any other code logs a warning and falls back to NEW.
 */
package hk.com.calnoto.ebmobile.model;

import hk.com.calnoto.ebmobile.utils.EBLog;

public enum LessonStatus {
    NEW("New", 0),
    UNUSED("Unused", 1),
    INCOMPLETED("Incompleted", 2),
    COMPLETED("Completed", 3);

    private static final String TAG = "LessonStatus";

    private String stringValue;
    private int intValue;

    private LessonStatus(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public static LessonStatus enumOf(int status) {
        switch (status) {
            case 0:
                return NEW;
            case 1:
                return UNUSED;
            case 2:
                return INCOMPLETED;
            case 3:
                return COMPLETED;
            default:
                EBLog.w(TAG, "Unknown LessonStatus value=" + status);
                return NEW;
        }
    }
}
