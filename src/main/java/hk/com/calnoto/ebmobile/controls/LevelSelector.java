/*
 * Shows seven fixed level slots, numbered 0 to 6, each made of a tap target, a coloured background
 * and an indicator strip. initLayout fills the slots from the level list in DataManager: a
 * matching slot gets its level id as a tag, the level's colour and a click listener. The slot
 * whose id equals the current level id in AppSettings starts highlighted. A tap goes through
 * onSelectLevel, which moves the dark-blue highlight from the previous indicator to the tapped
 * one. It then passes the tapped slot's level id to the optional listener.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.model.Level;

public class LevelSelector extends LinearLayout {

    /**
     * Receives the id of the tapped level, read from that slot's tag.
     */
    public interface LevelSelectorListener {
        void onLevelSelect(String levelId);
    }

    /**
     * Slot codes passed from each click listener to onSelectLevel; they match the level numbers 0
     * to 6 that initLayout accepts.
     */
    private static final int CODE_LEVEL_00 = 0;
    private static final int CODE_LEVEL_01 = 1;
    private static final int CODE_LEVEL_02 = 2;
    private static final int CODE_LEVEL_03 = 3;
    private static final int CODE_LEVEL_04 = 4;
    private static final int CODE_LEVEL_05 = 5;
    private static final int CODE_LEVEL_06 = 6;

    private Context mContext;
    /**
     * Optional; while it is null, a tap only moves the highlight.
     */
    private LevelSelectorListener mListener;

    /**
     * Indicator currently painted dark blue. It stays null until initLayout finds the current
     * level or a slot is tapped, and onSelectLevel repaints it light gray before moving on.
     */
    private View mCurrentIndicator;

    /**
     * Tap targets for the seven slots; initLayout stores each matched level's id in its tag.
     */
    private View mViewLevel0;
    private View mViewLevel1;
    private View mViewLevel2;
    private View mViewLevel3;
    private View mViewLevel4;
    private View mViewLevel5;
    private View mViewLevel6;
    /**
     * Background views coloured with each level's own colour, set only in initLayout.
     */
    private View mViewBackgroundLevel0;
    private View mViewBackgroundLevel1;
    private View mViewBackgroundLevel2;
    private View mViewBackgroundLevel3;
    private View mViewBackgroundLevel4;
    private View mViewBackgroundLevel5;
    private View mViewBackgroundLevel6;
    /**
     * Indicator strips; at most one is painted dark blue at a time, the one held in
     * mCurrentIndicator.
     */
    private View mViewIndicatorLevel0;
    private View mViewIndicatorLevel1;
    private View mViewIndicatorLevel2;
    private View mViewIndicatorLevel3;
    private View mViewIndicatorLevel4;
    private View mViewIndicatorLevel5;
    private View mViewIndicatorLevel6;

    public LevelSelector(Context context) {
        super(context);

        mContext = context;
        initLayout();
    }

    public LevelSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initLayout();
    }

    public LevelSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LevelSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
        initLayout();
    }

    public void setListener(LevelSelectorListener listener) {
        mListener = listener;
    }

    /**
     * Example: if slot 2 is highlighted and slot 4 is tapped, slot 2's indicator turns light gray,
     * slot 4's turns dark blue, and the listener receives slot 4's tag. Tapping the highlighted
     * slot again paints it gray and then blue once more, and the listener is still called.
     */
    private void onSelectLevel(int levelCode) {
        if (mCurrentIndicator != null) {
            mCurrentIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        }

        // levelId would stay "" only for a code outside 0 to 6, but the click listeners pass only
        // the constants above.
        String levelId = "";
        switch (levelCode) {
            case CODE_LEVEL_00:
                mCurrentIndicator = mViewIndicatorLevel0;
                levelId = (String) mViewLevel0.getTag();
                break;
            case CODE_LEVEL_01:
                mCurrentIndicator = mViewIndicatorLevel1;
                levelId = (String) mViewLevel1.getTag();
                break;
            case CODE_LEVEL_02:
                mCurrentIndicator = mViewIndicatorLevel2;
                levelId = (String) mViewLevel2.getTag();
                break;
            case CODE_LEVEL_03:
                mCurrentIndicator = mViewIndicatorLevel3;
                levelId = (String) mViewLevel3.getTag();
                break;
            case CODE_LEVEL_04:
                mCurrentIndicator = mViewIndicatorLevel4;
                levelId = (String) mViewLevel4.getTag();
                break;
            case CODE_LEVEL_05:
                mCurrentIndicator = mViewIndicatorLevel5;
                levelId = (String) mViewLevel5.getTag();
                break;
            case CODE_LEVEL_06:
                mCurrentIndicator = mViewIndicatorLevel6;
                levelId = (String) mViewLevel6.getTag();
                break;
        }

        mCurrentIndicator.setBackgroundColor(getResources().getColor(R.color.eb_dark_blue));
        if (mListener != null) {
            mListener.onLevelSelect(levelId);
        }
    }

    private void initLayout() {
        // Attaching to this LinearLayout lets the findViewById calls below find the slot views.
        LayoutInflater.from(mContext).inflate(R.layout.level_select, this, true);

        mViewLevel0 = findViewById(R.id.view_level_0);
        mViewLevel1 = findViewById(R.id.view_level_1);
        mViewLevel2 = findViewById(R.id.view_level_2);
        mViewLevel3 = findViewById(R.id.view_level_3);
        mViewLevel4 = findViewById(R.id.view_level_4);
        mViewLevel5 = findViewById(R.id.view_level_5);
        mViewLevel6 = findViewById(R.id.view_level_6);

        mViewBackgroundLevel0 = findViewById(R.id.view_level_0_background);
        mViewBackgroundLevel1 = findViewById(R.id.view_level_1_background);
        mViewBackgroundLevel2 = findViewById(R.id.view_level_2_background);
        mViewBackgroundLevel3 = findViewById(R.id.view_level_3_background);
        mViewBackgroundLevel4 = findViewById(R.id.view_level_4_background);
        mViewBackgroundLevel5 = findViewById(R.id.view_level_5_background);
        mViewBackgroundLevel6 = findViewById(R.id.view_level_6_background);

        mViewIndicatorLevel0 = findViewById(R.id.view_level_0_indicator);
        mViewIndicatorLevel1 = findViewById(R.id.view_level_1_indicator);
        mViewIndicatorLevel2 = findViewById(R.id.view_level_2_indicator);
        mViewIndicatorLevel3 = findViewById(R.id.view_level_3_indicator);
        mViewIndicatorLevel4 = findViewById(R.id.view_level_4_indicator);
        mViewIndicatorLevel5 = findViewById(R.id.view_level_5_indicator);
        mViewIndicatorLevel6 = findViewById(R.id.view_level_6_indicator);

        // Each level fills the slot equal to its level number, and numbers outside 0 to 6 are
        // skipped. If two levels share a number, the later one overwrites the tag and colour and
        // replaces the click listener. Slots with no level get no tag and no listener here.
        for (int i = 0; i < DataManager.getInstance().getLevelList().size(); i++) {
            Level level = DataManager.getInstance().getLevelList().get(i);
            if (level.getLevelNumber() == 0) {
                mViewLevel0.setClickable(true);
                mViewLevel0.setTag(level.getId());
                mViewBackgroundLevel0.setBackgroundColor(level.getBackgroundColor());
                // getCurrentLevelId must return non-null here, since equals is called on it. A
                // match decides which indicator starts highlighted.
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel0;
                }

                // The listener captures only the slot code; the level id is read from the tag when
                // the tap happens.
                mViewLevel0.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_00);
                    }
                });
            } else if (level.getLevelNumber() == 1) {
                mViewLevel1.setClickable(true);
                mViewLevel1.setTag(level.getId());
                mViewBackgroundLevel1.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel1;
                }

                mViewLevel1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_01);
                    }
                });
            } else if (level.getLevelNumber() == 2) {
                mViewLevel2.setClickable(true);
                mViewLevel2.setTag(level.getId());
                mViewBackgroundLevel2.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel2;
                }

                mViewLevel2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_02);
                    }
                });
            } else if (level.getLevelNumber() == 3) {
                mViewLevel3.setClickable(true);
                mViewLevel3.setTag(level.getId());
                mViewBackgroundLevel3.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel3;
                }

                mViewLevel3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_03);
                    }
                });
            } else if (level.getLevelNumber() == 4) {
                mViewLevel4.setClickable(true);
                mViewLevel4.setTag(level.getId());
                mViewBackgroundLevel4.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel4;
                }

                mViewLevel4.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_04);
                    }
                });
            } else if (level.getLevelNumber() == 5) {
                mViewLevel5.setClickable(true);
                mViewLevel5.setTag(level.getId());
                mViewBackgroundLevel5.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel5;
                }

                mViewLevel5.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_05);
                    }
                });
            } else if (level.getLevelNumber() == 6) {
                mViewLevel6.setClickable(true);
                mViewLevel6.setTag(level.getId());
                mViewBackgroundLevel6.setBackgroundColor(level.getBackgroundColor());
                if (AppSettings.getCurrentLevelId().equals(level.getId())) {
                    mCurrentIndicator = mViewIndicatorLevel6;
                }

                mViewLevel6.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectLevel(CODE_LEVEL_06);
                    }
                });
            }
            // Once an indicator is found it is painted again on every later pass, which only
            // repeats the same colour. If no level matches the current id, nothing is highlighted
            // and the first tap has nothing to reset.
            if (mCurrentIndicator != null) {
                mCurrentIndicator.setBackgroundColor(getResources().getColor(R.color.eb_dark_blue));
            }
        }
    }
}
