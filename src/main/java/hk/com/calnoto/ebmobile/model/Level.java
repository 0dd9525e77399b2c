/*
 * Represents one level, stored in the level table and registered in DataManager by id, and serves
 * as the starting point for loading its themes from the service. fromXMLData maps a parsed level
 * record. Both fetch methods request this level's themes for the current user, rebuild mThemes,
 * and start each new theme's module fetch. The level number, taken from the last two characters of
 * the code, picks a background colour. getCurrentLevel resolves the level id saved in AppSettings.
 */
package hk.com.calnoto.ebmobile.model;

import bolts.Continuation;
import bolts.Task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.BaseTheme;
import hk.com.calnoto.ebmobile.service.LevelListResult;
import hk.com.calnoto.ebmobile.service.ThemeListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Level model
 */
@DatabaseTable(tableName = Level.TABLE_NAME)
public class Level implements IObject{
    private static final String TAG = "Level";

    public static final String TABLE_NAME = "level";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_EXPIRY = "expiry";

    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String mId;
    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;
    @DatabaseField(columnName = COLUMN_CODE)
    private String mCode;
    @DatabaseField(columnName = COLUMN_EXPIRY)
    private String mExpiry;

    /**
     * Kept in memory only, with no DatabaseField. A Level read from the database has an empty list
     * until a fetch succeeds.
     */
    private List<Theme> mThemes = new ArrayList<>();

    public static Level fromXMLData(LevelListResult.Level level) {
        Level newLevel = new Level();
        newLevel.setId(level.id);
        newLevel.setName(level.name);
        newLevel.setCode(level.code);
        newLevel.setExpiry(level.expiry);
        return newLevel;
    }

    /**
     * Returns before the request finishes and gives the caller no completion or error signal. If
     * the request fails, the callback does nothing and mThemes keeps its earlier contents.
     */
    public void fetchThemes() {
        ServiceManager.getInstance().getThemeList(AppSettings.getUserId(), mId,
                new Callback<ThemeListResult>() {
                    @Override
                    public void success(ThemeListResult themeListResult, Response response) {
                        // The list is cleared before refilling, so a repeated fetch replaces the
                        // themes instead of adding duplicates.
                        mThemes.clear();
                        for (BaseTheme theme : themeListResult.themes) {
                            Theme newTheme = Theme.fromXMLData(mId, theme);
                            mThemes.add(newTheme);
                            // recursively fetch the sub-level data
                            newTheme.fetchModules();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
    }

    /**
     * Reads the last two characters of the code as a decimal number, so a code ending in "03"
     * gives 3. The code must be at least two characters long and end in digits, or substring or
     * parseInt throws.
     */
    public int getLevelNumber() {
        EBLog.d(TAG, "getLevelNumber mCode=" + mCode + " result=" + Integer.parseInt(mCode.substring(mCode.length() - 2)));
        return Integer.parseInt(mCode.substring(mCode.length() -2));
    }

    /**
     * The returned task finishes only after the theme list has arrived and every theme's module
     * fetch task has ended. It faults if the list request fails or any of those tasks faults.
     */
    public Task<Void> fetchThemesAsync() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        ServiceManager.getInstance().getThemeList(AppSettings.getUserId(), mId,
                new Callback<ThemeListResult>() {
                    @Override
                    public void success(ThemeListResult themeListResult, Response response) {
                        mThemes.clear();
                        List<Task<Void>> tasks = new ArrayList<>();
                        for (BaseTheme theme : themeListResult.themes) {
                            Theme newTheme = Theme.fromXMLData(mId, theme);
                            mThemes.add(newTheme);
                            // recursively fetch the sub-level data
                            tasks.add(newTheme.fetchModulesAsync());
                        }
                        // If the list of themes is empty, whenAll completes at once, so a level
                        // with no themes resolves successfully.
                        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                if (task.isFaulted()) {
                                    tcs.setError(task.getError());
                                } else {
                                    tcs.setResult(null);
                                }
                                return null;
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        // Passes the Retrofit error to the task, so callers waiting on it see the
                        // failure.
                        tcs.setError(error);
                    }
                });
        return tcs.getTask();
    }

    /**
     * Works like Lesson.setId: the old non-empty id is unregistered before this level is
     * registered under the new one.
     */
    @Override
    public void setId(String id) {
        if (this.mId != null && !this.mId.isEmpty()) {
            DataManager.getInstance().removeObject(this.mId);
        }
        mId = id;
        DataManager.getInstance().registerObject(mId, this);
    }

    @Override
    public String getId() {
        return mId;
    }

    public List<Theme> getThemes() {
        return mThemes;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    private String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getExpiry() {
        return mExpiry;
    }

    public void setExpiry(String expiry) {
        mExpiry = expiry;
    }

    /**
     * Levels 0 to 6 each have their own colour resource. Any other number, for example 7, falls
     * back to light_gray.
     */
    public int getBackgroundColor() {
        switch (getLevelNumber()) {
            case 0:
                return App.getAppContext().getResources().getColor(R.color.level_0_bkg);
            case 1:
                return App.getAppContext().getResources().getColor(R.color.level_1_bkg);
            case 2:
                return App.getAppContext().getResources().getColor(R.color.level_2_bkg);
            case 3:
                return App.getAppContext().getResources().getColor(R.color.level_3_bkg);
            case 4:
                return App.getAppContext().getResources().getColor(R.color.level_4_bkg);
            case 5:
                return App.getAppContext().getResources().getColor(R.color.level_5_bkg);
            case 6:
                return App.getAppContext().getResources().getColor(R.color.level_6_bkg);

        }
        return App.getAppContext().getResources().getColor(R.color.light_gray);
    }

    /**
     * Returns null when the saved current level id is the empty string. Otherwise the registry
     * result is cast to Level, so the saved id must belong to a registered Level.
     */
    public static Level getCurrentLevel() {
        if (AppSettings.getCurrentLevelId().equals("")) {
            return null;
        }
        return (Level)DataManager.getInstance().getObjectById(AppSettings.getCurrentLevelId());
    }

}
