/*
 * Walks a user through the questions pages of reading and writing lessons and checks how each
 * question type is answered, marked and shown afterwards: single choice, multiple choice, text
 * fill-in, drop-downs with a picture, and an unknown type. Answers are entered by clicking views
 * found in the questions page; then submit and marked wait until the right or wrong sign has gone,
 * after which the header circles, explanation and right answers are checked. Moving between
 * questions uses forward, the header's left button and Back.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import hk.com.calnoto.ebmobile.controls.LessonQuestion;
import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.screen.LessonSkillActivity;
import hk.com.calnoto.ebmobile.service.LessonDataResult;

import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class QuestionsTest extends LessonFlow {

    @Test
    public void readingQuestionsAreMarkedWithTipsAndMovedThrough() throws Exception {
        List<String> played = recordPlayedMedia();
        LessonSkillActivity skill = skill("1001", "2003", "3003");
        skill.findViewById(R.id.view_container_reading).performClick();
        LessonActivity lesson = chooseGroup(next(skill, LessonDifficultyActivity.class), 0);
        LessonQuestions q = questions(lesson);
        // The questions page is the pager's second item, reached with the content page's forward
        // button.
        lesson.findViewById(R.id.button_forward).performClick();
        View submit = q.findViewById(R.id.button_submit), tips = q.findViewById(R.id.button_tips);
        TextView explanation = q.findViewById(R.id.text_explanation);

        // Single choice: the tip shows the explanation and uses one of three tips.
        assertEquals("How many rooms does the flat have?", question(q));
        // Submit stays disabled until a choice is made.
        assertFalse(submit.isEnabled());
        assertFalse(explanation.isShown());
        tips.performClick();
        assertEquals("The letter says the flat has three rooms.", explanation.getText().toString());
        assertTrue(explanation.isShown());
        // A tip can be taken only once per question, so the button is disabled after use.
        assertFalse(tips.isEnabled());
        assertTrue(shows(q.findViewById(R.id.image_button_tips), R.drawable.icon_tips_2));
        views(q, RadioButton.class).get(1).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The correct sign shows straight after submit, before marked waits for it to go.
        assertTrue(q.findViewById(R.id.image_correct).isShown());
        marked(q);
        assertTrue(shows(circle(lesson, 0), R.drawable.circle_green));
        assertTrue(played.contains(rawSound(R.raw.correct)));
        // After marking, the question cannot be submitted again.
        assertFalse(submit.isShown());

        // Multiple choice, answered wrong; it has no explanation, so no tip.
        forward(q);
        assertEquals("Which places are in the letter?", question(q));
        assertFalse(submit.isEnabled());
        // With no explanation the tips button is disabled from the start.
        assertFalse(tips.isEnabled());
        // Ticking choices 0 and 2 is a wrong combination, so the circle turns red and the wrong
        // sound plays.
        views(q, CheckBox.class).get(0).performClick();
        views(q, CheckBox.class).get(2).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertTrue(q.findViewById(R.id.image_incorrect).isShown());
        marked(q);
        assertTrue(shows(circle(lesson, 1), R.drawable.circle_red));
        assertTrue(played.contains(rawSound(R.raw.wrong)));

        // Fill-in: a text box, answered right; the explanation shows once submitted.
        forward(q);
        assertEquals("Complete the sentence.", question(q));
        assertTrue(tips.isEnabled());
        assertFalse(submit.isEnabled());
        // Setting the text alone, with no click, enables submit.
        views(q, EditText.class).get(0).setText("three");
        assertTrue(submit.isEnabled());
        assertFalse(explanation.isShown());
        submit(q);
        assertTrue(shows(circle(lesson, 2), R.drawable.circle_green));
        assertEquals("Look at the first line of the letter.", explanation.getText().toString());
        assertTrue(explanation.isShown());
        // Once submitted, the tip can no longer be taken.
        assertFalse(tips.isEnabled());

        // Back through the questions with the header's left button and Back.
        lesson.findViewById(R.id.menu_button_left).performClick();
        assertEquals("Which places are in the letter?", question(q));
        lesson.onBackPressed();
        assertEquals("How many rooms does the flat have?", question(q));
        assertTrue(views(q, RadioButton.class).get(1).isChecked());

        // The lesson page can be viewed again.
        q.findViewById(R.id.button_view_lesson).performClick();
        assertEquals(0, ((ViewPager) lesson.findViewById(R.id.view_pager)).getCurrentItem());

        // A question of a type the app does not know shows its text and no choices.
        ((LessonQuestion) q.findViewById(R.id.view_question)).bindData(new Persister().read(LessonDataResult.Question.class,
                "<question type=\"tf\" text=\"Is the flat big?\"/>"), new LessonDataResult(), q.new UserAnswer());
        assertEquals("Is the flat big?", question(q));
        assertEquals(0, ((ViewGroup) q.findViewById(R.id.view_question_list)).getChildCount());
    }

    @Test
    public void fillInHasDropDownsPicturesAndExclusiveAnswers() throws Exception {
        LessonSkillActivity skill = skill("1001", "2003", "3003");
        skill.findViewById(R.id.view_container_writing).performClick();
        // No group is chosen here: the difficulty screen starts the lesson itself once its answer
        // arrives, which opened waits for.
        LessonActivity lesson = opened(next(skill, LessonDifficultyActivity.class), LessonActivity.class);
        LessonQuestions q = questions(lesson);
        lesson.findViewById(R.id.button_forward).performClick();

        ImageView picture = views(q.findViewById(R.id.view_question_list), ImageView.class).get(0);
        // The picture loads asynchronously; ticking lets the loader finish.
        waitFor(() -> { tick(); return picture.getDrawable() != null; });
        Spinner article = views(q, Spinner.class).get(0);
        assertEquals(3, article.getAdapter().getCount());
        // Entry 1 is chosen; with the text box still empty, submit stays disabled.
        article.setSelection(1);
        assertFalse(q.findViewById(R.id.button_submit).isEnabled());
        // Filling the box enables submit; below, only the drop-down's choice is shown as wrong.
        views(q, EditText.class).get(0).setText("bedroom");
        submit(q);
        // The wrong drop-down shows what was chosen and what was right; the box its answer.
        assertEquals("an", ((TextView) q.findViewById(R.id.text_wrong)).getText().toString());
        assertEquals("a", ((TextView) q.findViewById(R.id.text_correct)).getText().toString());
        assertTrue(shows(circle(lesson, 0), R.drawable.circle_red));

        // Each of the accepted answers counts once only.
        forward(q);
        // The same accepted word typed in both boxes counts once, so the second box is marked
        // wrong and the other accepted answers are listed as right.
        views(q, EditText.class).get(0).setText("kitchen");
        views(q, EditText.class).get(1).setText("kitchen");
        submit(q);
        assertEquals("kitchen", ((TextView) q.findViewById(R.id.text_wrong)).getText().toString());
        assertEquals("bathroom/bedroom", ((TextView) q.findViewById(R.id.text_correct)).getText().toString());
        assertTrue(shows(circle(lesson, 1), R.drawable.circle_red));
    }
}
