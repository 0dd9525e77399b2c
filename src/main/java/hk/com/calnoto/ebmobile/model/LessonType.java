/*
 * Classifies a lesson by the ending of its code, and treats any code that matches none of the five
 * endings as LISTENING.
 */
package hk.com.calnoto.ebmobile.model;

/**
 * The LessonType enumeration
 */
public enum LessonType {
    SPEAKING, READING, WRITING, LISTENING, VOCABULARY;

    /**
     * Endings are checked in order and are case-sensitive. For example, "u1_vocabulary" gives
     * VOCABULARY, while "u1_Reading" falls through to LISTENING.
     */
    public static LessonType detectType(String code) {
        if (code.endsWith("listening")) {
            return LISTENING;
        } else if (code.endsWith("reading")) {
            return READING;
        } else if (code.endsWith("speaking")) {
            return SPEAKING;
        } else if (code.endsWith("writing")) {
            return WRITING;
        } else if (code.endsWith("vocabulary")) {
            return VOCABULARY;
        }
        return LISTENING;
    }
}
