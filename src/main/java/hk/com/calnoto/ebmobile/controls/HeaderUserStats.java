/*
 * Inflates a header that shows the current level badge, the user's name, and this month's lesson
 * target and completed count. The header fills itself once at construction, and callers call
 * refresh again after the profile or level changes. Each constructor stores the context before
 * initLayout, because both inflation and refresh read it.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

public class HeaderUserStats extends RelativeLayout {

	private Context mContext;
    private View mViewLevelBackground;
    private TextView mTextLevel, mTextName, mTextLessonToDo, mTextLessonCompleted;
	
	public HeaderUserStats(Context context) {
		super(context);
		mContext = context;
		initLayout();
	}

	public HeaderUserStats(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLayout();
	}

	public HeaderUserStats(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initLayout();
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public HeaderUserStats(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		initLayout();
	}

	/**
	 * The child views must be found before refresh runs, because refresh writes to all of them.
	 * Since every constructor ends here, the user profile in DataManager has to be loaded before
	 * this view is inflated.
	 */
	private void initLayout() {
		inflate(mContext, R.layout.user_header_stats, this);
        mViewLevelBackground = findViewById(R.id.view_header_level);
        mTextLevel = (TextView)findViewById(R.id.text_header_level);
        mTextName = (TextView)findViewById(R.id.text_header_name);
        mTextLessonToDo = (TextView)findViewById(R.id.text_header_lesson_to_do);
        mTextLessonCompleted = (TextView)findViewById(R.id.text_header_lesson_completed);
        refresh();
	}

    public void refresh() {
        
        // With no current level, the badge falls back to light gray with a dash. Otherwise it
        // takes that level's own background color and its number as text.
        if(Level.getCurrentLevel() == null) {
            mViewLevelBackground.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
            mTextLevel.setText("-");
        } else {
            Level level = Level.getCurrentLevel();
            mViewLevelBackground.setBackgroundColor(level.getBackgroundColor());
            mTextLevel.setText(level.getLevelNumber() + "");
        }

        mTextName.setText(DataManager.getInstance().getUserProfile().name);
        // Both counts come from the first entry of the profile's levels, whatever the current
        // level is, so that list must not be empty when refresh runs.
        mTextLessonToDo.setText(MiscUtils.formatNumber(DataManager.getInstance().getUserProfile().levels.get(0).targetCurrentMonth));
        mTextLessonCompleted.setText(MiscUtils.formatNumber(DataManager.getInstance().getUserProfile().levels.get(0).completedCurrentMonth));
    }
	
}
