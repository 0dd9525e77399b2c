/*
 * A header view that inflates view_menu_level into itself and shows a level on a background colour
 * chosen for that level. Every constructor runs initLayout, which sets the dark default
 * background. setLevel then replaces the text and, for levels 0 to 6, the background.
 */
package hk.com.calnoto.ebmobile.controls.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;

public class MenuHeaderLevel extends FrameLayout {

    private Context mContext;
    private TextView mTextLevel;

    public MenuHeaderLevel(Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    public MenuHeaderLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    public MenuHeaderLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MenuHeaderLevel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.view_menu_level, this, true);

        // Looked up once after inflation so setLevel can update the text directly.
        mTextLevel = (TextView) findViewById(R.id.text_header_level);

        setBackgroundColor(mContext.getResources().getColor(R.color.eb_dark_background));
    }

    /**
     * Writes the number first, then level 0 overwrites it with "FL". Levels outside 0 to 6 show
     * their number but keep whatever background was last set, which may be an earlier level's
     * colour rather than the default.
     */
    public void setLevel(int level) {
        mTextLevel.setText("" + level);
        switch (level) {
            case 0:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_0_bkg));
                mTextLevel.setText("FL");
                break;
            case 1:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_1_bkg));
                break;
            case 2:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_2_bkg));
                break;
            case 3:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_3_bkg));
                break;
            case 4:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_4_bkg));
                break;
            case 5:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_5_bkg));
                break;
            case 6:
                setBackgroundColor(mContext.getResources().getColor(R.color.level_6_bkg));
                break;
        }
    }
}
