/*
 * Shows a tab header with one icon and one title, inflated from header_single_tab when the view is
 * constructed. The two setters write straight into those views without any checks.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;

public class SingleTabHeader extends FrameLayout {

	private Context mContext;
	private ImageView mImageIcon;
	private TextView mTextTitle;
	
	public SingleTabHeader(Context context) {
		super(context);
		mContext = context;
		
		initLayout();
	}
	
	public SingleTabHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		initLayout();
	}
	
	public SingleTabHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		initLayout();
	}
	
	
	/**
	 * Inflating with attachToRoot true makes the layout's views children of this FrameLayout, so
	 * findViewById can find the icon and title.
	 */
	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.header_single_tab, this, true);
		
		mImageIcon = (ImageView)findViewById(R.id.image_single_tab_icon);
		mTextTitle = (TextView)findViewById(R.id.text_single_tab_title);
		
	}
	
	public void setIcon(int drawableResId) {
		mImageIcon.setImageResource(drawableResId);
	}
	
	public void setTextTitle(String title) {
		mTextTitle.setText(title);
	}
}
