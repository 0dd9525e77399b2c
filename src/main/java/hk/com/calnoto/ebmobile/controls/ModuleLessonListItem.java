/*
 * Wraps one lesson cell of a module row. The caller passes in views that are already inflated, and
 * setLesson stores a Lesson and paints those views from its lock flag, status, score and pick
 * flag. A tap on the cell's root view goes to the OnLessonItemClickListener along with this
 * wrapper, so the listener can read the lesson back through getLesson.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.model.Lesson;

public class ModuleLessonListItem {

	Context mContext;
	View mView;
	ImageView mImageLesson;
	ImageView mImagePick;
	TextView mTextStatus;
	TextView mTextScore;
	View mViewImageBackground;
	Lesson mLesson;

	OnLessonItemClickListener mListener;

	public void setOnClickListener(OnLessonItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * The background view is optional. When it is null, render paints the root view instead. The
	 * click handler is attached here and reads mListener when tapped, so the listener can be set
	 * at any later time.
	 */
	public ModuleLessonListItem(Context context, View view, ImageView imageLesson, ImageView imagePick, TextView textStatus, TextView textScore,
			View imageBackgroundSrc) {
		mContext = context;
		mView = view;
		mView.setClickable(true);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLessonItemClick(ModuleLessonListItem.this);
				}
			}
		});
		mImageLesson = imageLesson;
		mImagePick = imagePick;
		mTextStatus = textStatus;
		mTextScore = textScore;
		mViewImageBackground = imageBackgroundSrc;
		if (mViewImageBackground != null) {
			mViewImageBackground.setClickable(true);
		}
	}

	public void setLesson(Lesson lesson) {
		mLesson = lesson;
		render();
	}

	public Lesson getLesson() {
		return mLesson;
	}

	/**
	 * Needs a lesson set first. For an unlocked lesson, the background drawable and status text
	 * follow its status, and only COMPLETED shows a score; for example, a score of 85 becomes
	 * "85%". A locked lesson disables the root view and fills the background with the lock colour,
	 * and the status and score texts keep whatever they held.
	 */
	private void render() {
		if (!mLesson.isLock()) {
			switch (mLesson.getStatus()) {
				case NEW:
					if (mViewImageBackground == null) {
						mView.setBackgroundResource(R.drawable.bkg_lesson_new);
					} else {
						mViewImageBackground.setBackgroundResource(R.drawable.bkg_lesson_new);
					}
					mTextStatus.setText(R.string.New);
					mTextScore.setText("--");
					break;
				case INCOMPLETED:
					if (mViewImageBackground == null) {
						mView.setBackgroundResource(R.drawable.bkg_lesson_incompleted);
					} else {
						mViewImageBackground.setBackgroundResource(R.drawable.bkg_lesson_incompleted);
					}
					mTextStatus.setText(R.string.Incompleted);
					mTextScore.setText("--");
					break;
				case COMPLETED:
					if (mViewImageBackground == null) {
						mView.setBackgroundResource(R.drawable.bkg_lesson_completed);
					} else {
						mViewImageBackground.setBackgroundResource(R.drawable.bkg_lesson_completed);
					}
					mTextStatus.setText(R.string.Completed);
					mTextScore.setText(mLesson.getScore() + "%");
					break;
			}

		} else {
			mView.setEnabled(false);
			if (mViewImageBackground == null) {
				mView.setBackgroundColor(mContext.getResources().getColor(R.color.lesson_lock));
			} else {
				mViewImageBackground.setBackgroundColor(mContext.getResources().getColor(R.color.lesson_lock));
			}
		}

		// The pick marker is updated for both locked and unlocked lessons. GONE removes it from
		// the layout when not picked.
		if (mLesson.isPick()) {
			mImagePick.setVisibility(View.VISIBLE);
		} else {
			mImagePick.setVisibility(View.GONE);
		}
	}

	public interface OnLessonItemClickListener {
		void onLessonItemClick(ModuleLessonListItem item);
	}
}
