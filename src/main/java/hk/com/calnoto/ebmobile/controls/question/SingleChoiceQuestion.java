/*
 * Renders a single-choice question as radio buttons in a vertical group. It tags the button whose
 * 1-based position equals the decrypted correct option and restores the saved choice. Answers are
 * stored as the 1-based position of the checked button, the same form render parses back. Grading
 * gives full marks only when the checked button is the tagged one. showAnswer disables the buttons
 * and colours them the same way the multiple-choice view does.
 */
package hk.com.calnoto.ebmobile.controls.question;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceQuestion
        extends BaseQueston
        implements CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "SingleChoiceQuestion";

    private LinearLayout        mLayout;
    private List<RadioButton>   mAnswerFields = new ArrayList<RadioButton>();

    public SingleChoiceQuestion(Context context) {
        super(context);
    }

    @Override
    public void render(LinearLayout layout) {
        mLayout = layout;
        RadioGroup radioGroup = new RadioGroup(mContext);
        radioGroup.setDividerPadding(MiscUtils.pixelsFromDips(20));
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        // The decrypted value must parse as an integer; for example, "2" marks the second button
        // correct.
        int correctOption = Integer.parseInt(MiscUtils.ebDecrypt(mQuestion.correct, mData.seed));
        int previousAnswer = -1;
        if (mAnswer.answers != null &&
                !mAnswer.answers.isEmpty() &&
                mAnswer.answers.get(0) != "null") {
            try {
                // A saved "3" becomes index 2; a value that fails to parse is logged and leaves
                // -1, so no button starts checked.
                previousAnswer = Integer.parseInt(mAnswer.answers.get(0)) - 1;
            } catch (Exception e) {
                EBLog.e(TAG, "Error", e);
            }
        }
        for (int i = 0; i < mQuestion.answers.size(); i++) {
            RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radio_question_choice, null);
            radio.setText(mQuestion.answers.get(i).text + " ");
            radio.setButtonDrawable(R.drawable.radio_selector_orange);
            mAnswerFields.add(radio);
            radio.setTag(Boolean.valueOf(i + 1 == correctOption));
            // The check is set before the listener is attached, so restoring a choice does not
            // notify the listener.
            radio.setChecked(i == previousAnswer);
            radio.setOnCheckedChangeListener(this);
            radioGroup.addView(radio);
        }
        mLayout.addView(radioGroup);
    }

    @Override
    public void showAnswer() {
        for (RadioButton view : mAnswerFields) {
            view.setEnabled(false);

            if (view.getTag().equals(true)) {
                view.setTextAppearance(mContext, R.style.answer_correct_text);
                view.setButtonDrawable(R.drawable.radio_green);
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
        // True only when some checked button carries the correct tag; with nothing checked the
        // answer counts as wrong.
        for (RadioButton view : mAnswerFields) {
            if (view.isChecked() && view.getTag().equals(true)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void saveAnswerData(List<String> answers) {
        answers.clear();

        for (RadioButton view : mAnswerFields) {
            if (view.isChecked()) {
                // Stores the 1-based position; for example, the third button saves "3".
                answers.add("" + (mAnswerFields.indexOf(view) + 1));
            }
        }
    }

    @Override
    public boolean isAvailableForSubmit() {
        for (RadioButton view : mAnswerFields) {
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mListener != null) {
            mListener.onAnswer();
        }

        if (isChecked) {
            buttonView.setTextColor(mContext.getResources().getColor(R.color.eb_purple));
        } else {
            buttonView.setTextColor(mContext.getResources().getColor(R.color.black));
        }
    }
}
