/*
 * Renders a multiple-choice question as one check box per answer, each tagged true when that
 * answer's correct field is set, and restores checks from the saved answers. Grading is all or
 * nothing: the question is correct only when every box's checked state equals its tag. showAnswer
 * disables the boxes, marks correct answers green and marks wrongly checked ones red.
 */
package hk.com.calnoto.ebmobile.controls.question;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import hk.com.calnoto.ebmobile.R;

import java.util.ArrayList;
import java.util.List;

public class MultiChoicesQuestion
        extends BaseQueston
        implements CompoundButton.OnCheckedChangeListener
{

    private LinearLayout mLayout;
    private List<CheckBox> mAnswerFields = new ArrayList<CheckBox>();

    public MultiChoicesQuestion(Context context) {
        super(context);
    }

    @Override
    public void render(LinearLayout layout) {
        mLayout = layout;
        // Clearing first means a second render replaces the field list instead of appending to it.
        mAnswerFields.clear();
        for (int i = 0; i < mQuestion.answers.size(); i++) {
            CheckBox item = (CheckBox) mInflater.inflate(R.layout.checkbox_question_choice, null);
            item.setText(mQuestion.answers.get(i).text);
            item.setTag(Boolean.valueOf(mQuestion.answers.get(i).correct != null));
            // The listener is attached before restoring, so a restored check runs onCheckedChanged
            // while this box is not yet in mAnswerFields.
            item.setOnCheckedChangeListener(this);
            // Saved answer i is restored only when i is less than the list size. Checked
            // boxes are saved as "true", unchecked ones as "~".
            if (mAnswer.answers != null &&
                i < mAnswer.answers.size() &&
                mAnswer.answers.get(i) != null)
            {
                item.setChecked(mAnswer.answers.get(i).equals("true"));
            }
            mLayout.addView(item);
            mAnswerFields.add(item);
        }
    }

    @Override
    public void showAnswer() {
        for (CheckBox view : mAnswerFields) {
            view.setEnabled(false);

            if (view.getTag().equals(true)) {
                view.setTextAppearance(mContext, R.style.answer_correct_text);
                view.setButtonDrawable(R.drawable.radio_green);
                // A check icon marks correct answers the user chose; unchecked wrong answers keep
                // their normal look.
                if (view.isChecked()) {
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.icon_check), null);
                }
            } else if (view.isChecked()) {
                view.setButtonDrawable(R.drawable.radio_red);
                view.setTextAppearance(mContext, R.style.answer_wrong_text);
            }
        }
    }

    @Override
    public boolean isCorrect() {
        boolean correct = true;
        for (CheckBox view : mAnswerFields) {
            // For example, with A and C correct, checking only A fails because C is tagged true
            // but unchecked.
            if (!view.getTag().equals(view.isChecked())) correct = false;
        }

        return correct;
    }

    @Override
    public void saveAnswerData(List<String> answers) {
        answers.clear();

        for (CheckBox view : mAnswerFields) {
            answers.add(view.isChecked() ? "true" : "~");
        }
    }

    @Override
    public boolean isAvailableForSubmit() {
        // Any single check makes the question ready to submit, even a wrong one.
        for (CheckBox view : mAnswerFields) {
            if (view.isChecked()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public float getPoint() {
        if (isCorrect()) {
            return 1.0f;
        } else {
            return 0.0f;
        }
    }

    /**
     * Checked boxes turn purple and the others black; each checked box also tells the listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean bAnswersMade = false;
        for (CheckBox view : mAnswerFields) {
            if (view.isChecked()) {
                bAnswersMade = true;

                if (mListener != null) {
                    mListener.onAnswer();
                }
                view.setTextColor(mContext.getResources().getColor(R.color.eb_purple));
            }
            else {
                view.setTextColor(mContext.getResources().getColor(R.color.black));
            }
        }

        // onRemoveAllAnswers fires only when the loop found no checked box.
        if (!bAnswersMade && mListener != null) {
            mListener.onRemoveAllAnswers();
        }
    }
}
