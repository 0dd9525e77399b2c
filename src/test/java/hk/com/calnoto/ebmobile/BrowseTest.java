/*
 * Checks the browse screens by walking them as a user does, from a logged-in Home. Each test
 * builds its route with the helpers in the second half: home, then open or modules, then
 * skillScreen. A screen's next intent is captured from its shadow and handed to
 * Robolectric.buildActivity. Server answers arrive on other threads, so every check of loaded
 * content first goes through waitFor. The helpers at the end read widgets by id and compare
 * colours, badges and extras.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.controls.LessonSkillItem;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.screen.AccountTest;
import hk.com.calnoto.ebmobile.screen.HomeActivity;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonListActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.screen.ModuleActivity;
import hk.com.calnoto.ebmobile.screen.ThemeActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing jobs from Home: themes, modules, skill screen, lesson list and difficulty. */
public class BrowseTest extends AppTestCase {

    @Test
    public void themesGridOpensModulesOfTappedTheme() throws Exception {
        // Home's theme button opens the themes screen; the grid is read only after every item has
        // a view.
        ThemeActivity themes = open(home(), R.id.button_theme, ThemeActivity.class);
        AdapterView<?> grid = loaded(themes, R.id.gridview);
        assertEquals("Home Food Sports", texts(grid));

        // Position 1 is the second cell; the extras carry the level that home() picked together
        // with the tapped theme.
        Intent modules = tap(grid, 1);
        assertEquals(ModuleActivity.class.getName(), modules.getComponent().getClassName());
        assertEquals("1001", modules.getStringExtra("level-id"));
        assertEquals("2002", modules.getStringExtra("theme-id"));
        assertEquals("Food", modules.getStringExtra("theme-name"));
    }

    @Test
    public void themesRestoredBeforeTheLevelsAreLoadedCloseWithoutLoading() throws Exception {
        // A new process brings the themes screen back before Splash has loaded the levels.
        AppSettings.setUserId("9001", false);
        // The level is set but no levels were ever loaded, because each test starts with fresh
        // singletons.
        AppSettings.setCurrentLevelId("1001");
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertTrue(themes.isFinishing());
        // No dialog means the screen closed without trying to load and without showing an error.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void modulesListOpensSkillScreenOfTappedModule() throws Exception {
        // Theme 0 is the first cell of the grid, so its single module is listed.
        ModuleActivity modules = modules(0);
        AdapterView<?> list = loaded(modules, R.id.listview);
        assertEquals("My Home", texts(list));

        // The level and theme extras are passed through from the modules intent, and the module's
        // own id and name are added.
        Intent skill = tap(list, 0);
        assertEquals(LessonSkillActivity.class.getName(), skill.getComponent().getClassName());
        assertEquals("1001", skill.getStringExtra("level-id"));
        assertEquals("2001", skill.getStringExtra("theme-id"));
        assertEquals("Home", skill.getStringExtra("theme-name"));
        assertEquals("3001", skill.getStringExtra("module-id"));
        assertEquals("My Home", skill.getStringExtra("module-name"));
    }

    @Test
    public void skillScreenBindsTilesAndOpensLessonOrDifficulty() throws Exception {
        // The controller is kept so the test can later take this screen through a stop and
        // restart.
        ActivityController<LessonSkillActivity> screen = skillScreen(0);
        LessonSkillActivity skill = screen.get();
        TextView title = skill.findViewById(R.id.text_title);
        assertEquals("My Home - Life at home", title.getText().toString());

        LessonSkillItem listening = skill.findViewById(R.id.view_container_listening);
        // Each tile has one colour and exactly one of its three badges showing; the score text is
        // checked only where given.
        assertTile(listening, R.color.eb_yellow, R.id.text_new, null);
        SimpleDateFormat dmy = new SimpleDateFormat("d/M/yy");
        // The expected period is computed from today, 3 days back to 7 ahead, so the test does not
        // hang on fixed dates.
        assertEquals(dmy.format(days(-3)) + "-" + dmy.format(days(7)), text(listening, R.id.text_pick_period));
        assertTile(skill.findViewById(R.id.view_container_reading), R.color.eb_blue, R.id.text_incompleted, null);
        assertTile(skill.findViewById(R.id.view_container_writing), R.color.eb_green, R.id.text_score, "50%");
        LessonSkillItem speaking = skill.findViewById(R.id.view_container_speaking);
        assertTile(speaking, R.color.eb_green, R.id.text_score, "100%");
        // INVISIBLE rather than GONE, so the marker still takes up its space on the tile.
        assertEquals(View.INVISIBLE, speaking.findViewById(R.id.view_pick).getVisibility());

        // The reading tile opens the lesson at group 0 straight away, while the listening tile
        // goes through the difficulty screen.
        skill.findViewById(R.id.view_container_reading).performClick();
        assertLesson(shadowOf(skill).getNextStartedActivity(), "4002", 0);
        listening.performClick();
        assertDifficulty(shadowOf(skill).getNextStartedActivity(), "4001");

        // Coming back reloads the tiles from the server.
        BaseLesson before = listening.getLesson();
        // Comparing by reference detects the reload, since a reload puts a new lesson object on
        // the tile even when its id is the same.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> listening.getLesson() != before);
        assertEquals("4001", listening.getLesson().id);
    }

    @Test
    public void skillScreenSpeakingTileTakesVocabularyAndLockedTileDoesNothing() throws Exception {
        // Theme 1's first module has a different set of tiles; here the speaking tile holds a
        // vocabulary lesson.
        LessonSkillActivity skill = skill(1);
        LessonSkillItem speaking = skill.findViewById(R.id.view_container_speaking);
        assertEquals("4008", speaking.getLesson().id);
        assertEquals(skill.getString(R.string.vocabulary), text(speaking, R.id.text_lesson_type));

        LessonSkillItem writing = skill.findViewById(R.id.view_container_writing);
        // A locked tile is gray with none of the three badges, and tapping it starts nothing.
        assertEquals(color(R.color.eb_gray), ((ColorDrawable) writing.findViewById(R.id.view_lesson_bkg).getBackground()).getColor());
        for (int id : new int[]{R.id.text_new, R.id.text_incompleted, R.id.text_score}) {
            assertEquals(View.GONE, writing.findViewById(id).getVisibility());
        }
        writing.performClick();
        assertNull(shadowOf(skill).getNextStartedActivity());
    }

    @Test
    public void lessonListShowsLevelLessonsAndOpensDifficultyOrLesson() throws Exception {
        LessonListActivity list = open(home(), R.id.button_lessons, LessonListActivity.class);
        TableLayout table = list.findViewById(R.id.table_lesson);
        // The table has 3 leading children, then one row and one separator for each of the 12
        // lessons. The wait also covers the DataManager lesson data that this test reads below.
        waitFor(() -> table.getChildCount() == 3 + 12 * 2 && DataManager.getInstance().getLessonMetaData("4012") != null);

        // The lesson list shows full dates, unlike the skill tiles' short d/M/yy form.
        SimpleDateFormat dmy = new SimpleDateFormat("dd/MM/yyyy");
        // The picked row shows the pick start date; placeholders stand in for the missing
        // completion date and score.
        View pick = row(table, 0);
        assertRow(pick, "Home", "My Home", "Around the House", R.color.eb_orange, R.drawable.icon_lesson_new,
                dmy.format(days(-3)), "--/--/--", "--%");
        assertEquals(View.VISIBLE, pick.findViewById(R.id.image_pick).getVisibility());
        View done = row(table, 2);
        // The completed row has no pick period and shows today's date as completed.
        assertRow(done, "Home", "My Home", "Rooms and Furniture", R.color.eb_green, R.drawable.icon_lesson_completed,
                "", dmy.format(new Date()), "50%");
        assertEquals(View.INVISIBLE, done.findViewById(R.id.image_pick).getVisibility());
        assertRow(row(table, 1), "Home", "My Home", "A Letter from Home", R.color.eb_blue,
                R.drawable.icon_lesson_incompleted, "", "--/--/--", "--%");
        // Separators: light inside a theme, darker where the next row's theme changes.
        assertEquals(color(R.color.light_gray), separator(table, 2));
        assertEquals(color(R.color.gray1), separator(table, 3));
        assertEquals(color(R.color.light_gray), separator(table, 11));

        // The list also records each lesson's theme and module, here for a lesson of the Food
        // theme.
        DataManager.LessonMetaData meta = DataManager.getInstance().getLessonMetaData("4006");
        assertEquals("2002 Food 3002 At the Market",
                meta.themeId + " " + meta.themeName + " " + meta.moduleId + " " + meta.moduleName);

        row(table, 0).performClick();
        assertDifficulty(shadowOf(list).getNextStartedActivity(), "4001");
        row(table, 3).performClick();
        assertLesson(shadowOf(list).getNextStartedActivity(), "4004", 0);
        // Row 6 is shown but starts no screen when tapped.
        row(table, 6).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void difficultyOffersGroupsAgainOnASecondVisitAndSubmitsChosenOne() throws Exception {
        LessonSkillActivity skill = skill(0);
        skill.findViewById(R.id.view_container_listening).performClick();
        LessonDifficultyActivity first = next(skill, LessonDifficultyActivity.class);
        // The first visit loads the lesson file and builds one row per group.
        waitFor(() -> ((ViewGroup) first.findViewById(R.id.view_lesson_groups)).getChildCount() == 2);
        // Back, and the same tile again: the lesson file is cached now.
        first.findViewById(R.id.menu_button_left).performClick();
        assertTrue(first.isFinishing());
        skill.findViewById(R.id.view_container_listening).performClick();
        // next takes the intent from this second tap; the first screen's intent was already used.
        LessonDifficultyActivity difficulty = next(skill, LessonDifficultyActivity.class);
        ViewGroup rows = difficulty.findViewById(R.id.view_lesson_groups);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Watch", text(rows.getChildAt(0), R.id.text_lesson_group_name));
        assertEquals("Four short clips", text(rows.getChildAt(0), R.id.text_lesson_group_sub));
        assertEquals("Listen again", text(rows.getChildAt(1), R.id.text_lesson_group_name));

        View submit = difficulty.findViewById(R.id.button_submit);
        // Submit stays disabled until a group's radio button is checked.
        assertFalse(submit.isEnabled());
        ((RadioButton) rows.getChildAt(1).findViewById(R.id.radio_lesson_group)).setChecked(true);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The checked row's index, 1, is passed on as the lesson group, and the difficulty screen
        // closes behind it.
        assertLesson(shadowOf(difficulty).getNextStartedActivity(), "4001", 1);
        assertTrue(difficulty.isFinishing());
    }

    @Test
    public void difficultyWithOneGroupOpensLessonAtOnceAndClosesOnLoadFailure() throws Exception {
        LessonSkillActivity skill = skill(1);
        skill.findViewById(R.id.view_container_speaking).performClick();
        // Left before the lesson file arrives: that screen opens no lesson.
        Robolectric.buildActivity(LessonDifficultyActivity.class, shadowOf(skill).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        skill.findViewById(R.id.view_container_speaking).performClick();
        LessonDifficultyActivity one = next(skill, LessonDifficultyActivity.class);
        // With a single group there is nothing to choose, so the screen starts the lesson at group
        // 0 by itself.
        waitFor(() -> shadowOf(one).peekNextStartedActivity() != null);
        assertLesson(shadowOf(one).getNextStartedActivity(), "4008", 0);
        // A second read giving null shows exactly one screen was started.
        assertNull(shadowOf(one).getNextStartedActivity());
        assertTrue(one.isFinishing());

        // A lesson whose file the server does not have.
        BaseLesson missing = new BaseLesson();
        missing.id = "4999";
        missing.code = "L01-T02-M02-reading";
        missing.path = "no_such_lesson";
        // Registering the lesson directly lets the screens find it by id even though no server
        // list contains it.
        DataManager.getInstance().registerObject(missing.id, missing);
        LessonDifficultyActivity failed = Robolectric.buildActivity(LessonDifficultyActivity.class,
                new Intent().putExtra(LessonDifficultyActivity.INTENT_LESSON_ID, "4999")).setup().get();
        waitFor(failed::isFinishing);
        // A failed load shows a toast starting "Ooops", closes the screen and starts nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ooops"));
        assertNull(shadowOf(failed).getNextStartedActivity());
        // The lesson screen, opened straight from a tile, closes the same way.
        ShadowToast.reset();
        LessonActivity lesson = Robolectric.buildActivity(LessonActivity.class,
                new Intent().putExtra(LessonActivity.INTENT_LESSON_ID, "4999")).setup().get();
        waitFor(lesson::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ooops"));
    }

    // ---- the way there, as a user goes ---------------------------------------------------

    /** Amy logged in, level 1 picked as Home's picker leaves it; Splash opens Home. */
    private static HomeActivity home() throws Exception {
        // Returns a started Home for user 9001 with level 1001 chosen.
        return AccountTest.startHome("9001", "1001").get();
    }

    private static ModuleActivity modules(int theme) throws Exception {
        ThemeActivity themes = open(home(), R.id.button_theme, ThemeActivity.class);
        Intent intent = tap(loaded(themes, R.id.gridview), theme);
        // The module screen is built from the intent the grid tap asked for, with its extras.
        return Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();
    }

    /** The skill screen of the first module of the given theme of level 1, loaded. */
    private static LessonSkillActivity skill(int theme) throws Exception {
        return skillScreen(theme).get();
    }

    /**
     * The test returns only once the reading tile has a lesson, so all tiles are bound before any
     * check.
     */
    private static ActivityController<LessonSkillActivity> skillScreen(int theme) throws Exception {
        ModuleActivity modules = modules(theme);
        Intent intent = tap(loaded(modules, R.id.listview), 0);
        ActivityController<LessonSkillActivity> skill = Robolectric.buildActivity(LessonSkillActivity.class, intent).setup();
        LessonSkillItem reading = skill.get().findViewById(R.id.view_container_reading);
        waitFor(() -> reading.getLesson() != null);
        return skill;
    }

    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        // next fails the test unless the button asked for a screen of the given class.
        return next(from, type);
    }

    private static AdapterView<?> loaded(Activity activity, int id) throws Exception {
        AdapterView<?> view = activity.findViewById(id);
        // getChildCount counts only items with views, so this holds once every item is laid out,
        // which needs the whole list on screen.
        waitFor(() -> view.getAdapter() != null && view.getChildCount() == view.getAdapter().getCount());
        return view;
    }

    /** Taps an item and returns the screen it asked for. */
    private static Intent tap(AdapterView<?> view, int position) {
        // The item's view must already exist, which loaded ensures.
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
        // The view's context is the hosting activity, whose shadow holds the intent the tap asked
        // for.
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    // ---- reading the screens ---------------------------------------------------------------

    private static String texts(AdapterView<?> view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Rows use the platform's one-line list item, whose root is a TextView, and their
            // texts are joined with single spaces.
            sb.append(i == 0 ? "" : " ").append(((TextView) view.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int color(int res) {
        // Resolves a colour resource to the ARGB value that drawables and text colours report.
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    private static Date days(int days) {
        // The date is the given number of days from now, so a negative number gives a past day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static void assertTile(LessonSkillItem tile, int colour, int badge, String score) {
        assertEquals(color(colour), ((ColorDrawable) tile.findViewById(R.id.view_lesson_bkg).getBackground()).getColor());
        for (int id : new int[]{R.id.text_new, R.id.text_incompleted, R.id.text_score}) {
            // The named badge must be VISIBLE and the other two GONE.
            assertEquals(id == badge ? View.VISIBLE : View.GONE, tile.findViewById(id).getVisibility());
        }
        if (score != null) assertEquals(score, text(tile, R.id.text_score));
    }

    private static View row(TableLayout table, int i) {
        // Child 0 to 2 lead the table; lesson row i is child 3+2i, so row 3 is child 9.
        return table.getChildAt(3 + 2 * i);
    }

    private static int separator(TableLayout table, int i) {
        // The separator follows its row, at child 4+2i.
        return ((ColorDrawable) table.getChildAt(4 + 2 * i).getBackground()).getColor();
    }

    private static void assertRow(View row, String theme, String module, String lesson, int lessonColour,
                                  int statusIcon, String pick, String completed, String score) {
        assertEquals(theme, text(row, R.id.text_theme));
        assertEquals(module, text(row, R.id.text_module));
        assertEquals(lesson, text(row, R.id.text_lesson));
        assertEquals(color(lessonColour), ((TextView) row.findViewById(R.id.text_lesson)).getCurrentTextColor());
        // The status icon is matched by the drawable resource it was made from.
        assertEquals(statusIcon, shadowOf(((ImageView) row.findViewById(R.id.image_lesson_status)).getDrawable()).getCreatedFromResId());
        assertEquals(pick, text(row, R.id.text_pick_period));
        assertEquals(completed, text(row, R.id.text_date_completed));
        assertEquals(score, text(row, R.id.text_score));
    }

    private static void assertLesson(Intent intent, String lessonId, int group) {
        assertEquals(LessonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lessonId, intent.getStringExtra("intent-lesson-id"));
        // The default of -1 makes the check fail when the group extra is missing.
        assertEquals(group, intent.getIntExtra("intent-lesson-group", -1));
    }

    private static void assertDifficulty(Intent intent, String lessonId) {
        assertEquals(LessonDifficultyActivity.class.getName(), intent.getComponent().getClassName());
        // The difficulty screen gets only the lesson id, under its own extra key.
        assertEquals(lessonId, intent.getStringExtra(LessonDifficultyActivity.INTENT_LESSON_ID));
    }
}
