/*
 * Lets the user pick one difficulty group of a lesson before opening LessonActivity. onCreate
 * looks the lesson up in DataManager by the intent id, finishing if it is absent, and sets the
 * header from the lesson type. loadData then fetches the lesson's groups behind a progress dialog.
 * The callback either reports an error, opens the only group at once, or posts a render that
 * builds one radio row per group. onCheckedChanged keeps the radios exclusive and enables submit,
 * and submit passes the checked row's index to LessonActivity as the group.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonDifficultyActivity extends EBBaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Extra key for the lesson id. The same id drives both the DataManager.getObjectById lookup in
	 * onCreate and the getLessonDataById fetch in loadData.
	 */
	public static final String INTENT_LESSON_ID = "lesson-id";

	private static final int MSG_RENDER = 100;
	private static final int MSG_NETWORK_ERROR = 101;

	/**
	 * The handler is static and holds no activity, so each message carries its target activity in
	 * msg.obj. Posting through it runs render, and the toast with finish, on the looper the
	 * handler was built on rather than on the data callback's thread.
	 */
	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case MSG_RENDER:
                ((LessonDifficultyActivity) msg.obj).render();
                break;
			case MSG_NETWORK_ERROR:
				Toast.makeText((LessonDifficultyActivity) msg.obj, "Ooops, something wrong happened, please try again later", Toast.LENGTH_LONG).show();
				((LessonDifficultyActivity) msg.obj).finish();
				break;
			}
		};
	};

	private LessonDataResult mLessonData;
	private BaseLesson mLesson;
	private MenuHeaderV2 mMenu;
	private LinearLayout mLayoutSelections;
	/**
	 * Radios in the order render added them. A radio's position in this list is the group index
	 * handed to LessonActivity.
	 */
	private List<RadioButton> mButtons;
	private View mButtonSubmit;
	/**
	 * Kept in a field only so onDestroy can dismiss a dialog whose request has not yet answered.
	 */
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_difficulty);

		mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
		mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
			@Override
			public void onButtonLeftClicked() {
				finish();
			}

			@Override
			public void onButtonRightClicked() {
				backToHome();
			}
		});
		mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));
		mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));

		mLesson = (BaseLesson) DataManager.getInstance().getObjectById(getIntent().getStringExtra(INTENT_LESSON_ID));
		if(mLesson == null) {
			finish();
			return;
		}
		switch (mLesson.getLessonType()) {
		case LISTENING:
			mMenu.setMenuIcon(R.drawable.icon_listening);
			mMenu.setMenuTitle(getResources().getString(R.string.listening));
			break;
		case READING:
			mMenu.setMenuIcon(R.drawable.icon_reading);
			mMenu.setMenuTitle(getResources().getString(R.string.reading));
			break;
		case WRITING:
			mMenu.setMenuIcon(R.drawable.icon_writing);
			mMenu.setMenuTitle(getResources().getString(R.string.writing));
			break;
		case SPEAKING:
			mMenu.setMenuIcon(R.drawable.icon_speaking);
			mMenu.setMenuTitle(getResources().getString(R.string.speaking));
			break;
		}

		mButtons = new ArrayList<RadioButton>();
		mLayoutSelections = (LinearLayout) findViewById(R.id.view_lesson_groups);
		mButtonSubmit = findViewById(R.id.button_submit);
		// Submit stays disabled until onCheckedChanged sees some radio switched on.
		mButtonSubmit.setEnabled(false);
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonSubmitClicked();
			}
		});

		loadData();
	}

	/**
	 * Scans for the first checked radio and sends its position as the group. For example, with
	 * three groups and the third radio on, the group is 2. If nothing is checked, only the click
	 * sound plays.
	 */
	private void onButtonSubmitClicked() {
		MiscUtils.playButtonClickSound();
		for (int i = 0; i < mButtons.size(); i++) {
			if (mButtons.get(i).isChecked()) {
				Intent intent = new Intent(this, LessonActivity.class);
				intent.putExtra("intent-lesson-id", mLesson.id);
				intent.putExtra("intent-lesson-group", i);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so backing out of the lesson
				// skips the group choice.
				finish();
				break;
			}
		}
	}

	private void loadData() {
		// Both the field and the local point to the same dialog. The callback dismisses it through
		// the local.
		final ProgressDialog progress = mProgress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);
		DataManager.getInstance().getLessonDataById(getIntent().getStringExtra(INTENT_LESSON_ID), new DataManager.LessonDataResultListener() {

			@Override
			public void onDataReceived(LessonDataResult result) {
				progress.dismiss();
				// A screen left or turned before the lesson data arrived opens and shows nothing.
				if(isDestroyed()) {
					return;
				}
				// A null result is treated as a network failure: the handler shows the toast and
				// closes the screen.
				if(result == null) {
					mHandler.sendMessage(Message.obtain(mHandler, MSG_NETWORK_ERROR, LessonDifficultyActivity.this));
					return;
				}

				mLessonData = result;
				// Guards against an id DataManager does not hold.
				if(mLesson == null) {
					Toast.makeText(LessonDifficultyActivity.this, "Oops, something wrong happend! Please try again.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				// With exactly one group the choice is skipped and group 0 opens directly. Any
				// other count goes to render; zero groups gives an empty list with submit left
				// disabled.
				if(mLessonData.groups.size() == 1) {
					// Choose the only one group
					Intent intent = new Intent(LessonDifficultyActivity.this, LessonActivity.class);
					intent.putExtra("intent-lesson-id", mLesson.id);
					intent.putExtra("intent-lesson-group", 0);
					startActivity(intent);
					finish();
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, MSG_RENDER, LessonDifficultyActivity.this));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lesson data may still be on its way; its dialog goes with the screen.
		if(mProgress != null) {
			mProgress.dismiss();
		}
	}

	/**
	 * Returns early if the data has not arrived. Otherwise it clears old rows and inflates one row
	 * per group in list order, with name, description and a radio. Each radio reports to this
	 * activity.
	 */
	private void render() {
		if(mLessonData == null) return;

		mLayoutSelections.removeAllViews();
		for (int i = 0; i < mLessonData.groups.size(); i++) {
			final LessonDataResult.Group group = mLessonData.groups.get(i);
			final View view = getLayoutInflater().inflate(R.layout.view_lesson_group_radio, null);
			final TextView textName = (TextView) view.findViewById(R.id.text_lesson_group_name);
			textName.setText(group.name);

			final TextView textDescription = (TextView) view.findViewById(R.id.text_lesson_group_sub);
			textDescription.setText(group.description);

			final RadioButton radio = (RadioButton) view.findViewById(R.id.radio_lesson_group);
			radio.setOnCheckedChangeListener(this);
			mButtons.add(radio);

			mLayoutSelections.addView(view);
		}

	}

	/**
	 * The radios sit in separately inflated rows rather than one RadioGroup, so exclusivity is
	 * kept here. When one turns on, every other is set off. Those setChecked(false) calls come
	 * back in with isChecked false and return at once. Switching a radio off never disables
	 * submit.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked)
			return;

		mButtonSubmit.setEnabled(true);
		for (RadioButton button : mButtons) {
			if (button != buttonView)
				button.setChecked(false);
		}
	}

}
