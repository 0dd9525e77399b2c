/*
 * Checks that DataManager builds the level → theme → module → lesson tree from the server for the
 * user set in AppSettings. Each node must link back to its parent and be the same instance that
 * lookup by id returns. The tree is built two ways: one reloadDataAsync call, and loadLevels
 * followed by per-level fetches with no task to wait on. Requests that fail must fault their
 * tasks. The last test checks how BaseLesson.getRealScore adjusts a raw score.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.model.Lesson;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.model.Module;
import hk.com.calnoto.ebmobile.model.Theme;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.util.List;

import org.junit.Test;

public class DataTreeTest extends AppTestCase {

    private static Object byId(String id) {
        return DataManager.getInstance().getObjectById(id);
    }

    @Test
    public void reloadDataAsyncLoadsEveryLevelThemeModuleAndLesson() throws Exception {
        AppSettings.setUserId("9001", false);
        Task<Void> task = DataManager.getInstance().reloadDataAsync();
        waitFor(task::isCompleted);
        // The assertion message is the task's error, so a failure shows its cause.
        assertFalse(String.valueOf(task.getError()), task.isFaulted());

        List<Level> levels = DataManager.getInstance().getLevelList();
        assertEquals(3, levels.size());
        Level l01 = (Level) byId("1001");
        // Lookup by id and the level list give the identical object, so each node exists once.
        assertSame(levels.get(0), l01);
        assertEquals(3, l01.getThemes().size());
        Theme home = l01.getThemes().get(0);
        assertEquals("Home", home.getName());
        assertTrue(home.isPick());
        assertSame(l01, home.getLevel());
        Module myHome = home.getModules().get(0);
        assertSame(myHome, byId("3001"));
        assertSame(home, myHome.getTheme());
        assertEquals(4, myHome.getLessons().size());
        // Lookup by id also reaches lessons in other themes, here the fourth lesson of theme
        // 2005's first module.
        assertSame(((Theme) byId("2005")).getModules().get(0).getLessons().get(3), byId("4020"));

        Lesson listening = (Lesson) byId("4001"), reading = (Lesson) byId("4002");
        Lesson writing = (Lesson) byId("4003"), speaking = (Lesson) byId("4004");
        assertTrue(listening.isPick());
        // A picked lesson has a pick window whose start is before its end; a lesson that is not
        // picked has no start.
        assertTrue(listening.getPickStart().before(listening.getPickEnd()));
        assertFalse(writing.isPick());
        assertNull(writing.getPickStart());
        assertEquals(LessonStatus.INCOMPLETED, reading.getStatus());
        assertEquals(LessonStatus.COMPLETED, writing.getStatus());
        assertEquals(50, writing.getScore());
        assertEquals(100, speaking.getScore());
        assertTrue(((Lesson) byId("4007")).isLock());
    }

    @Test
    public void fireAndForgetFetchesFillTheSameTree() throws Exception {
        AppSettings.setUserId("9001", false);
        Task<Void> levels = DataManager.getInstance().loadLevels();
        waitFor(levels::isCompleted);
        // fetchThemes returns nothing to wait on, so the test polls until lessons from different
        // themes have appeared in the id lookup.
        for (Level level : DataManager.getInstance().getLevelList()) level.fetchThemes();
        // Waiting for all four lessons of module 3001 ensures that module's list is complete
        // before it is inspected.
        waitFor(() -> byId("4020") != null && byId("4008") != null && ((Module) byId("3001")).getLessons().size() == 4);

        Module market = ((Level) byId("1001")).getThemes().get(1).getModules().get(0);
        assertEquals("At the Market", market.getName());
        assertSame(byId("2002"), market.getTheme());
        assertSame(byId("4008"), market.getLessons().get(3));
        assertEquals(50, ((Lesson) byId("4003")).getScore());
    }

    @Test
    public void failingRequestFaultsTheTask() throws Exception {
        AppSettings.setUserId("9999", false); // unknown to the server
        Task<Void> reload = DataManager.getInstance().reloadDataAsync();
        waitFor(reload::isCompleted);
        assertTrue(reload.isFaulted());

        AppSettings.setUserId("9002", false); // ben has no L01
        // A Level and a Theme built by hand, with only their ids set, are enough for their own
        // fetch calls.
        Level l01 = new Level();
        l01.setId("1001");
        Task<Void> themes = l01.fetchThemesAsync();
        Theme home = new Theme();
        home.setId("2001");
        home.setLevelId("1001");
        Task<Void> modules = home.fetchModulesAsync();
        waitFor(() -> themes.isCompleted() && modules.isCompleted());
        assertTrue(themes.isFaulted() && modules.isFaulted());
    }

    @Test
    public void realScoreIsWeightedForReadingAndListeningAnswerTypeZero() {
        BaseLesson lesson = new BaseLesson();
        lesson.score = 68;
        lesson.code = "L01-T01-M01-reading";
        // With no answer data the real score is 0, even though the raw score is 68.
        assertEquals(0, lesson.getRealScore()); // no answer data
        lesson.data = "0^0^1^false^1$";
        // For a reading code whose data begins with 0, the raw 68 is reported as 80.
        assertEquals(80, lesson.getRealScore());
        lesson.data = "1^0^1^false^1$";
        // When the data begins with 1, the raw score is kept.
        assertEquals(68, lesson.getRealScore());
        lesson.data = "0^0^1^false^1$";
        lesson.code = "L01-T01-M01-writing";
        // The same data under a writing code keeps the raw score, so the change depends on the
        // lesson's skill.
        assertEquals(68, lesson.getRealScore());
    }
}
