/*
 * Builds a scrolling reading view for one lesson group: a vertical LinearLayout is placed inside
 * the supplied ScrollView once, in the constructor. Each bindLessonData call stores the lesson and
 * group, then rebuilds that layout from the group's passage readings, adding a LessonParagraph for
 * each Paragraph line and a LessonImage for each Image line, and skipping lines of any other type.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.service.LessonDataResult;

/**
 * View of Reading 
 */
public class LessonReading {

	private LessonDataResult.Group mGroupData;
	private Context mContext;
	private ScrollView mScrollView;
	private LessonDataResult mLesson;
	private LinearLayout mRootView;
	
	public LessonReading(ScrollView scroll, Context context) {
		this.mContext = context;
		this.mScrollView = scroll;
		initLayout();
	}
	/**
	 * Initialize the layout and root view
	 */
	private void initLayout() {
		mRootView = new LinearLayout(mContext);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.view_default_padding);
		mScrollView.setPadding(padding, padding, padding, padding);
		// A ScrollView can hold only one direct child, so the given ScrollView must not already
		// hold a child view.
		mScrollView.addView(mRootView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	/**
	 * Bind data for render layout
	 */
	public void bindLessonData(LessonDataResult.Group group, LessonDataResult lesson) {
		mLesson = lesson;
		mGroupData = group;
		// render empties the root view first, so binding again replaces the previous content
		// instead of appending to it.
		render();
	}
	/**
	 * Render the layout
	 */
	private void render() {
		// Render reading type
		mRootView.removeAllViews();
		for (int i = 0; i < mGroupData.passage.readings.size(); i++) {
			LessonDataResult.Reading reading = mGroupData.passage.readings.get(i);
			for (int j = 0; j < reading.lines.size(); j++) {
				if (reading.lines.get(j) instanceof LessonDataResult.Paragraph) {
					// Render paragraph, load it into a paragraph render class
					LessonParagraph paragraph = new LessonParagraph(mContext);
					// The line index j restarts at 0 in each reading, so paragraphs in different
					// readings can receive the same index.
					paragraph.bindData((LessonDataResult.Paragraph) reading.lines.get(j), mLesson, mLesson.groups.indexOf(mGroupData), j);
					mRootView.addView(paragraph);
				} else if (reading.lines.get(j) instanceof LessonDataResult.Image) {
					// Render image, load it into a image render class
					LessonImage image = new LessonImage(mContext);
					image.bindData((LessonDataResult.Image) reading.lines.get(j), mLesson);
					mRootView.addView(image);
				}
			}
		}
	}
	
}
