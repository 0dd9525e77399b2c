/*
 * Builds one row of a lesson table from table_row_lesson_list, adds it to the given parent when
 * constructed, and opens a lesson screen when the row is tapped. setLesson(BaseLesson) must be
 * called before any other setter and before a tap, because the colour helpers and the click
 * handler read the lesson's lock flag, data and status. Each of the other setters fills one
 * column, colouring the text by lesson status and greying it for locked lessons.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.screen.LessonActivity;
import hk.com.calnoto.ebmobile.screen.LessonDifficultyActivity;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TableRowLesson {
	/**
	 * One formatter is shared by all rows. It writes day and month as two digits followed by a
	 * four-digit year, separated by slashes.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd/MM/yyyy");

	private Context mContext;
	private TableRow mRow;

	private ImageView mImageStatus;
	private ImageView mImagePick;
	private TextView mTextModule;
	private TextView mTextTheme;
	private TextView mTextLesson;
	private TextView mTextPeriod;
	private TextView mTextCompleted;
	private TextView mTextScore;
	private ViewGroup mParent;


	private BaseLesson mLesson;
	
	public TableRowLesson(Context context, ViewGroup parent) {
		mContext = context;
		mParent = parent;
		
		initLayout();
	}

	/**
	 * Inflating with attachToRoot false returns the row itself, which is why the cast to TableRow
	 * holds. The row is then given match-parent width and added to the parent by hand at the end
	 * of this method.
	 */
	private void initLayout() {
		mRow = (TableRow) LayoutInflater.from(mContext).inflate(
				R.layout.table_row_lesson_list, mParent, false);
		mRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		mImageStatus = (ImageView) mRow.findViewById(R.id.image_lesson_status);
		mImagePick = (ImageView) mRow.findViewById(R.id.image_pick);
		mTextCompleted = (TextView) mRow.findViewById(R.id.text_date_completed);
		mTextLesson = (TextView) mRow.findViewById(R.id.text_lesson);
		mTextModule = (TextView) mRow.findViewById(R.id.text_module);
		mTextPeriod = (TextView) mRow.findViewById(R.id.text_pick_period);
		mTextScore = (TextView) mRow.findViewById(R.id.text_score);
		mTextTheme = (TextView) mRow.findViewById(R.id.text_theme);
		
		mRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRowClicked();
			}
		});
		
		mParent.addView(mRow);
	}
	
	/**
	 * The click sound plays even for a locked lesson, which then opens nothing.
	 */
	private void onRowClicked(){		
		MiscUtils.playButtonClickSound();
		if (mLesson.lock) {
			return;
		}
		
		// A lesson with no data first opens the difficulty screen. Otherwise the lesson opens
		// directly, in the group its saved data holds.
		if (mLesson.data == null || mLesson.data.isEmpty()) {
			// The two screens read the lesson id under different extra keys, "lesson-id" here and
			// "intent-lesson-id" in the other branch.
			Intent intent = new Intent(mContext, LessonDifficultyActivity.class);
			intent.putExtra("lesson-id",mLesson.id);
			mContext.startActivity(intent);		
		}else {
			Intent intent = new Intent(mContext, LessonActivity.class);
			intent.putExtra("intent-lesson-id", mLesson.id);
			intent.putExtra("intent-lesson-group", 0);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Sets only the status icon. Text colours come from the column setters, using the status
	 * passed to each one.
	 */
	public void setLessonStatus(LessonStatus status) {
		switch (status) {
		case NEW:
			mImageStatus.setImageResource(R.drawable.icon_lesson_new);
			break;
		case INCOMPLETED:
			mImageStatus.setImageResource(R.drawable.icon_lesson_incompleted);
			break;
		case COMPLETED:
			mImageStatus.setImageResource(R.drawable.icon_lesson_completed);
			break;
		}
	}
	
	/**
	 * Lock takes priority over status. Switching on a null status would throw a
	 * NullPointerException.
	 */
	private void setRowTextColor(TextView tv, LessonStatus status, boolean locked){
		if (locked) {
			tv.setTextColor(mContext.getResources().getColor(R.color.eb_gray));
		}else {
			switch (status) {
			case NEW:
				tv.setTextColor(mContext.getResources().getColor(R.color.gray1));
				break;
			case INCOMPLETED:
				tv.setTextColor(mContext.getResources().getColor(R.color.black));
				break;
			case COMPLETED:
				tv.setTextColor(mContext.getResources().getColor(R.color.light_gray2));
				break;
			}
		}

	}
		
	public void setTheme(String text, LessonStatus status) {
		setRowTextColor(mTextTheme, status, mLesson.lock);
		mTextTheme.setText(text);
	}

	public void setModule(String text, LessonStatus status) {
		setRowTextColor(mTextModule, status, mLesson.lock);
		mTextModule.setText(text);
	}

	/**
	 * The lesson name is coloured from its status alone and underlined along its full length.
	 */
	public void setLesson(LessonType type, LessonStatus status, String text) {
		boolean isLock = mLesson.lock;

		switch (status) {
		case NEW:
			mTextLesson.setTextColor(mContext.getResources().getColor(
					R.color.eb_orange));
			break;
		case INCOMPLETED:
			mTextLesson.setTextColor(mContext.getResources().getColor(
					R.color.eb_blue));
			break;
		case COMPLETED:
			mTextLesson.setTextColor(mContext.getResources().getColor(
					R.color.eb_green));
			break;
		}

		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mTextLesson.setText(content);
	}

	/**
	 * INVISIBLE keeps the marker's space, so the columns stay aligned in rows that have no pick.
	 */
	public void setTeacherPick(boolean isTeacherPick) {
		if (isTeacherPick) {
			mImagePick.setVisibility(View.VISIBLE);
		} else {
			mImagePick.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The colour here comes from the stored lesson's own status, not from a passed status. A null
	 * date leaves the cell empty.
	 */
	public void setPickPeriod(Date date) {
		setRowTextColor(mTextPeriod, mLesson.getStatus(), mLesson.lock);
		if (date == null) {
			mTextPeriod.setText("");
		} else {
			mTextPeriod.setText(DATE_FORMAT.format(date));
		}
	}

	/**
	 * A date appears only for COMPLETED. Any other status, or a null date, shows the "--/--/--"
	 * placeholder instead.
	 */
	public void setDateCompleted(Date date, LessonStatus status) {
		setRowTextColor(mTextCompleted, status, mLesson.lock);
		if (date != null && status == LessonStatus.COMPLETED) {
			mTextCompleted.setText(DATE_FORMAT.format(date));
		}else {
			mTextCompleted.setText("--/--/--");
		}
	}

	/**
	 * For a locked lesson the score colour is left as it was. The percentage shows only for
	 * COMPLETED; for example, 70 becomes "70%", and any other status shows "--%".
	 */
	public void setScore(int score, LessonStatus status) {
		if (!mLesson.lock) {
			switch (status) {
			case NEW:
				mTextScore.setTextColor(mContext.getResources().getColor(R.color.black));
				break;
			case INCOMPLETED:
				mTextScore.setTextColor(mContext.getResources().getColor(R.color.black));
				break;
			case COMPLETED:
				mTextScore.setTextColor(mContext.getResources().getColor(R.color.eb_green));
				break;
			}
		}
		if (status == LessonStatus.COMPLETED) {
			mTextScore.setText(score + "%");
		} else {
			mTextScore.setText("--%");
		}
	}

	/**
	 * Must be called before the other setters and before the row can be tapped, since they all
	 * read mLesson.
	 */
	public void setLesson(BaseLesson lesson) {
		mLesson = lesson;
	}


}
