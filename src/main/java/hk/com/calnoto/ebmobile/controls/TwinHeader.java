/*
 * Two-tab header control that inflates its own layout and switches which of its two tabs looks
 * selected. Callers set each tab's text, an active/inactive icon pair per tab and an inactive
 * background colour, then call setFocusedTab, which paints one tab active and the other inactive
 * from those stored values. The focused index is kept so that, on a configuration change, the view
 * re-inflates its layout, restores the tab texts and repaints the same focus.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;

public class TwinHeader extends LinearLayout {
    private Context mContext;
    private View mViewBackgroundTab1;
    private View mViewBackgroundTab2;
    private View mViewTab1;
    private TextView mTextTab1;
    private View mViewTab2;
    private TextView mTextTab2;
    private ImageView mImageIconTab1;
    private ImageView mImageIconTab2;
    /**
     * Drawable resource ids for each tab's icon in its active and inactive look; they are stored
     * rather than applied, so setFocusedTab can pick between them and they survive re-inflation.
     */
    private int mTab1ActiveResId;
    private int mTab1InactiveResId;
    private int mTab2ActiveResId;
    private int mTab2InactiveResId;
    /**
     * Background colour for whichever tab is unfocused; it stays 0 until setInactiveTabColor is
     * called, so set it before focusing a tab.
     */
    private int mTabInactiveColor;
    /**
     * Index of the focused tab: 0 is the first tab and 1 the second. Other values are stored but
     * restyle nothing, and the stored value is re-applied after a configuration change.
     */
    private int mCurrentFocusedTab = 0; // default to tab 1


    public TwinHeader(Context context) {
        super(context);
        mContext = context;

        initLayout();
    }

    public TwinHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initLayout();
    }

    public TwinHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        initLayout();
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // refresh layout
        CharSequence textTab1 = mTextTab1.getText(), textTab2 = mTextTab2.getText();
        // The tab texts were saved just above because removeAllViews drops the old views and
        // initLayout then points every cached field at freshly inflated ones. Icons and colours
        // need no saving, as they live in fields and setFocusedTab repaints them.
        this.removeAllViews();
        initLayout();
        mTextTab1.setText(textTab1);
        mTextTab2.setText(textTab2);
        setFocusedTab(mCurrentFocusedTab);
    }

    /**
     * Inflates header_twin with this view as the attached parent, then caches each tab's four
     * child views. setFocusedTab tolerates null only for the two background views; the other six
     * must exist in the layout.
     */
    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.header_twin, this, true);

        mViewBackgroundTab1 = findViewById(R.id.view_bkg_menu_tab_1);
        mViewTab1 = findViewById(R.id.view_menu_tab_1);
        mImageIconTab1 = (ImageView)findViewById(R.id.image_menu_tab_1);
        mTextTab1 = (TextView) findViewById(R.id.text_menu_tab_1);

        mViewBackgroundTab2 = findViewById(R.id.view_bkg_menu_tab_2);
        mViewTab2 = findViewById(R.id.view_menu_tab_2);
        mImageIconTab2 = (ImageView)findViewById(R.id.image_menu_tab_2);
        mTextTab2 = (TextView)findViewById(R.id.text_menu_tab_2);
    }

    public void setTextTab1(String text) {
        mTextTab1.setText(text);
    }

    public void setTextTab2(String text) {
        mTextTab2.setText(text);
    }

    /**
     * Only stores the pair; the visible icon changes on the next setFocusedTab call.
     */
    public void setImageIconTab1(int activeResId, int inactiveResId) {
        mTab1ActiveResId = activeResId;
        mTab1InactiveResId = inactiveResId;
    }

    public void setImageIconTab2(int activeResId, int inactiveResId) {
        mTab2ActiveResId = activeResId;
        mTab2InactiveResId = inactiveResId;
    }

    /**
     * Styles the chosen tab as active (no background drawable, white fill, active icon, cyan text)
     * and the other as inactive (bottom-shadow drawable, inactive colour, inactive icon, white
     * text). For example, setFocusedTab(1) gives tab 2 the active look and tab 1 the shadow. Icons
     * and the inactive colour are read from the fields at call time.
     */
    public void setFocusedTab(final int tabSelected) {
        this.mCurrentFocusedTab = tabSelected;

        switch (tabSelected) {
            case 0:
                // tab 1
                if (mViewBackgroundTab1 != null) {
                    mViewBackgroundTab1.setBackground(null);
                }
                mViewTab1.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                mImageIconTab1.setImageResource(mTab1ActiveResId);
                mTextTab1.setTextColor(mContext.getResources().getColor(R.color.cyan));

                // tab 2
                if (mViewBackgroundTab2 != null) {
                    mViewBackgroundTab2.setBackground(mContext.getResources().getDrawable(R.drawable.bkg_bottom_shadow));
                }
                mViewTab2.setBackgroundColor(mTabInactiveColor);
                mImageIconTab2.setImageResource(mTab2InactiveResId);
                mTextTab2.setTextColor(mContext.getResources().getColor(R.color.white));

                break;
            case 1:
                // tab 2
                if (mViewBackgroundTab2 != null) {
                    mViewBackgroundTab2.setBackground(null);
                }
                mViewTab2.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                mImageIconTab2.setImageResource(mTab2ActiveResId);
                mTextTab2.setTextColor(mContext.getResources().getColor(R.color.cyan));

                // tab 1
                if (mViewBackgroundTab1 != null) {
                    mViewBackgroundTab1.setBackground(mContext.getResources().getDrawable(R.drawable.bkg_bottom_shadow));
                }

                mViewTab1.setBackgroundColor(mTabInactiveColor);
                mImageIconTab1.setImageResource(mTab1InactiveResId);
                mTextTab1.setTextColor(mContext.getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
    }

    /**
     * Takes a resolved colour int, not a resource id, since it goes straight to
     * setBackgroundColor; it takes effect on the next setFocusedTab.
     */
    public void setInactiveTabColor(int color) {
        mTabInactiveColor = color;
    }
}
