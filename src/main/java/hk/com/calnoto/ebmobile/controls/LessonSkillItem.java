/*
 * Builds one tile for a lesson: it inflates a fixed layout into this FrameLayout and keeps
 * references to its icon, labels, background and pick area. bindData is the entry point. It stores
 * the lesson, sets the type label and icon through setLessonType, and colours the tile from the
 * lock flag or the lesson status. It then shows or hides the pick period. Every constructor runs
 * initLayout, so the child views exist before any setter is called.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LessonSkillItem extends FrameLayout {

    private Context mContext;

    /**
     * Lesson most recently passed to bindData and returned by getLesson; it stays null until the
     * first bind.
     */
    private BaseLesson mLesson;

    private ImageView mImageIcon;
    private TextView mTextIncompleted;
    private TextView mTextLessonType;
    private TextView mTextNew;
    private TextView mTextPickPeriod;
    private TextView mTextScore;
    private View mViewLessonBackground;
    private View mViewPick;

    public LessonSkillItem(Context context) {
        super(context);

        // mContext is assigned before initLayout because initLayout inflates with it, and later
        // resource lookups in this class also read it.
        mContext = context;
        initLayout();
    }

    public LessonSkillItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initLayout();
    }

    public LessonSkillItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LessonSkillItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
        initLayout();
    }

    public BaseLesson getLesson() {
        return mLesson;
    }

    private void initLayout() {
        // Passing this with attachToRoot true makes the inflated views children of this tile,
        // which is why the findViewById calls below find them.
        LayoutInflater.from(mContext).inflate(R.layout.view_lesson_skill_item, this, true);

        mImageIcon = (ImageView) findViewById(R.id.image_lesson_icon);
        mTextIncompleted = (TextView) findViewById(R.id.text_incompleted);
        mTextLessonType = (TextView) findViewById(R.id.text_lesson_type);
        mTextNew = (TextView) findViewById(R.id.text_new);
        mTextPickPeriod = (TextView) findViewById(R.id.text_pick_period);
        mTextScore = (TextView) findViewById(R.id.text_score);
        mViewLessonBackground = findViewById(R.id.view_lesson_bkg);
        mViewPick = findViewById(R.id.view_pick);
    }

    public void setLessonIcon(int resId) {
        mImageIcon.setImageResource(resId);
    }

    public void setLessonType(LessonType lessonType) {
        // lessonType must be non-null, because switching on a null enum throws
        // NullPointerException; a value with no case leaves the label and icon as they were.
        switch (lessonType) {
            case LISTENING:
                mTextLessonType.setText(mContext.getResources().getString(R.string.listening));
                setLessonIcon(R.drawable.icon_listening_big);
                break;
            case READING:
                mTextLessonType.setText(mContext.getResources().getString(R.string.reading));
                setLessonIcon(R.drawable.icon_reading_big);
                break;
            case SPEAKING:
                mTextLessonType.setText(mContext.getResources().getString(R.string.speaking));
                setLessonIcon(R.drawable.icon_speaking_big);
                break;
            case WRITING:
                mTextLessonType.setText(mContext.getResources().getString(R.string.writing));
                setLessonIcon(R.drawable.icon_writing_big);
                break;
            case VOCABULARY:
                mTextLessonType.setText(mContext.getResources().getString(R.string.vocabulary));
                setLessonIcon(R.drawable.icon_speaking_big);
                break;
        }
    }

    public void bindData(BaseLesson lesson) {
        mLesson = lesson;
        setLessonType(mLesson.getLessonType());

        // A locked lesson ignores its status: the background turns gray and all three status
        // labels are hidden.
        if (mLesson.lock) {
            mViewLessonBackground.setBackgroundColor(mContext.getResources().getColor(R.color.eb_gray));
            mTextIncompleted.setVisibility(GONE);
            mTextNew.setVisibility(GONE);
            mTextScore.setVisibility(GONE);
        } else {
            // Each case sets the visibility of all three labels, so a tile bound again to another
            // lesson keeps no label from the earlier lesson.
            switch (mLesson.getStatus()) {
                case COMPLETED:
                    mViewLessonBackground.setBackgroundColor(mContext.getResources().getColor(R.color.eb_green));
                    mTextIncompleted.setVisibility(GONE);
                    mTextNew.setVisibility(GONE);
                    mTextScore.setVisibility(VISIBLE);
                    // The score is concatenated with a percent sign, e.g. a score of 85 shows
                    // "85%".
                    mTextScore.setText(mLesson.score + "%");
                    break;
                case INCOMPLETED:
                    mViewLessonBackground.setBackgroundColor(mContext.getResources().getColor(R.color.eb_blue));
                    mTextIncompleted.setVisibility(VISIBLE);
                    mTextNew.setVisibility(GONE);
                    mTextScore.setVisibility(GONE);
                    break;
                case NEW:
                    mViewLessonBackground.setBackgroundColor(mContext.getResources().getColor(R.color.eb_yellow));
                    mTextIncompleted.setVisibility(GONE);
                    mTextNew.setVisibility(VISIBLE);
                    mTextScore.setVisibility(GONE);
                    break;
            }
        }

        if (mLesson.pick != null) {
            mViewPick.setVisibility(VISIBLE);

            // Shown as d/M/yy-d/M/yy
            Calendar startCalendar = new GregorianCalendar();
            // The start and end timestamps are read into calendars in the device's default time
            // zone, so the day shown depends on that zone.
            startCalendar.setTimeInMillis(mLesson.pick.getStart().getTime());
            Calendar endCalendar = new GregorianCalendar();
            endCalendar.setTimeInMillis(mLesson.pick.getEnd().getTime());
            // MONTH is zero-based, hence the +1, and the year text drops its first two characters.
            // For example, a start of 5 March 2024 and an end of 12 April 2024 show
            // "5/3/24-12/4/24".
            mTextPickPeriod.setText(startCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (startCalendar.get(Calendar.MONTH) + 1) + "/" + ("" + startCalendar.get(Calendar.YEAR)).substring(2) + "-" +
                    endCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (endCalendar.get(Calendar.MONTH) + 1) + "/" + ("" + endCalendar.get(Calendar.YEAR)).substring(2));
        } else {
            // INVISIBLE rather than GONE keeps the pick area's space reserved when the lesson has
            // no pick.
            mViewPick.setVisibility(INVISIBLE);
        }
    }
}
