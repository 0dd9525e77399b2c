/*
 * Builds a header bar from the v2_menu_header layout. It has a left button, a right button, an
 * optional icon and title, and a middle area whose content can be swapped. Every constructor
 * inflates the layout and looks up the child views, so all setters can be called right after
 * construction. Clicks on the two side buttons go to one MenuHeaderListener set through
 * setListener, and with no listener set they do nothing. Callers can replace the contents of the
 * right button and the middle area at runtime.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;

public class MenuHeaderV2 extends LinearLayout {

	/**
	 * Receives taps on the two side buttons. Each method is called from the matching button's
	 * click handler.
	 */
	public interface MenuHeaderListener {
		void onButtonLeftClicked();
		void onButtonRightClicked();
	}

	private Context mContext;
	private MenuHeaderListener mListener;
	
	private FrameLayout mButtonLeft;
	private FrameLayout mButtonRight;
	private ImageView mButtonLeftIcon;
	private ImageView mMenuIcon;
	private TextView mMenuTitle;
	private FrameLayout mMiddleView;
	
	public MenuHeaderV2(Context context) {
		super(context);
		mContext = context;
		
		initLayout();
	}
	
	public MenuHeaderV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		initLayout();
	}
	
	public MenuHeaderV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		initLayout();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MenuHeaderV2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		
		initLayout();
	}
	
	/**
	 * Replaces any earlier listener. Passing null silences both buttons, because each click
	 * handler checks for null before calling.
	 */
	public void setListener(MenuHeaderListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * Inflating with attachToRoot true makes the layout's views children of this view, so the
	 * findViewById calls below find them. The handlers read mListener when a click happens, so a
	 * listener set later still takes effect.
	 */
	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.v2_menu_header, this, true);
		
		mButtonLeft = (FrameLayout)findViewById(R.id.menu_button_left);
		mButtonLeftIcon = (ImageView)findViewById(R.id.menu_button_left_icon);
		mButtonRight = (FrameLayout)findViewById(R.id.menu_button_right);
		mMenuIcon = (ImageView)findViewById(R.id.menu_icon);
		mMenuTitle = (TextView)findViewById(R.id.menu_title);
		mMiddleView = (FrameLayout)findViewById(R.id.menu_middle_view);
		
		mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onButtonLeftClicked();
				}
			}
		});
		
		mButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onButtonRightClicked();
				}
			}
		});
	}
	
	/**
	 * Returns the first child of the middle container, or null when the container is empty.
	 * switchMiddleView keeps at most one child there.
	 */
	public View getCurrentMiddleView() {
		if (mMiddleView.getChildCount() == 0) {
			return null;
		}else {
			return mMiddleView.getChildAt(0);
		}
	}
	
	/**
	 * Clears the middle container before adding, so only the new view remains. The view must not
	 * already belong to another parent, or addView throws.
	 */
	public void switchMiddleView(View layout) {
		mMiddleView.removeAllViews();
		mMiddleView.addView(layout);
	}
	
	/**
	 * A null title hides the text view with GONE, so it takes no space. Any other string,
	 * including an empty one, shows it.
	 */
	public void setMenuTitle(String title) {
		if (title == null) {
			mMenuTitle.setVisibility(GONE);
		}else {
			mMenuTitle.setVisibility(VISIBLE);
			mMenuTitle.setText(title);
		}
	}
	
	/**
	 * A resource id of 0 means no icon and hides the image view. Any other id is loaded and shown.
	 */
	public void setMenuIcon(int drawableResId) {
		if (drawableResId == 0) {
			mMenuIcon.setVisibility(GONE);
		}else {
			mMenuIcon.setVisibility(VISIBLE);
			mMenuIcon.setImageResource(drawableResId);
		}
	}
	
	/**
	 * Drops whatever the right button held, shows the button, and makes the new view fill the
	 * button in both directions.
	 */
	public void setRightView(View view) {
		mButtonRight.removeAllViews();
		mButtonRight.addView(view);
		mButtonRight.setVisibility(VISIBLE);
		
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void setLeftBackground(int color) {
		mButtonLeft.setBackgroundColor(color);
	}
	
	public void setLeftIcon(Drawable iconDrawable) {
		mButtonLeftIcon.setImageDrawable(iconDrawable);
	}
	
	
	public void hideLeftButton() {
		mButtonLeft.setVisibility(GONE);
	}
	
	public void showLeftButton() {
		mButtonLeft.setVisibility(VISIBLE);
	}
	
	public void hideRightButton() {
		mButtonRight.setVisibility(GONE);
	}
	
	public void showRightButton() {
		mButtonRight.setVisibility(VISIBLE);
	}
}
