/*
 * Represents a module within a theme, stored in the modules table and registered in DataManager by
 * id, and loads its lessons from the service. The parent theme is found by looking up the stored
 * theme id in DataManager, and the level through that theme. Both fetch methods request lessons
 * for the current user, level, theme and this module, then replace mLessons with the results. Only
 * fetchLessonsAsync reports when it has finished or failed.
 */
package hk.com.calnoto.ebmobile.model;

import bolts.Task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.BaseModule;
import hk.com.calnoto.ebmobile.service.LessonListResult;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Module model
 */
@DatabaseTable(tableName = Module.TABLE_NAME)
public class Module  implements IObject {
    public static final String TABLE_NAME = "modules";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_THEME = "theme_id";
    public static final String COLUMN_PICK = "pick";

    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String mId;
    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;
    /**
     * The parent theme's id, set by fromXMLData and resolved by getTheme.
     */
    @DatabaseField(columnName = COLUMN_THEME)
    private String mThemeId;
    @DatabaseField(columnName = COLUMN_CODE)
    private String mCode;

    /**
     * Kept in memory only and filled by a lesson fetch. A Module read from the database starts
     * with an empty list.
     */
    private List<Lesson> mLessons = new ArrayList<>();

    public static Module fromXMLData(String parentThemeId, BaseModule module) {
        Module newModule = new Module();
        newModule.setId(module.id);
        newModule.setName(module.name);
        newModule.setCode(module.code);
        newModule.mThemeId = parentThemeId;
        return newModule;
    }

    /**
     * Unregisters the old non-empty id before registering under the new one, so the registry keeps
     * this module only under its current id.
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

    /**
     * Returns null when no parent theme id is set. Otherwise it looks the id up in the shared
     * registry and casts the result, which relies on a Theme being registered under that id.
     */
    public Theme getTheme() {
        if (mThemeId == null || mThemeId.isEmpty()) {
            return null;
        }
        return (Theme)DataManager.getInstance().getObjectById(mThemeId);
    }

    public void fetchLessons() {
        // The level id is reached through getTheme().getLevel() before the request is sent, so the
        // parent theme must already be registered and linked to its level.
        ServiceManager.getInstance().getLessonList(AppSettings.getUserId(), getTheme().getLevel().getId(), mThemeId, mId,
                new Callback<LessonListResult>() {
                    @Override
                    public void success(LessonListResult lessonListResult, Response response) {
                        // The list is cleared first, so a repeated fetch replaces the lessons.
                        // Each new lesson also registers itself in DataManager through
                        // Lesson.setId.
                        mLessons.clear();
                        for (BaseLesson lesson : lessonListResult.lessons) {
                            Lesson newLesson = Lesson.fromXMLData(mId, lesson);
                            mLessons.add(newLesson);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
    }

    /**
     * The task completes after mLessons has been rebuilt. A request failure is printed and set as
     * the task's error, which lets Theme-level whenAll waits see it.
     */
    public Task<Void> fetchLessonsAsync() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        ServiceManager.getInstance().getLessonList(AppSettings.getUserId(), getTheme().getLevel().getId(), mThemeId, mId,
                new Callback<LessonListResult>() {
                    @Override
                    public void success(LessonListResult lessonListResult, Response response) {
                        mLessons.clear();
                        for (BaseLesson lesson : lessonListResult.lessons) {
                            Lesson newLesson = Lesson.fromXMLData(mId, lesson);
                            mLessons.add(newLesson);
                        }
                        tcs.setResult(null);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        retrofitError.printStackTrace();
                        tcs.setError(retrofitError);
                    }
                });
        return tcs.getTask();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    /**
     * Returns the live list rather than a copy, so its contents change when a later fetch
     * completes.
     */
    public List<Lesson> getLessons() {
        return mLessons;
    }
}
