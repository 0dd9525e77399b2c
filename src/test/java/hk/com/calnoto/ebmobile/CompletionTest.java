/*
 * Tests the lesson Complete screen end to end. Lessons are driven through the LessonFlow helpers,
 * and the Complete screen is opened from the Intent the lesson started. A text watcher on one
 * digit cell records every distinct score frame of the count-up. Each check then waits until the
 * result image becomes visible before asserting. The tests cover the score uploaded to the server,
 * where Submit leads, how the result image follows the score band, and leaving the screen before
 * its lesson has loaded.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.screen.AccountTest;
import hk.com.calnoto.ebmobile.screen.HomeActivity;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonCompleteActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CompletionTest extends LessonFlow {

    /** The digit cells as shown, blank for a hidden cell. */
    private static String digits(LessonCompleteActivity complete) {
        // Builds one character slot per digit cell, in view order, so a hidden leading cell keeps
        // its position. For example, a hidden first cell followed by "5", "0" and "%" gives "
        // 50%".
        StringBuilder text = new StringBuilder();
        // Any visibility other than VISIBLE (INVISIBLE or GONE) counts as blank, so the string
        // length always equals the number of cells.
        for (TextView cell : views(complete.findViewById(R.id.view_score), TextView.class))
            text.append(cell.getVisibility() == View.VISIBLE ? cell.getText() : " ");
        return text.toString();
    }

    /** Opens the Complete screen that the given one started, noting each score its count-up shows. */
    private static LessonCompleteActivity complete(Activity from, List<String> shown) throws Exception {
        // started() gives the Intent the previous screen launched; the first assertion fails fast
        // if that screen opened something other than the Complete screen.
        Intent intent = started(from);
        assertEquals(LessonCompleteActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LessonCompleteActivity> screen = Robolectric.buildActivity(LessonCompleteActivity.class, intent).create();
        LessonCompleteActivity complete = screen.get();
        // The watcher goes on the fourth cell after create() but before start(), so every text
        // change made from start onward is seen.
        views(complete.findViewById(R.id.view_score), TextView.class).get(3).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Only frames not seen before are added, so the list keeps distinct frames in
                // order of first appearance and its last entry is the final score shown.
                if (!shown.contains(digits(complete))) shown.add(digits(complete));
            }
        });
        screen.start().resume().visible();
        // Blocks until the result image is visible, so callers always get a screen whose count-up
        // has finished.
        shown(complete);
        return complete;
    }

    /** Waits until the count-up has ended and the result image is shown. */
    private static void shown(LessonCompleteActivity complete) throws Exception {
        // Each poll calls tick() first and only then checks visibility.
        waitFor(() -> { tick(); return complete.findViewById(R.id.image_result).getVisibility() == View.VISIBLE; });
    }

    private static int figure(Activity activity, int id) {
        // Throws NumberFormatException if the view holds anything other than a plain integer, so
        // it only suits the numeric header fields.
        return Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void lastForwardUploadsTheScaledScoreAndTheCompleteScreenLeadsToTheModule() throws Exception {
        ActivityController<HomeActivity> home = AccountTest.startHome("9001", "1003");
        // Waiting for the to-do count of 4 ensures the header has loaded before its baseline
        // figures are read.
        waitFor(() -> ((TextView) home.get().findViewById(R.id.text_header_lesson_to_do)).getText().toString().equals("4"));
        // These baselines let the final checks test the change in each figure rather than absolute
        // values.
        int completed = figure(home.get(), R.id.text_header_lesson_completed), score = figure(home.get(), R.id.text_score);
        // Home is paused while the lesson runs and resumed at the end, so the last checks see the
        // figures it shows once it is back in front.
        home.pause();
        LessonDifficultyActivity difficulty = next(tapInLessonList("1003", "Announcements"), LessonDifficultyActivity.class);
        choose(difficulty, 0);
        ActivityController<LessonActivity> screen = controller(difficulty, LessonActivity.class);
        LessonActivity lesson = screen.get();
        LessonQuestions q = questions(lesson);
        // The first forward tap opens the questions; what follows answers two questions, one with
        // a radio button and one with a checkbox.
        lesson.findViewById(R.id.button_forward).performClick();
        views(q, RadioButton.class).get(0).performClick();
        submit(q);
        forward(q);
        views(q, CheckBox.class).get(2).performClick();
        submit(q);
        // The forward tap on the last question is what ends the lesson and starts the Complete
        // screen.
        q.findViewById(R.id.button_forward).performClick();
        // The lesson screen finishes as the Complete screen opens, and Android pauses it.
        waitFor(lesson::isFinishing);
        // The lesson's own controller is torn down here, so the Complete screen is built as the
        // only live screen.
        screen.pause().stop().destroy();
        List<String> shown = new ArrayList<>();
        LessonCompleteActivity complete = complete(lesson, shown);
        // The final frame has a blank first cell, because 50% needs only two digits.
        assertEquals(" 50%", shown.get(shown.size() - 1));
        // More than ten distinct frames shows the score counted up step by step rather than
        // jumping straight to its value.
        assertTrue(shown.toString(), shown.size() > 10);
        assertTrue(shows(complete.findViewById(R.id.image_result), R.drawable.img_result_good));

        // One of two right: 50%, which is 42 of the group's 85 points.
        BaseLesson done = onServer("1003", "2005", "3005", "4017");
        assertEquals(LessonStatus.COMPLETED, done.getStatus());
        // 85 × 50 / 100 is 42.5; the stored 42 matches that value rounded down.
        assertEquals(42, done.score);

        complete.findViewById(R.id.button_submit).performClick();
        Intent intent = shadowOf(complete).peekNextStartedActivity();
        // Submit passes the module's id and name on to the skill screen.
        assertEquals("3005", intent.getStringExtra(LessonSkillActivity.INTENT_MODULE_ID));
        assertEquals("At the Airport", intent.getStringExtra(LessonSkillActivity.INTENT_MODULE_NAME));
        LessonSkillActivity skill = next(complete, LessonSkillActivity.class);
        waitFor(() -> ((TextView) skill.findViewById(R.id.view_container_listening).findViewById(R.id.text_score))
                .getText().toString().equals("42%"));
        home.resume();
        // The home score must rise by exactly the uploaded 42 and the completed count by exactly
        // one.
        waitFor(() -> figure(home.get(), R.id.text_score) == score + 42);
        assertEquals(completed + 1, figure(home.get(), R.id.text_header_lesson_completed));
    }

    @Test
    public void completedLessonShowsItsStoredScoreAndUploadsNothing() throws Exception {
        // This lesson is already completed with a stored score of 100.
        LessonSkillActivity skill = skill("1001", "2001", "3001");
        skill.findViewById(R.id.view_container_speaking).performClick();
        LessonActivity lesson = next(skill, LessonActivity.class);
        LessonQuestions q = questions(lesson);
        lesson.findViewById(R.id.button_forward).performClick();
        // The lesson is passed straight through without answering anything, yet the stored 100% is
        // still shown.
        q.findViewById(R.id.button_forward).performClick();
        List<String> shown = new ArrayList<>();
        LessonCompleteActivity complete = complete(lesson, shown);
        assertEquals("100%", shown.get(shown.size() - 1));
        // An attempt count still at 1 on the server shows that replaying a completed lesson
        // uploads nothing.
        assertEquals(1, onServer("1001", "2001", "3001", "4004").attempt);
        assertTrue(shows(complete.findViewById(R.id.image_result), R.drawable.img_result_perfect));
        // Without the lesson list the module is not known, so Submit only closes.
        complete.findViewById(R.id.button_submit).performClick();
        assertNull(shadowOf(complete).peekNextStartedActivity());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void resultImageFollowsTheScoreBand() throws Exception {
        skill("1001", "2001", "3001");
        // The pairs probe each band edge: 80 is excellent, 79 good, 20 average, and both 19 and 0
        // are bad.
        int[] scores = {80, 79, 20, 19, 0};
        int[] images = {R.drawable.img_result_excellent, R.drawable.img_result_good, R.drawable.img_result_average,
                R.drawable.img_result_bad, R.drawable.img_result_bad};
        for (int i = 0; i < scores.length; i++) {
            Intent intent = new Intent().putExtra(LessonCompleteActivity.INTENT_LESSON_ID, "4004")
                    .putExtra(LessonCompleteActivity.INTENT_SCORE, scores[i]);
            // setup() runs create, start, resume and visible in one call; each screen stands
            // alone, fed only a lesson id and a score.
            LessonCompleteActivity complete = Robolectric.buildActivity(LessonCompleteActivity.class, intent).setup().get();
            shown(complete);
            assertTrue("score " + scores[i], shows(complete.findViewById(R.id.image_result), images[i]));
        }
    }

    @Test
    public void screenLeftBeforeItsLessonLoadedClosesItsDialogAndShowsNothing() throws Exception {
        // The played-media list lets the end of the test count how many times the score sound
        // played.
        List<String> played = recordPlayedMedia();
        skill("1001", "2001", "3001");
        Intent intent = new Intent().putExtra(LessonCompleteActivity.INTENT_LESSON_ID, "4004")
                .putExtra(LessonCompleteActivity.INTENT_SCORE, 100);
        ActivityController<LessonCompleteActivity> left = Robolectric.buildActivity(LessonCompleteActivity.class, intent).create().start().resume();
        // The loading dialog is captured while the lesson is still loading, before the screen is
        // left.
        Dialog loading = ShadowDialog.getLatestDialog();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());

        // A second screen for the same lesson is run to completion, so the first screen has had
        // every chance to finish its own work.
        shown(Robolectric.buildActivity(LessonCompleteActivity.class, intent).setup().get());
        // The left screen never reveals its result image.
        assertEquals(View.INVISIBLE, left.get().findViewById(R.id.image_result).getVisibility());
        // The score sound plays exactly once, for the second screen only, so the left screen
        // started no sound of its own.
        assertEquals(1, Collections.frequency(played, rawSound(R.raw.score)));
    }
}
