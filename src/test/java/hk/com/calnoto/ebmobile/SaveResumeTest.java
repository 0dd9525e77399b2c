/*
 * Checks that lesson answers are uploaded when the lesson is exited or paused and restored when it
 * is reopened, and that a failed upload or an early Back leaves the screen usable. Tests drive the
 * lesson through LessonFlow, then read the saved lesson back from the server through onServer and
 * compare its status, data string, time and score. Reopening goes through the lesson list, which
 * then opens the lesson screen directly.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.controls.LessonParagraph;
import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonCompleteActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SaveResumeTest extends LessonFlow {

    @Test
    public void exitUploadsTheAnswersAndReopeningRestoresThem() throws Exception {
        // Two questions of group 0 are submitted, the first after taking a tip, and the third is
        // only typed into.
        LessonActivity lesson = chooseGroup(next(tapInLessonList("1003", "The Boarding Pass"), LessonDifficultyActivity.class), 0);
        LessonQuestions q = questions(lesson);
        lesson.findViewById(R.id.button_forward).performClick();
        q.findViewById(R.id.button_tips).performClick();
        views(q, RadioButton.class).get(1).performClick();
        submit(q);
        forward(q);
        views(q, CheckBox.class).get(0).performClick();
        views(q, CheckBox.class).get(1).performClick();
        submit(q);
        forward(q);
        views(q, EditText.class).get(0).setText("two");
        // The right header button exits, and the screen must upload before it finishes.
        lesson.findViewById(R.id.menu_button_right).performClick();
        waitFor(lesson::isFinishing);

        BaseLesson saved = onServer("1003", "2005", "3005", "4018");
        // Questions left unsubmitted keep the lesson incomplete.
        assertEquals(LessonStatus.INCOMPLETED, saved.getStatus());
        // group 0, question 2, one tip used $ per question: answers, tip used, submitted
        assertEquals("0^0^2^false^1$2^true^true^$true^true^~^~^true^$two^~^~^$", saved.data);

        // With a saved group, the list opens the lesson screen itself and skips the difficulty
        // screen.
        LessonActivity again = next(tapInLessonList("1003", "The Boarding Pass"), LessonActivity.class);
        q = questions(again);
        again.findViewById(R.id.button_forward).performClick();
        assertTrue(views(q, RadioButton.class).get(1).isChecked());
        assertTrue(shows(q.findViewById(R.id.image_button_tips), R.drawable.icon_tips_2));
        // The restored marks of the submitted questions show in the header.
        assertTrue(shows(circle(again, 1), R.drawable.circle_green));
        forward(q);
        assertTrue(shows(circle(again, 0), R.drawable.circle_green));
        List<CheckBox> boxes = views(q, CheckBox.class);
        assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked() && !boxes.get(2).isChecked());
        forward(q);
        assertEquals("two", views(q, EditText.class).get(0).getText().toString());
        submit(q);
        q.findViewById(R.id.button_forward).performClick();
        // Submitting the last question and going forward ends the lesson on the completion screen.
        assertEquals(LessonCompleteActivity.class.getName(), started(again).getComponent().getClassName());
        // Two of three right with the restored answers: 67%, of the group's 85 points.
        assertEquals(85 * 67 / 100, onServer("1003", "2005", "3005", "4018").score);
    }

    @Test
    public void pausingTheScreenUploadsTheAnswersAndReopeningShowsTheirGroup() throws Exception {
        LessonDifficultyActivity difficulty = next(tapInLessonList("1002", "The Timetable"), LessonDifficultyActivity.class);
        choose(difficulty, 1);
        // Taken before the screen opens, so the elapsed time bounds the time the lesson reports.
        long start = System.currentTimeMillis();
        ActivityController<LessonActivity> screen = controller(difficulty, LessonActivity.class);
        LessonQuestions q = questions(screen.get());
        screen.get().findViewById(R.id.button_forward).performClick();
        views(q, RadioButton.class).get(2).performClick();
        // Pausing alone, with no exit, uploads the answers; the upload is waited for through the
        // status on the server.
        screen.pause();

        waitFor(() -> onServer("1002", "2004", "3004", "4014").getStatus() == LessonStatus.INCOMPLETED);
        BaseLesson saved = onServer("1002", "2004", "3004", "4014");
        assertEquals("1^0^0^false^0$3^~^~^$~^~^~^$", saved.data);
        // Saved time is in seconds and must be no more than the seconds since start, and not
        // negative.
        assertTrue(saved.time <= (System.currentTimeMillis() - start) / 1000);
        assertFalse(saved.time < 0);

        // Reopened from the list, the content page shows the saved group's passage with its questions.
        LessonActivity again = next(tapInLessonList("1002", "The Timetable"), LessonActivity.class);
        q = questions(again);
        assertEquals("Where does the writer read?", question(q));
        LessonParagraph passage = views(again.getWindow().getDecorView(), LessonParagraph.class).get(0);
        assertEquals("My bedroom is small but bright. I read by the window every evening.",
                ((TextView) passage.findViewById(R.id.text_paragraph)).getText().toString());
    }

    @Test
    public void exitWhoseUploadFailsLeavesTheLessonOpen() throws Exception {
        LessonSkillActivity skill = skill("1001", "2001", "3001");
        skill.findViewById(R.id.view_container_reading).performClick();
        LessonActivity lesson = next(skill, LessonActivity.class);
        questions(lesson);
        lesson.findViewById(R.id.button_forward).performClick();
        // Pointing the service at an unreachable path makes the exit's upload fail.
        ServiceManager.getInstance().setServer(SERVER + "/unreachable");
        lesson.findViewById(R.id.menu_button_right).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // The saving dialog closes after the failure, and the lesson must not finish.
        waitFor(() -> !saving.isShowing());
        assertFalse(lesson.isFinishing());
    }

    @Test
    public void pausingOrBackBeforeTheLessonHasLoadedThenComingBackShowsIt() throws Exception {
        // Back is pressed before the lesson file has arrived; pausing and resuming afterwards must
        // still bring up the questions page.
        ActivityController<LessonActivity> screen = lessonBeforeItLoads(R.id.view_container_reading);
        screen.get().onBackPressed();
        screen.pause().resume().visible();
        questions(screen.get());
    }
}
