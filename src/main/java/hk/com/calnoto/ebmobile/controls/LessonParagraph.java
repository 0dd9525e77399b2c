/*
 * Shows one lesson paragraph, with optional playback of a reference sound and a record-and-replay
 * cycle for the learner's voice. bindData supplies the paragraph, its parent lesson, and the group
 * and paragraph indexes; render then shows the text and, when enabled, the record, play and sound
 * controls. Recording goes through one MediaRecorder into a per-paragraph file. The pause handler
 * stops the recorder, and checkRecordedStatus restyles the view from that file's size. Two
 * MediaPlayers are kept, one for the learner's take and one for the lesson sound.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.io.File;
import java.io.IOException;

public class LessonParagraph extends FrameLayout {

	private static final String TAG = "LessonParagraph";

	private TextView 							mText, mTextRecord;
	private Context 							mContext;
	private int 								mGroupIndex;
	private int 								mParagraphIndex;
	private View 								mButtonPlay, mButtonPause, mButtonRecord, mViewDivider, mButtonSoundPlay;
	private MediaRecorder 						mRecorder;
	private MediaPlayer 						mRecordPlayer;
	private ImageView 							mImageRecord;
	private MediaPlayer 						mSoundPlayer;

	/**
	 * The path depends on the current level id, the lesson id, and the group and paragraph
	 * indexes, so bindData must run before any button is used. The level, lesson and group
	 * directories are created when missing. The file name is the paragraph index plus .3gp, so
	 * paragraph 3 gives "3.3gp".
	 */
	private File getSoundPath() {
		File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + AppSettings.getCurrentLevelId() + "/" +
				mLesson.lessonId + "/" + mGroupIndex + "/");
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(file, mParagraphIndex + ".3gp");
	}

	public LessonParagraph(Context context) {
		super(context);
		mContext = context;
		initLayout();
	}

	public LessonParagraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLayout();
	}

	public LessonParagraph(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initLayout();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LessonParagraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		initLayout();
	}

	/**
	 * Inflates the layout and wires each button to its handler. The record label, record image and
	 * divider keep their layout state until render or checkRecordedStatus changes them.
	 */
	private void initLayout() {
		inflate(mContext, R.layout.view_lesson_paragraph, this);
		mText = (TextView)findViewById(R.id.text_paragraph);
		mButtonPlay = findViewById(R.id.button_play);
		mButtonPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonPlayClicked();
            }
        });
		mButtonRecord = findViewById(R.id.button_record);
		mButtonRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonRecordClicked();
            }
        });
		mButtonPause = findViewById(R.id.button_pause);
		mButtonPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonPauseClicked();
            }
        });
		mButtonSoundPlay = findViewById(R.id.button_sound_play);
		mButtonSoundPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonSoundPlayClicked();
            }
        });
		mTextRecord = (TextView)findViewById(R.id.text_record);
		mImageRecord = (ImageView)findViewById(R.id.img_button_record);
		mViewDivider = findViewById(R.id.view_divider);
	}

	/**
	 * The UI switches to the recording state first. Then any earlier take is deleted, so a failed
	 * start leaves no stale file behind.
	 */
	private void onButtonRecordClicked() {
		mButtonPause.setVisibility(View.VISIBLE);
		mButtonRecord.setVisibility(View.GONE);
		mTextRecord.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mText.getLayoutParams();
		params.addRule(RelativeLayout.LEFT_OF, mTextRecord.getId());
		mText.setLayoutParams(params);
		mTextRecord.setText(getResources().getString(R.string.recording));
		mTextRecord.setTextColor(getResources().getColor(R.color.eb_red));
		if (getSoundPath().exists()) {
			getSoundPath().delete();
		}
		// Releasing the take player here forces onButtonPlayClicked to create a fresh one that
		// opens the new recording.
		if (mRecordPlayer != null) {
			mRecordPlayer.release();
			mRecordPlayer = null;
		}
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, then output format, then output file and
		// encoder, and all of them before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(getSoundPath().getAbsolutePath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			EBLog.e(TAG, "prepare() failed " + e.getMessage() + " " + getSoundPath().getAbsolutePath());
			onButtonPauseClicked();
		}
	}

	/**
	 * Tapping play with no recorded file does nothing. Otherwise the take replays from its start
	 * on every tap.
	 */
	private void onButtonPlayClicked() {
		File path = getSoundPath();
		if (!path.exists()) {
			return;
		}
		// The player is made once per take and keeps the file it opened; a new take releases it.
		if (mRecordPlayer == null) {
			mRecordPlayer = MediaPlayer.create(mContext, Uri.fromFile(path));
		}
		if (mRecordPlayer == null) {
			Toast toast = Toast.makeText(mContext, R.string.cannot_playback, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		mRecordPlayer.seekTo(0);
		mRecordPlayer.start();
	}

	private void onButtonPauseClicked() {
		mButtonPause.setVisibility(View.GONE);
		mButtonRecord.setVisibility(View.VISIBLE);
		// A null recorder means nothing is recording, as when pause is tapped twice. The buttons
		// are still swapped back before returning.
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before any data, or after a failed start: the take is not kept.
			getSoundPath().delete();
		}
		// The recorder is released on both the normal and the failed-stop paths. Clearing the
		// field marks that no recording is in progress.
		mRecorder.release();
		mRecorder = null;
		checkRecordedStatus();
	}

	LessonDataResult.Paragraph 				mData;
	LessonDataResult 									mLesson;

	private void checkRecordedStatus() {
		File file = getSoundPath();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mText.getLayoutParams();
		EBLog.d(TAG, "checkRecordedStatus file="+file.getAbsolutePath() + " size="+file.length());
		// A take counts as recorded only when its file is over 100 bytes, so an empty or stub file
		// shows the not-recorded state. In that state the text sits left of the record button, the
		// label is hidden, the image turns red and replay is disabled.
		if (file.exists() && file.length() > 100) {
			params.addRule(RelativeLayout.LEFT_OF, mTextRecord.getId());
			mTextRecord.setVisibility(View.VISIBLE);
			mTextRecord.setText(getResources().getString(R.string.recorded));
			mTextRecord.setTextColor(getResources().getColor(R.color.eb_green));
			mImageRecord.setImageResource(R.drawable.circle_green_white_border);
			mButtonPlay.setEnabled(true);
			mText.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mContext.getResources().getDrawable(R.drawable.icon_check), null);
			mText.setText(MiscUtils.parseStyledString(mData.text, getResources().getColor(R.color.eb_green)));
		} else {
			params.addRule(RelativeLayout.LEFT_OF, mButtonRecord.getId());
			mTextRecord.setVisibility(View.GONE);
			mImageRecord.setImageResource(R.drawable.circle_red_white_border);
			mButtonPlay.setEnabled(false);
		}
		mText.setLayoutParams(params);
	}

	/**
	 * The sound player is created once and then reused. Its URI is the lesson's root URL followed
	 * by the paragraph's sound value. After a failed create the field stays null, so each tap
	 * tries again.
	 */
	private void onButtonSoundPlayClicked() {
		if (mSoundPlayer == null) {
			mSoundPlayer = MediaPlayer.create(mContext, Uri.parse(mLesson.getRootUrl() + mData.sound));
		}
		// create() returns null when the sound cannot be loaded
		if (mSoundPlayer == null) {
			Toast.makeText(mContext, R.string.cannot_playback, Toast.LENGTH_SHORT).show();
			return;
		}
		mSoundPlayer.seekTo(0);
		mSoundPlayer.start();
	}

	public void bindData(LessonDataResult.Paragraph data, LessonDataResult parent, int groupIndex, int paragraphIndex) {
		mData = data;
		mLesson = parent;
		mGroupIndex = groupIndex;
		mParagraphIndex = paragraphIndex;
		render();
	}

	private void render() {
		// Empty text shows a single space and returns before the recording and sound controls are
		// set up, so those keep their layout state even if the paragraph asks for them.
		if (mData.text == null || mData.text.isEmpty()) {
			mText.setText(" ");
			return;
		} else {
			mText.setText(MiscUtils.parseStyledString(mData.text));
		}
		// When recording is on, both buttons are shown. checkRecordedStatus then decides from any
		// earlier take whether replay is enabled and which label and color appear.
		if (mData.recording) {
			mButtonPlay.setVisibility(View.VISIBLE);
			mButtonRecord.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mText.getLayoutParams();
			lp.addRule(RelativeLayout.LEFT_OF, mTextRecord.getId());
			mText.setLayoutParams(lp);
			mViewDivider.setVisibility(View.VISIBLE);
			checkRecordedStatus();
		}
		if (mData.sound != null && !mData.sound.isEmpty()) {
			mButtonSoundPlay.setVisibility(View.VISIBLE);
		}
	}

}
