/*
 * Shows and edits the signed-in user's profile. On create it fetches the profile, fills the name,
 * surname, email and password fields, and shows this month's lesson target, lessons completed and
 * the total score for the current level. Choosing another level in the selector stores it as
 * current and redraws those numbers once the profile has loaded. The edit button toggles between a
 * view mode and an edit mode for email and password. Leaving edit mode sends only the fields that
 * changed, waits for all of those requests together and reports one result.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.LevelSelector;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.controls.question.MenuHeaderLevel;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.service.GeneralStatusResult;
import hk.com.calnoto.ebmobile.service.GetCurrentMonthLessonStatMobileResult;
import hk.com.calnoto.ebmobile.service.GetProfileMobileResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends EBBaseActivity {
	private static final String TAG = "ProfileActivity";

	/**
	 * Level badge on the right of the header; renderStat sets its number.
	 */
	MenuHeaderLevel mHeaderLevel;
	
	private LevelSelector mSelector;
	private EditText mEditName;
	private EditText mEditSurName;
	private EditText mEditEmail;
	private EditText mEditPassword;

	private TextView mTextLessonCompletedMonth;
	private TextView mTextLessonToDoMonth;

	private TextView mButtonEdit;
	private TextView mTextScore;

	private MenuHeaderV2 mMenu;
	
	/**
	 * Last profile fetched; null until loadData succeeds, and renderStat reads it.
	 */
	private GetProfileMobileResult mProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
        mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
        mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
            @Override
            public void onButtonLeftClicked() {
                finish();
            }

            @Override
            public void onButtonRightClicked() {}
        });
        mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
        

		mHeaderLevel = new MenuHeaderLevel(this);
        mMenu.setRightView(mHeaderLevel);
		
		mSelector = (LevelSelector) findViewById(R.id.level_selector);
		mSelector.setListener(new LevelSelector.LevelSelectorListener() {
			@Override
			public void onLevelSelect(String levelId) {
				AppSettings.setCurrentLevelId(levelId);
				// The profile is null until it loads (which then shows this level) or if loading failed.
				if (mProfile != null) {
					renderStat();
				}
			}
		});
		
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditSurName = (EditText) findViewById(R.id.edit_surname);
		mEditEmail = (EditText) findViewById(R.id.edit_email);
		mEditEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEditPassword = (EditText) findViewById(R.id.edit_password);

		mTextLessonCompletedMonth = (TextView) findViewById(R.id.text_profile_month_completed);
		mTextLessonToDoMonth = (TextView) findViewById(R.id.text_profile_month_todo);

		mButtonEdit = (TextView) findViewById(R.id.button_edit);
		mButtonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonEditClicked();
			}
		});
		mButtonEdit.requestFocus();
		
		mTextScore = (TextView) findViewById(R.id.text_score);
		
		loadData();
	}

	private void onButtonEditClicked() {
		// The button's tag records the mode: null means view mode, any non-null value means edit
		// mode.
		if (mButtonEdit.getTag() == null) {
			// Edit mode
			mButtonEdit.setText(R.string.save_u);
			
			mEditPassword.setEnabled(true);
			// Plain text input shows the password while editing; leaving edit mode switches back
			// to the password variation, which masks it.
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditPassword.setBackground(getResources().getDrawable(R.drawable.gray_border));
			// Each editable field keeps its value from the moment edit mode began in its own tag,
			// so saving can tell which fields changed.
			mEditPassword.setTag(mEditPassword.getText().toString());

			mEditEmail.setEnabled(true);
			mEditEmail.setBackground(getResources().getDrawable(R.drawable.gray_border));
			mEditEmail.setTag(mEditEmail.getText().toString());
			
			// Any non-null tag marks edit mode; the password field here serves only as that
			// marker.
			mButtonEdit.setTag(mEditPassword);
		} else {
			mButtonEdit.setText(R.string.edit_u);

			mEditPassword.setEnabled(false);
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mEditPassword.setBackground(null);

			mEditEmail.setEnabled(false);
			mEditEmail.setBackground(null);

			mButtonEdit.setTag(null);
			
			// One task per changed field; when nothing changed the list stays empty and neither a
			// request nor a dialog is made.
			ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();
			
			// Example: with tag "abc" and text "abd" the values differ, so a password update is
			// queued; an unchanged email adds no task.
			if (!mEditPassword.getText().toString().equals(mEditPassword.getTag().toString())) {
				tasks.add(updateUserPassword());
			}
			if (!mEditEmail.getText().toString().equals(mEditEmail.getTag().toString())) {
				tasks.add(updateUserEmail());
			}
			
			if (tasks.size() > 0) {
				final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

				// whenAll completes after every queued update has finished. If any failed, the
				// combined task is faulted and a single alert shows its error; otherwise one toast
				// confirms the update. The dialog is dismissed in both cases.
				Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						if (task.isFaulted()) {
							MiscUtils.alert(ProfileActivity.this, task.getError().getMessage());
							task.getError().printStackTrace();
						} else {
							Toast.makeText(ProfileActivity.this, R.string.updated, Toast.LENGTH_LONG).show();
						}
						progress.dismiss();
						return null;
					}
				});
			}
		}
	}
	
	/**
	 * Wraps the callback-based password update in a Bolts task. Success completes it with null;
	 * failure shows a toast, logs, faults the task with the Retrofit error and runs the
	 * connectivity check.
	 */
	private Task<Void> updateUserPassword() {
		final Task<Void>.TaskCompletionSource tcs = Task.create();
		ServiceManager.getInstance().updatePasswordProfileMobile(AppSettings.getUserId(), mEditPassword.getText().toString(), new Callback<GeneralStatusResult>() {
			@Override
			public void success(GeneralStatusResult generalStatusResult, Response response) {
				tcs.setResult(null);
			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(App.getAppContext(), "Failed to update user password", Toast.LENGTH_LONG).show();
				EBLog.e(TAG, error.getMessage());
				tcs.setError(error);
				checkConnectivity();
			}
		});
		return tcs.getTask();
	}

	/**
	 * Same pattern as updateUserPassword, sending the name field.
	 */
	private Task<Void> updateUserName() {
		final Task<Void>.TaskCompletionSource tcs = Task.create();
		ServiceManager.getInstance().updateNameProfileMobile(AppSettings.getUserId(), mEditName.getText().toString(), new Callback<GeneralStatusResult>() {
			@Override
			public void success(GeneralStatusResult generalStatusResult, Response response) {
				tcs.setResult(null);
			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(App.getAppContext(), "Failed to update user Name", Toast.LENGTH_LONG).show();
				EBLog.e(TAG, error.getMessage());
				tcs.setError(error);
				checkConnectivity();
			}
		});
		return tcs.getTask();
	}

	/**
	 * Same pattern as updateUserPassword, sending the email field; queued when the email differs
	 * from its tag.
	 */
	private Task<Void> updateUserEmail() {
		final Task<Void>.TaskCompletionSource tcs = Task.create();
		ServiceManager.getInstance().updateEmailProfileMobile(AppSettings.getUserId(), mEditEmail.getText().toString(), new Callback<GeneralStatusResult>() {
			@Override
			public void success(GeneralStatusResult generalStatusResult, Response response) {
				tcs.setResult(null);
			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(App.getAppContext(), "Failed to update user Email", Toast.LENGTH_LONG).show();
				EBLog.e(TAG, error.getMessage());
				tcs.setError(error);
				checkConnectivity();
			}
		});
		return tcs.getTask();
	}

	/**
	 * On success it stores the profile, fills the fields and level stats, and moves focus back to
	 * the edit button. On failure mProfile stays as it was, so a level change before any load has
	 * succeeded draws nothing.
	 */
	private void loadData() {
		final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);

		ServiceManager.getInstance().getProfileMobile(AppSettings.getUserId(), new Callback<GetProfileMobileResult>() {
			@Override
			public void success(GetProfileMobileResult getProfileMobileResult, Response response) {
				mProfile = getProfileMobileResult;
				render();
				renderStat();
				mButtonEdit.requestFocus();
				progress.dismiss();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				progress.dismiss();
				Toast.makeText(ProfileActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();
				EBLog.e(TAG, retrofitError.getMessage());
				checkConnectivity();
			}
		});
	}

	/**
	 * Copies profile values into the edit texts, with username going to the name field and name to
	 * the surname field, and clears the email field's background.
	 */
	private void render() {
		mEditName.setText(mProfile.username);
		mEditEmail.setBackground(null);
		mEditSurName.setText(mProfile.name);
		mEditEmail.setBackground(null);
		mEditEmail.setText(mProfile.email);
		mEditEmail.setBackground(null);
		mEditPassword.setText(mProfile.password);
		mEditEmail.setBackground(null);
	}
	
	/**
	 * Finds the level whose id equals the stored current level id and shows its data; the first
	 * match wins, and no match leaves the views unchanged. It stops without updating anything if
	 * the header badge is missing or Level.getCurrentLevel() returns null.
	 */
	private void renderStat() {
		for (int i = 0; i<mProfile.levels.size(); i++) {			
			if (mProfile.levels.get(i).id.equals(AppSettings.getCurrentLevelId())) {
				if (mHeaderLevel == null || Level.getCurrentLevel() == null) {
					return;
				}
				
				// The score arrives asynchronously and may be set after the month counts below; a
				// failure leaves the previous score text in place.
				ServiceManager.getInstance().getCurrentMonthLessonStatMobile(AppSettings.getUserId(), AppSettings.getCurrentLevelId(), new Callback<GetCurrentMonthLessonStatMobileResult>() {
					@Override
					public void success(GetCurrentMonthLessonStatMobileResult getCurrentMonthLessonStatMobileResult, Response response) {
						// Concatenating with an empty string turns the numeric score into text for
						// setText.
						mTextScore.setText("" + getCurrentMonthLessonStatMobileResult.level.totalScore);						
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						checkConnectivity();
					}
				});
				
				mHeaderLevel.setLevel(mProfile.levels.get(i).getLevelNumber());
				mTextLessonToDoMonth.setText(MiscUtils.formatNumber(mProfile.levels.get(i).targetCurrentMonth));
				mTextLessonCompletedMonth.setText(MiscUtils.formatNumber(mProfile.levels.get(i).completedCurrentMonth));
				return;
			}
		}
	}
}
