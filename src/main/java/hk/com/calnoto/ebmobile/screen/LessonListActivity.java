/*
 * Lists every lesson of the current level in a table. On each onStart, and again when connectivity
 * resumes, loadData sends two independent requests. The module-grouped request only records each
 * lesson's theme and module in DataManager. The flat request registers each lesson object, stores
 * the list and rebuilds the rows. The progress dialog follows only the flat request, and the two
 * replies may arrive in either order.
 */
package hk.com.calnoto.ebmobile.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.controls.MenuHeaderV2;
import hk.com.calnoto.ebmobile.controls.SingleTabHeader;
import hk.com.calnoto.ebmobile.controls.TableRowLesson;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.GetLessonListByLevelIdGroupByModuleMobileResult;
import hk.com.calnoto.ebmobile.service.LessonListByLevelIdResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LessonListActivity extends EBBaseActivity {

	private static final String TAG = "LessonListActivity";

	private MenuHeaderV2 mMenu;
	private SingleTabHeader mTabHeader;
	/**
	 * The latest flat lesson list. render reads it, so it must be set before render runs.
	 */
	private LessonListByLevelIdResult mLessons;
	private TableLayout mTable;
	private TableRow mRowHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_list);

		mMenu = (MenuHeaderV2) findViewById(R.id.menu_header);
		mMenu.setListener(new MenuHeaderV2.MenuHeaderListener() {
			@Override
			public void onButtonLeftClicked() {
				MiscUtils.playButtonClickSound();
				finish();
			}

			@Override
			public void onButtonRightClicked() {
				MiscUtils.playButtonClickSound();
				backToHome();
			}
		});
		mMenu.setMenuTitle(getResources().getString(R.string.lessons).toUpperCase());
		mMenu.setMenuIcon(0);
		mMenu.setLeftIcon(getResources().getDrawable(R.drawable.icon_back));
		mMenu.setRightView(getLayoutInflater().inflate(R.layout.view_menu_exit, null));

		mTable = (TableLayout) findViewById(R.id.table_lesson);
		mRowHeader = (TableRow) findViewById(R.id.row_header);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading in onStart rather than onCreate refetches whenever the screen comes back into
		// view, so statuses and scores shown are current.
		loadData();
	}

	private void loadData() {
		EBLog.d(TAG, "loadData");
		final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing), getResources().getString(R.string.please_wait), true);
        // Builds no UI; it only fills DataManager with theme and module names and ids per lesson
        // id. Its failure checks connectivity but leaves the dialog to the other request.
        ServiceManager
                .getInstance()
                .getLessonListByLevelIdGroupByModuleMobile(AppSettings.getUserId(),
                        AppSettings.getCurrentLevelId(),
                        new Callback<GetLessonListByLevelIdGroupByModuleMobileResult>() {
                    @Override
                    public void success(GetLessonListByLevelIdGroupByModuleMobileResult getLessonListByLevelIdGroupByModuleMobileResult, Response response) {
                        for(GetLessonListByLevelIdGroupByModuleMobileResult.Theme theme : getLessonListByLevelIdGroupByModuleMobileResult.themes) {
                            for(GetLessonListByLevelIdGroupByModuleMobileResult.Module module : theme.modules) {
                                for(BaseLesson lesson : module.lessons){
                                    DataManager.getInstance().registerLessonMetaData(lesson.id, theme.id, theme.name, module.id, module.name);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        checkConnectivity();
                    }
                });
		// On success, every lesson is registered in DataManager under its id before render, and
		// the dialog closes only after the rows are built.
		ServiceManager.getInstance().getLessonListByLevelId(AppSettings.getUserId(), AppSettings.getCurrentLevelId(), new Callback<LessonListByLevelIdResult>() {

			@Override
			public void success(LessonListByLevelIdResult result, Response response) {
				mLessons = result;
				for(LessonListByLevelIdResult.Lesson lesson : mLessons.lessons) {
					DataManager.getInstance().registerObject(lesson.id, lesson);
				}
				render();
				progress.dismiss();
			}

			@Override
			public void failure(RetrofitError error) {
				progress.dismiss();
				Toast.makeText(LessonListActivity.this, "Failed to fetch data", Toast.LENGTH_LONG).show();
				EBLog.e(TAG, error.getMessage());
				checkConnectivity();
			}
		});
	}

	@Override
	protected void onResumeConnectivity() {
		super.onResumeConnectivity();
		loadData();
	}

	private void render() {
		// Keeps the table's first three children and removes every later one, which are the rows
		// and separators from an earlier render. Repeated loads therefore do not stack duplicate
		// rows.
		while (mTable.getChildCount() > 3)
			mTable.removeViewAt(3);
		for (int i = 0; i < mLessons.lessons.size(); i++) {
			final LessonListByLevelIdResult.Lesson lesson = mLessons.lessons.get(i);
			TableRowLesson view = new TableRowLesson(this, mTable);
			final LessonStatus status = LessonStatus.enumOf(lesson.status);
			view.setLesson(lesson);
			view.setLessonStatus(status);
			view.setTheme(lesson.theme, status);
			view.setModule(lesson.module, status);
			view.setLesson(LessonType.detectType(lesson.code), status, lesson.name);
			view.setTeacherPick(lesson.pick != null);
			// Gives the pick's start when the lesson is a teacher pick, otherwise null.
			view.setPickPeriod(lesson.pick != null ? lesson.pick.getStart() : null);
			view.setDateCompleted(lesson.getDateCompleted(), status);
			view.setScore(lesson.score, status);
			// The following lesson, or null for the last one, is used only to choose the separator
			// colour.
			final LessonListByLevelIdResult.Lesson next = i < mLessons.lessons.size() - 1 ? mLessons.lessons.get(i + 1) : null;

			final View separator = new View(this);
			separator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, MiscUtils.pixelsFromDips(1)));
			// A gray1 line marks a theme boundary; all other separators, including the last, use
			// light_gray. For example, themes A, A, B give light_gray, gray1, light_gray.
			if(next != null && !next.theme.equals(lesson.theme)) {
				separator.setBackgroundColor(getResources().getColor(R.color.gray1));
			} else {
				separator.setBackgroundColor(getResources().getColor(R.color.light_gray));
			}
			mTable.addView(separator);
		}
	}
}
