/*
 * Checks DataManager's lesson file loading: a file is read once and then served from memory, an
 * unreadable path answers null, and a path that is already a full URL gets no second server
 * prefix. It also checks that the lesson list screen records each lesson's theme and module.
 * Lessons reach DataManager either through a screen that loads them or by registering a BaseLesson
 * by hand.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.screen.LessonListActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonDataResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LessonFileTest extends AppTestCase {

    /** Asks DataManager for a lesson file and waits for the answer (null included). */
    private static LessonDataResult load(String lessonId) throws Exception {
        // The answer is wrapped in a one-element array, so a null result still makes the reference
        // non-null and ends the wait.
        AtomicReference<LessonDataResult[]> answer = new AtomicReference<>();
        DataManager.getInstance().getLessonDataById(lessonId, r -> answer.set(new LessonDataResult[]{r}));
        waitFor(() -> answer.get() != null);
        return answer.get()[0];
    }

    private static BaseLesson register(String id, String path) {
        BaseLesson lesson = new BaseLesson();
        lesson.id = id;
        lesson.path = path;
        // The lesson's path decides where getLessonDataById reads the file from, as the tests with
        // the missing and full-URL paths show.
        DataManager.getInstance().registerObject(id, lesson);
        return lesson;
    }

    @Test
    public void lessonFileIsLoadedOnceAndKept() throws Exception {
        AppSettings.setUserId("9001", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonSkillActivity.class)
                .putExtra(LessonSkillActivity.INTENT_LEVEL_ID, "1001")
                .putExtra(LessonSkillActivity.INTENT_THEME_ID, "2001")
                .putExtra(LessonSkillActivity.INTENT_MODULE_ID, "3001")
                .putExtra(LessonSkillActivity.INTENT_MODULE_NAME, "My Home");
        Robolectric.buildActivity(LessonSkillActivity.class, intent).setup();
        // The skill screen registers the module's lessons in DataManager once they load, so 4003
        // is waited for before its file is asked for.
        waitFor(() -> DataManager.getInstance().getObjectById("4003") instanceof BaseLesson);

        LessonDataResult writing = load("4003");
        assertEquals("4003", writing.lessonId);
        // The root URL is the server, the lesson's path and course/; here home_writing gives
        // .../home_writing/course/.
        assertEquals(SERVER + "/lms/course/eb/home_writing/course/", writing.getRootUrl());
        assertEquals(1, writing.groups.size());
        register("4003", "missing"); // a second ask must not read the file again
        // The same object, not just equal data, shows the kept result came back.
        assertSame(writing, load("4003"));
    }

    @Test
    public void unreadableFileAnswersNullAndFullUrlPathsAreKept() throws Exception {
        register("5001", "missing");
        assertNull(load("5001"));
        // A path that already starts with the server URL only gets course/ appended.
        register("5002", SERVER + "/lms/course/eb/home_speaking");
        assertEquals(SERVER + "/lms/course/eb/home_speaking/course/", load("5002").getRootUrl());
    }

    @Test
    public void lessonListKeepsEachLessonsThemeAndModule() throws Exception {
        AppSettings.setUserId("9001", false);
        AppSettings.setCurrentLevelId("1001");
        Robolectric.buildActivity(LessonListActivity.class).setup();
        // Metadata appears only after the list screen's rows load, so the test waits for it.
        waitFor(() -> DataManager.getInstance().getLessonMetaData("4008") != null);

        DataManager.LessonMetaData meta = DataManager.getInstance().getLessonMetaData("4008");
        assertEquals("2002", meta.themeId);
        assertEquals("Food", meta.themeName);
        assertEquals("3002", meta.moduleId);
        assertEquals("At the Market", meta.moduleName);
        assertNull(DataManager.getInstance().getLessonMetaData("4013")); // L02, not listed
    }
}
