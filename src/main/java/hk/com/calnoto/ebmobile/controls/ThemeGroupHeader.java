/*
 * Shows the header of an expandable theme group: a theme name and an indicator icon that switches
 * between the expanded and collapsed images. Each constructor inflates the layout once. setTheme
 * updates the name only when the theme's id changes, and the caller sets the indicator through
 * setIsExpanded.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.model.Theme;

public class ThemeGroupHeader extends RelativeLayout {

	private Context mContext;
	private Theme mTheme;

	private TextView mTextName;
	private ImageView mImageIndicator;
	private View mViewDivider;

	public ThemeGroupHeader(Context context) {
		super(context);
		mContext = context;

		initLayout();
	}

	public ThemeGroupHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initLayout();
	}

	public ThemeGroupHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		initLayout();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ThemeGroupHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;

		initLayout();
	}

	/**
	 * Replaces the indicator image on every call. The expanded state is not stored here, so the
	 * caller must pass it each time.
	 */
	public void setIsExpanded(boolean expanded) {
		if (expanded) {
			mImageIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_group_expanded));
		} else {
			mImageIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_group_collapsed));
		}
	}

	/**
	 * A null theme is ignored. A theme with the same id as the current one leaves the stored
	 * object and the shown name unchanged, so a renamed theme with the same id is not redrawn.
	 */
	public void setTheme(Theme t) {
		if (t != null) {
			if (mTheme == null || !mTheme.getId().equals(t.getId())) {
				mTheme = t;
				refreshView();
			}
		}
	}

	private void refreshView() {
		mTextName.setText(mTheme.getName());
	}

	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.group_header_theme, this, true);

		mTextName = (TextView) findViewById(R.id.text_header_name);
		mViewDivider = findViewById(R.id.view_divider);
		mImageIndicator = (ImageView) findViewById(R.id.image_indicator);
	}
}
