/*
 * Shared state and contract for a question view. A subclass receives its question, the lesson data
 * and the user's saved answer through bindData, and draws itself into a layout with render. It
 * then reports correctness, score and readiness to submit, or writes its current input back as
 * strings. The listener, if one is set, hears about answer changes.
 */
package hk.com.calnoto.ebmobile.controls.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import hk.com.calnoto.ebmobile.controls.LessonQuestions;
import hk.com.calnoto.ebmobile.service.LessonDataResult;

import java.util.List;

public abstract class BaseQueston {

    protected LessonDataResult.Question mQuestion;
    protected LessonDataResult mData;
    protected LessonQuestions.UserAnswer mAnswer;

    protected QuestionListener mListener;

    protected Context mContext;
    protected LayoutInflater mInflater;

    public BaseQueston(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Must run before render, because every subclass's render reads these three fields without
     * null checks.
     */
    public void bindData(LessonDataResult.Question question,
                         LessonDataResult data,
                         LessonQuestions.UserAnswer answer)
    {
        mQuestion = question;
        mData = data;
        mAnswer = answer;
    }

    public void setListener(QuestionListener listener) {
        mListener = listener;
    }

    public abstract void render(LinearLayout layout);
    public abstract void showAnswer();
    public abstract boolean isCorrect();
    public abstract void saveAnswerData(List<String> answers);
    public abstract boolean isAvailableForSubmit();
    public abstract float getPoint();
}
