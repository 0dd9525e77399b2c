/*
 * A compound view that shows one lesson question: it inflates a layout with the question text, a
 * scrollable list area, a message box and an explanation panel, and hands choices, scoring and
 * answer saving to a question control picked by question type. bindData stores the question,
 * lesson data and user answer, then calls render, which clears the list and builds a
 * FillInQuestion, SingleChoiceQuestion or MultiChoicesQuestion inside it. The explanation panel is
 * hidden on each render and shown again for hinted or submitted answers, or by showAnswer and
 * showTips. getAnswerPoint scores a question without this view, using a detached layout.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.question.BaseQueston;
import hk.com.calnoto.ebmobile.controls.question.FillInQuestion;
import hk.com.calnoto.ebmobile.controls.question.MultiChoicesQuestion;
import hk.com.calnoto.ebmobile.controls.question.QuestionListener;
import hk.com.calnoto.ebmobile.controls.question.SingleChoiceQuestion;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.List;

public class LessonQuestion extends LinearLayout {
    private static final String TAG = "LessonQuestion";

    /**
     * Handed to the question control only inside render, so setListener must run before bindData
     * for the new control to receive it.
     */
    QuestionListener mListener;

    private Context mContext;
    private LinearLayout mViewRoot;
    private TextView mTextQuestion;
    private LinearLayout mViewQuestionList;
    private ScrollView mQuestionScrollView;

    LayoutInflater mInflater;
    private View mViewMessageBox;

    private View mViewExplanation;
    private TextView mTextExplanation;

    /**
     * Rebuilt on every render; saveAnswerData and isAvailableForSubmit check it for null, falling
     * back to doing nothing and to false.
     */
    private BaseQueston mQuestionControl;


    public LessonQuestion(Context context) {
        super(context);

        mContext = context;
        initLayout();
    }

    public void setListener(QuestionListener listener) {
        mListener = listener;
    }

    LessonDataResult.Question mQuestion;
    LessonDataResult mData;
    private LessonQuestions.UserAnswer mAnswer;

    public LessonQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initLayout();
    }

    public LessonQuestion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LessonQuestion(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
        initLayout();
    }


    /**
     * The layout is inflated with this view as parent and attached, so the findViewById calls
     * below search this view's own children.
     */
    private void initLayout() {
        mInflater = LayoutInflater.from(mContext);
        mInflater.inflate(R.layout.view_question, this, true);

        mViewRoot = (LinearLayout) findViewById(R.id.view_question_root);
        mTextQuestion = (TextView) findViewById(R.id.text_question);
        mViewQuestionList = (LinearLayout) findViewById(R.id.view_question_list);
        mQuestionScrollView = (ScrollView) findViewById(R.id.view_question_scroll_view);
        mViewMessageBox = findViewById(R.id.view_message_box);
        mViewExplanation = findViewById(R.id.view_explanation);
        mTextExplanation = (TextView) findViewById(R.id.text_explanation);


        // Calling onConfigurationChanged with the current configuration applies any handling of it
        // at construction, not only on later changes.
        Configuration config = mContext.getResources().getConfiguration();
        onConfigurationChanged(config);
    }

    /**
     * After the normal measure pass, a list shorter than the scroll view is centred vertically and
     * a longer one is pinned to the top; for example, an 800px viewport with a 500px list gets
     * CENTER_VERTICAL, and with a 1200px list gets TOP.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int scrollViewHeight = mQuestionScrollView.getMeasuredHeight();
        int listHeight = mViewQuestionList.getMeasuredHeight();

        if (listHeight < scrollViewHeight) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mViewQuestionList.getLayoutParams();
            // Params are reset only when the gravity differs, since setLayoutParams requests a new
            // layout and would otherwise trigger one on every measure.
            if (params.gravity != Gravity.CENTER_VERTICAL) {
                params.gravity = Gravity.CENTER_VERTICAL;
                mViewQuestionList.setLayoutParams(params);
            }
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mViewQuestionList.getLayoutParams();
            if (params.gravity != Gravity.TOP) {
                params.gravity = Gravity.TOP;
                mViewQuestionList.setLayoutParams(params);
            }
        }


    }

    /**
     * The answer must not be null, because render reads its usedHint and submited flags.
     */
    public void bindData(LessonDataResult.Question question, LessonDataResult data, LessonQuestions.UserAnswer answer) {
        mQuestion = question;
        mData = data;
        mAnswer = answer;

        render();
    }

    /**
     * isCorrect, showAnswer and getPoint require bindData to have run first with a known question
     * type, otherwise mQuestionControl is null.
     */
    public boolean isCorrect() {
        return mQuestionControl.isCorrect();
    }

    /**
     * Reveals the correct answer on the control, then the explanation text when it is non-empty.
     */
    public void showAnswer() {
        mQuestionControl.showAnswer();

        if (mQuestion.explanation!= null && !mQuestion.explanation.explanation.isEmpty()) {
            mViewExplanation.setVisibility(VISIBLE);
            mTextExplanation.setText(mQuestion.explanation.explanation);
        }
    }

    /**
     * Static method to only compute point for the question
     * @return point
     */
    public static float getAnswerPoint(Context context, LessonDataResult.Question question, LessonDataResult data, LessonQuestions.UserAnswer answer) {
        // Builds the same control type as render, but with no listener and no visible parent;
        // unknown types score 0.
        BaseQueston questionControl = null;
        if (question.getQuestionType() == LessonDataResult.QuestionType.FILL_IN) {
            questionControl = new FillInQuestion(context);
        } else if (question.getQuestionType() == LessonDataResult.QuestionType.SINGLE_CHOICE) {
            questionControl = new SingleChoiceQuestion(context);
        } else if (question.getQuestionType() == LessonDataResult.QuestionType.MULTI_CHOICE) {
            questionControl = new MultiChoicesQuestion(context);
        }

        if (questionControl == null) return 0.0f;

        LinearLayout layout = new LinearLayout(context);
        questionControl.bindData(question, data, answer);
        // Rendering into the throwaway layout comes before getPoint, the same order the on-screen
        // path follows.
        questionControl.render(layout);
        return questionControl.getPoint();
    }

    private void render() {
        mViewExplanation.setVisibility(View.GONE);
        // Background and padding (10, 40, 10, 10 dips) are set again on each render, so a rebound
        // view starts from the same look.
        mViewMessageBox.setBackground(mContext.getResources().getDrawable(R.drawable.img_question_message_box));
        mViewMessageBox.setPadding(MiscUtils.pixelsFromDips(10),
                MiscUtils.pixelsFromDips(40),
                MiscUtils.pixelsFromDips(10),
                MiscUtils.pixelsFromDips(10));


        mTextQuestion.setText(mQuestion.text);

        // Clears the previous question's choices so rebinding this view does not stack old
        // controls under the new one.
        mViewQuestionList.removeAllViews();

        // A question type that matches none of these branches gets no control and shows no choices,
        // as getAnswerPoint scores it without one.
        mQuestionControl = null;
        if (mQuestion.getQuestionType() == LessonDataResult.QuestionType.FILL_IN) {
            mQuestionControl = new FillInQuestion(mContext);
        } else if (mQuestion.getQuestionType() == LessonDataResult.QuestionType.SINGLE_CHOICE) {
            mQuestionControl = new SingleChoiceQuestion(mContext);
        } else if (mQuestion.getQuestionType() == LessonDataResult.QuestionType.MULTI_CHOICE) {
            mQuestionControl = new MultiChoicesQuestion(mContext);
        }

        if (mQuestionControl != null) {
            mQuestionControl.setListener(mListener);

            mQuestionControl.bindData(mQuestion, mData, mAnswer);
            mQuestionControl.render(mViewQuestionList);
        }


        // A question already hinted or submitted shows its explanation again as soon as it is
        // rebound.
        if (mAnswer.usedHint || mAnswer.submited) {
            showTips();

        }


    }

    /**
     * Shows the same explanation as showAnswer but leaves the control's answer hidden.
     */
    public void showTips() {
        if (mQuestion.explanation != null && !mQuestion.explanation.explanation.isEmpty()) {
            mViewExplanation.setVisibility(View.VISIBLE);
            mTextExplanation.setText(mQuestion.explanation.explanation);
        }
    }

    /**
     * Forwards the list to the control; before any control exists this does nothing.
     */
    public void saveAnswerData(List<String> data) {
        if (mQuestionControl != null) {
            mQuestionControl.saveAnswerData(data);
        }
    }

    /*
    ** Check the question is prepared to submit
     */
    public boolean isAvailableForSubmit() {
        // Without a control, for example an unknown question type, the question is never ready to
        // submit.
        if (mQuestionControl != null) {
            return mQuestionControl.isAvailableForSubmit();
        }
        return false;
    }

    /**
     * On-screen counterpart of getAnswerPoint, reading the score from the control already rendered
     * in this view.
     */
    public float getPoint() {
        return mQuestionControl.getPoint();
    }
}
