/*
 * Holds one theme row mapped to the "themes" table and loads its modules from the service. Every
 * id given through setId is registered in the DataManager registry, so getLevel and other lookups
 * can resolve objects by id. fromXMLData copies a service record and tags it with its parent
 * level. fetchModules and fetchModulesAsync both ask the service for the modules of this theme's
 * level and id, rebuild mModules from the reply and start each module's lesson load. Only the
 * async form reports completion and errors, through a Task.
 */
package hk.com.calnoto.ebmobile.model;

import bolts.Continuation;
import bolts.Task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.service.BaseModule;
import hk.com.calnoto.ebmobile.service.BaseTheme;
import hk.com.calnoto.ebmobile.service.ModuleListResult;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@DatabaseTable(tableName = Theme.TABLE_NAME)
public class Theme implements IObject {

    public final static String TABLE_NAME = "themes";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_PICK = "pick";
    public static final String COLUMN_LEVEL = "level_id";

    /**
     * Primary key of the row; it is assigned through setId so that the object is registered at the
     * same time.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String mId;

    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_CODE)
    private String mCode;

    @DatabaseField(columnName = COLUMN_PICK)
    private boolean mPick;

    @DatabaseField(columnName = COLUMN_LEVEL)
    private String mLevelId;

    /**
     * Goes through the setters, so setId registers the new object under t.id; levelId is the
     * parent level passed in by the caller, not read from t.
     */
    public static Theme fromXMLData(String levelId, BaseTheme t) {
        Theme item = new Theme();
        item.setId(t.id);
        item.setName(t.name);
        item.setCode(t.code);
        item.setPick(t.pick);
        item.setLevelId(levelId);
        return item;
    }

    /**
     * Not annotated with DatabaseField, so ORMLite does not store it; it holds only what the last
     * successful fetch put there.
     */
    private List<Module> mModules = new ArrayList<>();

    public Theme() {

    }

    public Level getLevel() {
        // A null or empty level id returns null without a registry lookup; otherwise the
        // registered object is cast to Level.
        if (getLevelId() == null || getLevelId().isEmpty()) return null;
        return (Level)DataManager.getInstance().getObjectById(getLevelId());
    }

    @Override
    public void setId(String id) {
        // Drops the old registration first, so that a changed id does not leave this object
        // reachable under both ids.
        if (mId != null && !mId.isEmpty()) {
            DataManager.getInstance().removeObject(mId);
        }
        mId = id;
        DataManager.getInstance().registerObject(mId, this);
    }

    public String getId() {
        return mId;
    }

    public void fetchModules() {
        // Fire-and-forget: a failure is ignored and mModules keeps its previous contents.
        ServiceManager.getInstance().getModuleList(AppSettings.getUserId(), getLevelId(), mId, new Callback<ModuleListResult>() {
            @Override
            public void success(ModuleListResult moduleListResult, Response response) {
                // Clearing before adding means that repeated fetches replace the list rather than
                // append to it.
                mModules.clear();
                for (BaseModule b : moduleListResult.modules) {
                    Module m = Module.fromXMLData(mId, b);
                    mModules.add(m);
                    m.fetchLessons();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    public Task<Void> fetchModulesAsync() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();

        ServiceManager.getInstance().getModuleList(AppSettings.getUserId(), getLevelId(), mId, new Callback<ModuleListResult>() {
            @Override
            public void success(ModuleListResult moduleListResult, Response response) {
                mModules.clear();

                // One lesson task per module, all running at once; with zero modules whenAll
                // finishes immediately and the returned task completes with null.
                List<Task<Void>> lessonTasks = new ArrayList<>();
                for (BaseModule b : moduleListResult.modules) {
                    Module m = Module.fromXMLData(mId, b);
                    mModules.add(m);
                    lessonTasks.add(m.fetchLessonsAsync());
                }

                // Completes the returned task once all lesson fetches have finished, passing on any error
                Task.whenAll(lessonTasks).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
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
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                // Setting the error lets callers chained on the returned task see the failure;
                // mModules is left unchanged.
                tcs.setError(retrofitError);
            }
        });

        return tcs.getTask();
    }

    public List<Module> getModules() {
        return mModules;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getLevelId() {
        return mLevelId;
    }

    public void setLevelId(String levelId) {
        this.mLevelId = levelId;
    }

    public boolean isPick() {
        return mPick;
    }

    public void setPick(boolean pick) {
        this.mPick = pick;
    }
}
