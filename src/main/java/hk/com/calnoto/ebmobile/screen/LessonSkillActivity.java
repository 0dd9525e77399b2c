/*
 * Shows the skill tiles of one module, chosen by level, theme and module ids from the intent. On
 * each onResume, and again when connectivity resumes, loadData fetches the module's lessons. It
 * binds each lesson to the tile for its type, registers it in DataManager and adds a description
 * to the title. Vocabulary lessons share the speaking tile. Tapping an unlocked tile opens
 * LessonActivity directly when the lesson carries data; otherwise it opens
 * LessonDifficultyActivity with the lesson id.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.LessonSkillItem;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.LessonListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LessonSkillActivity extends EBBaseActivity {

	/**
	 * Extra keys read in onCreate. The theme name becomes the header title and the module name the
	 * title text.
	 */
	public static final String INTENT_LEVEL_ID = "level-id";
    public static final String INTENT_THEME_ID = "theme-id";
    public static final String INTENT_THEME_NAME = "theme-name";
	public static final String INTENT_MODULE_ID = "module-id";
	public static final String INTENT_MODULE_NAME = "module-name";

	private static final String TAG = "LessonSkillActivity";

	private MenuHeaderV2 mMenu;
	private LessonSkillItem mSkillListening;
	private LessonSkillItem mSkillReading;
	private LessonSkillItem mSkillWriting;
	private LessonSkillItem mSkillSpeaking;
    private String mLevelId;
    private String mThemeId;
	private String mModuleId;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_skill);

        mLevelId = getIntent().getStringExtra(INTENT_LEVEL_ID);
        mThemeId = getIntent().getStringExtra(INTENT_THEME_ID);
		mModuleId = getIntent().getStringExtra(INTENT_MODULE_ID);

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
		mMenu.setMenuTitle(getIntent().getStringExtra(INTENT_THEME_NAME));
		mMenu.setMenuIcon(R.drawable.icon_theme);
		mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
		mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

		mSkillListening = (LessonSkillItem) findViewById(R.id.view_container_listening);
		mSkillReading = (LessonSkillItem) findViewById(R.id.view_container_reading);
		mSkillWriting = (LessonSkillItem) findViewById(R.id.view_container_writing);
		mSkillSpeaking = (LessonSkillItem) findViewById(R.id.view_container_speaking);
		// Default tile types. loadData may switch the speaking tile to VOCABULARY.
		mSkillSpeaking.setLessonType(LessonType.SPEAKING);

		mSkillWriting.setLessonType(LessonType.WRITING);
		mSkillReading.setLessonType(LessonType.READING);
		mSkillListening.setLessonType(LessonType.LISTENING);

		mSkillListening.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLessonItemClick((LessonSkillItem) v);
			}
		});
		mSkillReading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLessonItemClick((LessonSkillItem) v);
			}
		});
		mSkillWriting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLessonItemClick((LessonSkillItem) v);
			}
		});
		mSkillSpeaking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLessonItemClick((LessonSkillItem) v);
			}
		});
		mTitle = (TextView) findViewById(R.id.text_title);
		mTitle.setText(getIntent().getStringExtra(INTENT_MODULE_NAME));
	}

	/**
	 * Taps on a tile with no bound lesson, or with a locked one, are ignored without a sound.
	 */
	private void onLessonItemClick(final LessonSkillItem item) {
		if (item.getLesson() == null || item.getLesson().lock)
			return;

		MiscUtils.playButtonClickSound();
        // LessonDifficultyActivity finds the lesson through DataManager.getObjectById with this id
        // and finishes if it is missing. The lesson must therefore be registered before that
        // screen starts.
        DataManager.getInstance().registerObject(item.getLesson().id, item.getLesson());
		// Non-empty data means the lesson needs no group choice, so it opens directly in the group
		// its saved data holds.
		if(item.getLesson().data != null && !item.getLesson().data.isEmpty()) {
			Intent intent = new Intent(LessonSkillActivity.this, LessonActivity.class);
			intent.putExtra("intent-lesson-id", item.getLesson().id);
			intent.putExtra("intent-lesson-group", 0);
			startActivity(intent);
			return;
		}

		// The difficulty screen takes the id under its own extra key, while LessonActivity reads
		// "intent-lesson-id".
		Intent intent = new Intent(LessonSkillActivity.this, LessonDifficultyActivity.class);
		intent.putExtra(LessonDifficultyActivity.INTENT_LESSON_ID, item.getLesson().id);
		startActivity(intent);
	};

	private void loadData() {
		final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);
        ServiceManager.getInstance().getLessonList(AppSettings.getUserId(), mLevelId, mThemeId, mModuleId, new Callback<LessonListResult>() {

            @Override
            public void success(LessonListResult result, Response response) {
                Log.d("tag", response.toString());
                // Ends as the description of the last lesson in list order.
                String description = null;
                for (BaseLesson lesson : result.lessons) {
                    switch (lesson.getLessonType()) {
                    case LISTENING:
                        mSkillListening.bindData(lesson);
                        break;
                    case READING:
                        mSkillReading.bindData(lesson);
                        break;
                    case WRITING:
                        mSkillWriting.bindData(lesson);
                        break;
                    case SPEAKING:
                        // The speaking tile is reset to SPEAKING before binding, because an
                        // earlier load may have switched it to VOCABULARY. If both kinds arrive,
                        // whichever comes later in the list sets the tile's type.
                        mSkillSpeaking.setLessonType(LessonType.SPEAKING);
                        mSkillSpeaking.bindData(lesson);
                        break;
                    case VOCABULARY:
                        mSkillSpeaking.setLessonType(LessonType.VOCABULARY);
                        mSkillSpeaking.bindData(lesson);
                        break;
                    default:
                        break;
                    }
                    DataManager.getInstance().registerObject(lesson.id, lesson);
                    description = lesson.description;
                }
                // The title becomes the module name, a dash, then the description. For example,
                // module "Unit 3" with description "Food" gives "Unit 3 - Food".
                StringBuilder sb = new StringBuilder(getIntent().getStringExtra(INTENT_MODULE_NAME));
                sb.append(" - ").append(description);
                mTitle.setText(sb);
                progress.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                progress.dismiss();
                Toast.makeText(LessonSkillActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();
                EBLog.e(TAG, error.getMessage());
                // No retry happens here; onResumeConnectivity below reruns loadData.
                checkConnectivity();
            }
        });
	}

	@Override
	protected void onResumeConnectivity() {
		super.onResumeConnectivity();
		loadData();
	}

	@Override
	protected void onResume() {
		// Loading on every resume refreshes the tiles after returning from a lesson or the
		// difficulty screen, such as a lesson whose lock state has changed.
		loadData();
		super.onResume();
	}

}
