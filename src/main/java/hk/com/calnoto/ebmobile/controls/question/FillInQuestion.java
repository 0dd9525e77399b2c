/*
 * Builds a fill-in-the-blank question from the bound question sets, laid out in flow rows. Plain
 * words become text views, "/"-separated selections become spinners, other entries become edit
 * boxes, and pictures are loaded by URL. Each input is tagged with its expected answer, decrypted
 * with the lesson seed, and kept in mAnswerFields in render order, which is also the order answers
 * are restored and saved. Grading compares each input with its tag; for an exclusive question, a
 * shared list of accepted answers lets each answer count only once across all fields. Text edits
 * and spinner selections tell the listener whether every field is filled.
 */
package hk.com.calnoto.ebmobile.controls.question;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.FlowLayout;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class FillInQuestion
        extends BaseQueston
        implements
            TextWatcher,
            AdapterView.OnItemSelectedListener
{
    private static final String TAG = "FillInQuestion";

    private LinearLayout        mLayout;

    /**
     * Spinners and edit boxes in the order render created them; index i matches saved answer i and
     * position i of the list saveAnswerData fills.
     */
    private List<View>          mAnswerFields = new ArrayList<View>();

    public FillInQuestion(Context context) {
        super(context);
    }

    @Override
    public void render(LinearLayout layout) {
        mLayout = layout;

        // A set with texts becomes one flow row; otherwise a set with a picture becomes an image;
        // a set with neither adds nothing.
        for (int i = 0; i < mQuestion.sets.size(); i++) {
            LessonDataResult.QuestionSet set = mQuestion.sets.get(i);

            if (set.texts != null) {
                FlowLayout lineLayout = new FlowLayout(mContext);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llParams.setMargins(0, MiscUtils.pixelsFromDips(10), 0, MiscUtils.pixelsFromDips(10));
                lineLayout.setLayoutParams(llParams);
                lineLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                for (int j = 0; j < set.texts.size(); j++) {
                    LessonDataResult.QuestionSetText text = set.texts.get(j);
                    if (text.text != null) {
                        // Each space-separated word gets its own view so the flow layout can wrap
                        // between words.
                        String[] words = text.text.split(" ");
                        for (String word : words) {
                            TextView questionText = (TextView) mInflater.inflate(R.layout.text_question_text, null);
                            questionText.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            questionText.setText(word);
                            lineLayout.addView(questionText);
                        }
                    }

                    else if (text.selection != null) {
                        Spinner spinner = new Spinner(mContext);
                        spinner.setLayoutParams(new FlowLayout.LayoutParams(
                                mContext.getResources().getDimensionPixelSize(R.dimen.question_edit_text_width),
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // A selection such as "a/b" gives one spinner item per piece.
                        String[] choices = text.selection.split("/");
                        List<String> listSpinner = new ArrayList<String>();
                        for (int k = 0; k < choices.length; k++) {
                            listSpinner.add(choices[k]);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, listSpinner);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);

                        spinner.setBackground(mContext.getResources().getDrawable(R.drawable.bkg_spinner));

                        lineLayout.addView(spinner);
                        // The tag holds the decrypted expected answer; grading and showAnswer read
                        // it back with toString.
                        spinner.setTag(MiscUtils.ebDecrypt(text.correct, mData.seed));
                        spinner.setOnItemSelectedListener(this);
                        mAnswerFields.add(spinner);
                    }

                    else {
                        // An entry with neither text nor selection is a blank for the user to type
                        // into.
                        EditText questionEdit = (EditText) mInflater.inflate(R.layout.edit_question_text, null);
                        questionEdit.setLayoutParams(new FlowLayout.LayoutParams(
                                mContext.getResources().getDimensionPixelSize(R.dimen.question_edit_text_width),
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        lineLayout.addView(questionEdit);

                        questionEdit.setTag(MiscUtils.ebDecrypt(text.correct, mData.seed));
                        EBLog.d(TAG, "Answer " + MiscUtils.ebDecrypt(text.correct, mData.seed));

                        questionEdit.addTextChangedListener(this);
                        mAnswerFields.add(questionEdit);
                    }
                }

                mLayout.addView(lineLayout);
            }

            else if (set.picture != null) {
                ImageView imageView = new ImageView(mContext);
                // The picture path is appended to the lesson's root URL, and Picasso loads that
                // address into the view.
                Picasso.with(mContext).load(mData.getRootUrl() + set.picture).into(imageView);
                mLayout.addView(imageView);
            }
        }

        // Saved answers are restored by index, skipping null entries and any beyond the number of
        // fields. Text watchers are already attached, so restoring an edit box runs onTextChanged
        // and notifies a listener set before render.
        if (!mAnswer.answers.isEmpty()) {
            for (int i = 0; i < mAnswer.answers.size(); i++) {
                if (mAnswer.answers.get(i) != null && i < mAnswerFields.size()) {
                    setInputText(mAnswerFields.get(i), mAnswer.answers.get(i));
                }
            }
        }
    }

    /**
     * Returns the user's current answer: the selected item's text for a spinner, the trimmed text
     * for an edit box, and null for an empty edit box or any other view. A box holding only spaces
     * gives an empty string, not null, because emptiness is checked before trimming.
     */
    private String getInputText(View child) {
        if (child instanceof Spinner) {
            Spinner spinner = (Spinner) child;
            return spinner.getSelectedItem().toString();
        }

        else if (child instanceof EditText) {
            EditText edit = (EditText) child;
            if (edit.getText().toString().isEmpty()) {
                return null;
            } else {
                return edit.getText().toString().trim();
            }
        }

        else {
            return null;
        }
    }

    /**
     * Selects the spinner item whose text equals the answer, the last one if several match, and
     * leaves the selection as it was when none does; an edit box just gets the text.
     */
    private void setInputText(View child, String answer) {
        if (child instanceof Spinner) {
            Spinner spinner = (Spinner) child;
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (answer.equals(spinner.getAdapter().getItem(i).toString())) {
                    spinner.setSelection(i);
                }
            }
        }

        else if (child instanceof EditText) {
            EditText edit = (EditText) child;
            edit.setText(answer);
        }
    }

    @Override
    public void showAnswer() {
        // In exclusive mode wrong fields stay in place during the first pass and are replaced in a
        // second pass, after every accepted answer has been recorded in correctAnswers.
        boolean wrongAnswer = false;
        List<String> correctAnswers = null;

        if (mQuestion.exclusive) {
            correctAnswers = new ArrayList<String>();
        }

        for (View child : mAnswerFields) {
            boolean correct = isCorrect(child, correctAnswers);
            if (mQuestion.exclusive && !correct) {
                wrongAnswer = true;
                continue;
            }

            // The field's position in its row is kept so the replacement views appear exactly
            // where the field was.
            FlowLayout parent = (FlowLayout) child.getParent();
            int index = parent.indexOfChild(child);

            parent.removeView(child);

            if (correct) {
                // A correct field becomes plain text of the user's answer, with a trailing space
                // so it stays apart from the next word.
                TextView text = (TextView) mInflater.inflate(R.layout.text_fillin_correct, null);
                String answer = "";
                if (child instanceof Spinner) {
                    Spinner spinner = (Spinner) child;
                    answer = spinner.getSelectedItem().toString();
                }

                else if (child instanceof EditText) {
                    EditText edit = (EditText) child;
                    answer = edit.getText().toString();
                }

                if (!answer.endsWith(" ")) {
                    answer += " ";
                }
                text.setText(answer);
                text.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                parent.addView(text, index);
            } else {
                // A wrong field is replaced by the children of the incorrect layout, showing the
                // user's input and the expected answer. They are moved one at a time to
                // consecutive indexes starting at the field's old index, which keeps their order.
                LinearLayout wrongAnswerLayout = (LinearLayout) mInflater.inflate(R.layout.text_fillin_incorrect, null, false);

                TextView textWrong = (TextView) wrongAnswerLayout.findViewById(R.id.text_wrong);
                textWrong.setText(getInputText(child));

                TextView textCorrect = (TextView) wrongAnswerLayout.findViewById(R.id.text_correct);
                textCorrect.setText(child.getTag().toString());

                int cnt = 0;
                while (wrongAnswerLayout.getChildCount() > 0) {
                    View childAt = wrongAnswerLayout.getChildAt(0);
                    wrongAnswerLayout.removeView(childAt);
                    childAt.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    parent.addView(childAt, index + cnt);
                    cnt++;
                }
            }

            parent.requestLayout();
        }

        // Checking again with the filled list also fails fields accepted in the first pass, since
        // their answers are already in the list. Those fields were removed from their rows, so the
        // null-parent check skips them.
        if (mQuestion.exclusive && wrongAnswer) {
            for (View child : mAnswerFields) {
                if (isCorrect(child, correctAnswers)) {
                    continue;
                }

                FlowLayout parent = (FlowLayout) child.getParent();
                if (parent == null) continue;

                int index = parent.indexOfChild(child);

                parent.removeView(child);

                LinearLayout wrongAnswerLayout = (LinearLayout) mInflater.inflate(R.layout.text_fillin_incorrect, null, false);

                TextView textWrong = (TextView) wrongAnswerLayout.findViewById(R.id.text_wrong);
                textWrong.setText(getInputText(child));

                TextView textCorrect = (TextView) wrongAnswerLayout.findViewById(R.id.text_correct);

                // Only alternatives that no field has used are shown; for example, tag
                // "cat/dog/fox" with "cat" already accepted shows "dog/fox".
                String answer = child.getTag().toString();
                String[] choices = answer.split("/");
                List<String> stringList = new ArrayList<>();
                for (String choice : choices) {
                    if (!correctAnswers.contains(choice)) {
                        stringList.add(choice);
                    }
                }

                textCorrect.setText(TextUtils.join("/", stringList));

                int cnt = 0;
                while (wrongAnswerLayout.getChildCount() > 0) {
                    View childAt = wrongAnswerLayout.getChildAt(0);
                    wrongAnswerLayout.removeView(childAt);
                    childAt.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    parent.addView(childAt, index + cnt);
                    cnt++;
                }

                parent.requestLayout();
            }
        }

        mLayout.requestLayout();
    }

    /**
     * Grades one field. In exclusive mode with alternatives, the input must equal an alternative
     * not yet in correctAnswers. Without exclusivity, any alternative matches; a tag with no "/"
     * needs an exact match. In exclusive mode an accepted input is then added to correctAnswers,
     * and an input already there fails. The list is therefore shared state and call order matters:
     * two fields tagged "cat/dog", both answered "cat", give true and then false.
     */
    private boolean isCorrect(View child, List<String> correctAnswers) {
        String inputAnswer = getInputText(child);
        String expectedAnswer = child.getTag().toString();

        if (mQuestion.exclusive && expectedAnswer.contains("/")) {
            String[] choices = expectedAnswer.split("/");
            boolean correct = false;
            for (int w = 0; w < choices.length && !correct; w++) {
                if (!correctAnswers.contains(choices[w])) {
                    correct = correct || choices[w].equals(inputAnswer);
                }
            }

            if (!correct) {
                return false;
            }
        }

        else if (expectedAnswer.contains("/")) {
            String[] wordings = expectedAnswer.split("/");
            for (int k = 0; k < wordings.length; k++) {
                if (wordings[k].equals(inputAnswer)) {
                    return true;
                }
            }

            return false;
        }

        else {
            if (!expectedAnswer.equals(inputAnswer)) {
                return false;
            }
        }

        if (mQuestion.exclusive) {
            if (correctAnswers.contains(inputAnswer)) {
                return false;
            } else {
                correctAnswers.add(inputAnswer);
            }
        }

        return true;
    }

    @Override
    public boolean isCorrect() {
        // A new list for each call keeps exclusive grading independent of earlier calls.
        ArrayList<String> correctAnswers = null;
        if (mQuestion.exclusive) {
            correctAnswers = new ArrayList<String>();
        }

        for (View child : mAnswerFields) {
            if (!isCorrect(child, correctAnswers)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void saveAnswerData(List<String> answers) {
        // Refills the list in field order, with null for an empty edit box, in the form render
        // restores.
        answers.clear();

        for (View child : mAnswerFields) {
            answers.add(getInputText(child));
        }
    }

    @Override
    public boolean isAvailableForSubmit() {
        return isAllFilled();
    }

    @Override
    public float getPoint() {
        int count = 0;

        ArrayList<String> correctAnswers = null;
        if (mQuestion.exclusive) {
            correctAnswers = new ArrayList<String>();
        }

        for (View child : mAnswerFields) {
            if (isCorrect(child, correctAnswers)) {
                count++;
            }
        }
        // The score is the fraction of fields judged correct; for example, 2 of 3 gives about
        // 0.667.
        return ((float) count) / mAnswerFields.size();
    }

    /**
     * An edit box counts as filled with any text, spaces included; a spinner counts when it has a
     * selected item.
     */
    private boolean isAllFilled() {
        for (View view : mAnswerFields) {
            if (view instanceof EditText) {
                if (((EditText) view).getText().toString().isEmpty()) {
                    return false;
                }
            }

            else if (view instanceof Spinner) {
                if (((Spinner) view).getSelectedItem() == null) {
                    return false;
                }
            }
        }

        return true;
    }

    private void fireOnAnswer() {
        if (mListener != null) {
            mListener.onAnswer();
        }
    }

    private void fireOnRemoveAllAnswers() {
        if (mListener != null) {
            mListener.onRemoveAllAnswers();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs on every keystroke, so the listener can hear onAnswer repeatedly while all fields stay
     * filled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        EBLog.d(TAG, "isAllFilled=" + isAllFilled());
        if (isAllFilled()) {
            fireOnAnswer();
        } else {
            fireOnRemoveAllAnswers();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Spinner changes use the same filled check as text edits.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        EBLog.d(TAG, "isAllFilled=" + isAllFilled());
        if (isAllFilled()) {
            fireOnAnswer();
        } else {
            fireOnRemoveAllAnswers();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        EBLog.d(TAG, "isAllFilled=" + isAllFilled());
        if (isAllFilled()) {
            fireOnAnswer();
        } else {
            fireOnRemoveAllAnswers();
        }
    }
}
