package hk.com.calnoto.ebmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.controls.LessonSkillItem;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonListResult;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonListActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Steps shared by the lesson tests: amy on a skill screen or the lesson list, and what a user sees. */
abstract class LessonFlow extends AppTestCase {

    /** Amy on the skill screen of a module, with its lessons loaded. */
    static LessonSkillActivity skill(String level, String theme, String module) throws Exception {
        // Set first, since the screen loads lessons for this user and level as it starts.
        AppSettings.setUserId("9001", false);
        AppSettings.setCurrentLevelId(level);
        Intent intent = new Intent().putExtra(LessonSkillActivity.INTENT_LEVEL_ID, level)
                .putExtra(LessonSkillActivity.INTENT_THEME_ID, theme).putExtra(LessonSkillActivity.INTENT_THEME_NAME, "Theme")
                .putExtra(LessonSkillActivity.INTENT_MODULE_ID, module).putExtra(LessonSkillActivity.INTENT_MODULE_NAME, "Module");
        LessonSkillActivity skill = Robolectric.buildActivity(LessonSkillActivity.class, intent).setup().get();
        // The reading tile gets its lesson once the module's lesson list has loaded.
        waitFor(() -> ((LessonSkillItem) skill.findViewById(R.id.view_container_reading)).getLesson() != null);
        return skill;
    }

    /** The lesson screen that a tile of My Home's first module opens, resumed before its lesson file has arrived. */
    static ActivityController<LessonActivity> lessonBeforeItLoads(int tile) throws Exception {
        LessonSkillActivity skill = skill("1001", "2001", "3001");
        skill.findViewById(tile).performClick();
        // Built by hand so the caller keeps the controller to recreate or pause; it is returned
        // before any wait lets the lesson file arrive.
        return Robolectric.buildActivity(LessonActivity.class, shadowOf(skill).getNextStartedActivity()).create().start().resume();
    }

    /** Amy on the lesson list of a level, with its rows loaded; taps the row of the named lesson. */
    static LessonListActivity tapInLessonList(String level, String lesson) throws Exception {
        AppSettings.setUserId("9001", false);
        AppSettings.setCurrentLevelId(level);
        LessonListActivity list = Robolectric.buildActivity(LessonListActivity.class).setup().get();
        waitFor(() -> views(list.findViewById(R.id.table_lesson), TableRow.class).size() > 1);
        for (TableRow row : views(list.findViewById(R.id.table_lesson), TableRow.class)) {
            TextView name = row.findViewById(R.id.text_lesson);
            // Rows without a lesson name view are passed over; every row with the matching name is
            // tapped.
            if (name != null && name.getText().toString().equals(lesson)) row.performClick();
        }
        return list;
    }

    /** What the given activity starts once an answer has come back. */
    static Intent started(Activity from) throws Exception {
        // Peek waits without taking the intent; get then removes it, so a later call sees only a
        // later start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The activity the given one starts once an answer has come back. */
    static <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        // The peek leaves the intent queued for next() to take.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Chooses a group on the difficulty screen and returns the lesson screen that it opens. */
    static LessonActivity chooseGroup(LessonDifficultyActivity difficulty, int group) throws Exception {
        choose(difficulty, group);
        return next(difficulty, LessonActivity.class);
    }

    /** Chooses a group on the difficulty screen once its rows are shown, and submits it. */
    static void choose(LessonDifficultyActivity difficulty, int group) throws Exception {
        // The index counts radio buttons across the whole screen.
        waitFor(() -> !views(difficulty.getWindow().getDecorView(), RadioButton.class).isEmpty());
        views(difficulty.getWindow().getDecorView(), RadioButton.class).get(group).performClick();
        difficulty.findViewById(R.id.button_submit).performClick();
    }

    /** The questions page of a lesson screen, once its lesson file has arrived. */
    static LessonQuestions questions(LessonActivity lesson) throws Exception {
        waitFor(() -> !views(lesson.getWindow().getDecorView(), LessonQuestions.class).isEmpty());
        return views(lesson.getWindow().getDecorView(), LessonQuestions.class).get(0);
    }

    static String question(LessonQuestions q) {
        return ((TextView) q.findViewById(R.id.text_question)).getText().toString();
    }

    /** Taps the questions page's forward button and waits until the next question is in place. */
    static void forward(LessonQuestions q) throws Exception {
        String before = question(q);
        q.findViewById(R.id.button_forward).performClick();
        // The button is off while the next question comes in, so waiting on the text alone could
        // return mid-change.
        waitFor(() -> { tick(); return q.findViewById(R.id.button_forward).isEnabled() && !question(q).equals(before); });
    }

    static void submit(LessonQuestions q) throws Exception {
        q.findViewById(R.id.button_submit).performClick();
        marked(q);
    }

    /** Waits until the right or wrong sign of a submitted answer has gone and the answer shows. */
    static void marked(LessonQuestions q) throws Exception {
        // Ticks inside the wait so the timed hiding of the sign can run.
        waitFor(() -> { tick(); return q.findViewById(R.id.image_correct).getVisibility() == View.GONE
                && q.findViewById(R.id.image_incorrect).getVisibility() == View.GONE; });
    }

    /** Lets the clock run on, for animations and the image loader's batching. */
    static void tick() {
        // Each tick moves the main looper's clock on by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth first, root before its children, children in index order; the root itself is included.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Whether the view's background or image is the given drawable resource. */
    static boolean shows(View view, int drawable) {
        android.graphics.drawable.Drawable d = view instanceof android.widget.ImageView
                ? ((android.widget.ImageView) view).getDrawable() : view.getBackground();
        // Equal constant states mean the same drawable resource, without comparing pixels.
        return d.getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    /** The progress circle of question i in the lesson's header. */
    static View circle(LessonActivity lesson, int i) {
        // Circles sit at even child indices, so question 2 is child 4.
        return ((ViewGroup) lesson.findViewById(R.id.view_quest_progress)).getChildAt(2 * i);
    }

    /** Records what every media player is given to play, as a string. */
    static List<String> recordPlayedMedia() {
        List<String> played = new ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each source is reported as 1000 ms long with no preparation delay, so every player
            // can prepare.
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return played;
    }

    static String rawSound(int id) {
        // The raw resource URI form for this package, as played for R.raw.correct and R.raw.wrong.
        return "android.resource://hk.com.calnoto.ebmobile/" + id;
    }

    /** Amy's lesson as the server now has it, asked through the app's own service. */
    static BaseLesson onServer(String level, String theme, String module, String id) throws Exception {
        List<BaseLesson> found = new ArrayList<>();
        ServiceManager.getInstance().getLessonList("9001", level, theme, module, new Callback<LessonListResult>() {
            @Override
            public void success(LessonListResult result, Response response) {
                // Only the lesson with the asked id is kept.
                for (BaseLesson l : result.lessons) if (l.id.equals(id)) found.add(l);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }
}
