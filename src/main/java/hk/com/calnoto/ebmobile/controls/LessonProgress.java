/*
 * Draws a row of circles, one per question, joined by equal-width spacers, and recolors them as a
 * quiz advances. setTotalQuestions rebuilds the row and resets the current index.
 * setCurrentProgress turns a circle purple, and setAnswerSuccess, setAnswerFailed and setToNormal
 * turn a given circle green, red or white. The circle list is kept alongside the layout because
 * every index-based method reaches its view through it.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.R;

import java.util.ArrayList;
import java.util.List;

public class LessonProgress extends FrameLayout {

	/**
	 * mCurrent starts at -1, and goes back to it when the circles are rebuilt, so the first
	 * setCurrentProgress(0) is not treated as a repeat.
	 */
	private int mTotal, mCurrent = -1;
	private Context 							mContext;
	private LinearLayout 						mRootView;
	private List<View> 							mProgressCircles;
	/**
	 * The width is read once, when the class loads, through the application context, so that
	 * context must already be available before the first LessonProgress is used.
	 */
	private static final int CIRCLE_WIDTH = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.view_question_circle_width);

	public LessonProgress(Context context) {
		super(context);
		mContext = context;
		initLayout();
	}

	public LessonProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLayout();
	}

	public LessonProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initLayout();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LessonProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		initLayout();
	}

	private void initLayout() {
		inflate(mContext, R.layout.control_question_progress, this);
		mRootView = (LinearLayout)findViewById(R.id.view_quest_progress);
		mProgressCircles = new ArrayList<View>();
	}

	private void render() {
		mProgressCircles.clear();
		mRootView.removeAllViews();
		// For n questions the loop adds n circles and n minus 1 spacers. With 3 questions the row
		// is circle, spacer, circle, spacer, circle, and the spacers share the leftover width
		// equally because each has weight 1.
		for (int i = 0; i < mTotal; i++) {
			if (i > 0) {
				View viewLine = new View(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				lp.weight = 1.0f;
				viewLine.setLayoutParams(lp);
				mRootView.addView(viewLine);
			}
			View viewCircle = new View(mContext);
			viewCircle.setLayoutParams(new LinearLayout.LayoutParams(CIRCLE_WIDTH, CIRCLE_WIDTH));
			viewCircle.setBackgroundResource(R.drawable.circle_white);
			mRootView.addView(viewCircle);
			mProgressCircles.add(viewCircle);
		}
	}

	public void setTotalQuestions(int total) {
		mTotal = total;
		mCurrent = -1;
		render();
	}

	public void setCurrentProgress(int current) {
		// A repeated index, or one at or past the circle count, is ignored: with 3 circles,
		// setCurrentProgress(3) changes nothing. A negative value is stored but colors nothing.
		// The previously current circle keeps its purple until another method recolors it.
		if (mCurrent == current || current >= mProgressCircles.size()) {
			return;
		}
		mCurrent = current;
		if (mCurrent >= 0) {
			mProgressCircles.get(current).setBackgroundResource(R.drawable.circle_purple);
		}
	}

	public void setToNormal(int i) {
		// Only an empty row is guarded against. Any other index outside the list throws
		// IndexOutOfBoundsException from the ArrayList, and the two setAnswer methods behave the
		// same way.
		if(mProgressCircles.size() == 0) {
			return;
		}
		View v = mProgressCircles.get(i);
		v.setBackgroundResource(R.drawable.circle_white);
	}

	public void setAnswerFailed(int i) {

		if(mProgressCircles.size() == 0) {
			return;
		}
		View v = mProgressCircles.get(i);
		v.setBackgroundResource(R.drawable.circle_red);
	}

	public void setAnswerSuccess(int i) {
		if(mProgressCircles.size() == 0) {
			return;
		}
		View v = mProgressCircles.get(i);
		v.setBackgroundResource(R.drawable.circle_green);
	}

	/**
	 * Counts the circles actually built, which equals the last total passed to setTotalQuestions
	 * when that total was not negative.
	 */
	public int getTotalQuestions() {
		return mProgressCircles.size();
	}
}
