/*
 * Holds app-wide state in one lazily created instance: the user's profile, the level list, a
 * registry of objects looked up by id, per-lesson theme and module labels, and a cache of parsed
 * lesson content. Lesson content is found by looking up a registered lesson object, building its
 * course file URL, downloading and parsing that XML, then caching it so later requests for the
 * same id are answered at once. Profile and level loads go through ServiceManager callbacks and
 * are bridged to Bolts tasks, so callers can chain work on completion. A lesson must be registered
 * with registerObject before getLessonDataById is asked for it.
 */
package hk.com.calnoto.ebmobile.manager;

import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.squareup.okhttp.Response;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.AppSettings;
import hk.com.calnoto.ebmobile.model.Level;
import hk.com.calnoto.ebmobile.service.BaseLesson;
import hk.com.calnoto.ebmobile.service.GetProfileMobileResult;
import hk.com.calnoto.ebmobile.service.LessonDataResult;
import hk.com.calnoto.ebmobile.service.LevelListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import retrofit.Callback;
import retrofit.RetrofitError;

public class DataManager {
    /**
     * Receives parsed lesson content, or null when the download or parse failed; on a cache hit it
     * is called at once, inside getLessonDataById.
     */
    public static interface LessonDataResultListener {
        public void onDataReceived(LessonDataResult result);
    }

    /**
     * Inner, non-static class, so each instance holds a reference to the DataManager that made it.
     */
    public class LessonMetaData {
        public String lessonId;
        public String themeId;
        public String themeName;
        public String moduleId;
        public String moduleName;
    }

    /**
     * Null until reloadUserProfile succeeds; each later success replaces it.
     */
    private GetProfileMobileResult mUserProfile;

    private static DataManager mInstance;
    private static final String TAG = "DataManager";
    /**
     * Parsed lessons keyed by lesson id; an entry is added only after a successful parse and none
     * are removed in this class, so a failed load is tried again on the next request.
     */
    private HashMap<String, LessonDataResult> mCacheDataResult = new HashMap<String, LessonDataResult>();
    /**
     * Both loadLevels and reloadDataAsync clear and refill this same list, and getLevelList hands
     * it out directly, so holders of it see it change in place.
     */
    private List<Level> mLevels = new ArrayList<Level>();
    /**
     * getLessonDataById expects the entry stored under a lesson id to be a BaseLesson.
     */
    private HashMap<String, Object> mObjects = new HashMap<String, Object>();

    private HashMap<String, LessonMetaData> mLessonMeta = new HashMap<>();

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static DataManager getInstance() {
        if(mInstance == null) {
            mInstance = new DataManager();
        }

        return mInstance;
    }

    public GetProfileMobileResult getUserProfile() {
        return mUserProfile;
    }

    public void registerObject(String id, Object object) {
        mObjects.put(id, object);
    }

    public void removeObject(String id) {
        mObjects.remove(id);
    }

    public void init() {

    }

    /**
     * Registering the same lesson id again replaces the earlier labels.
     */
    public void registerLessonMetaData(String lessonId, String themeId, String themeName, String moduleId, String moduleName) {
        LessonMetaData data = new LessonMetaData();
        data.lessonId = lessonId;
        data.themeId = themeId;
        data.themeName = themeName;
        data.moduleId = moduleId;
        data.moduleName = moduleName;

        mLessonMeta.put(lessonId, data);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public LessonMetaData getLessonMetaData(String lessonId) {
        if(mLessonMeta.containsKey(lessonId)) {
            return mLessonMeta.get(lessonId);
        } else {
            return null;
        }
    }

    public Object getObjectById(String id) {
        if(mObjects.containsKey(id)) {
            return mObjects.get(id);
        } else {
            return null;
        }
    }

    /**
     * A path beginning with "http" is treated as absolute and only gets "/course/course_app.exml"
     * appended; any other path, such as "abc", is first placed under the portal's fixed eb course
     * directory, giving ".../eb/abc/course/course_app.exml".
     */
    public void getLessonDataById(final String lessonId, final LessonDataResultListener callback) {
        if(mCacheDataResult.containsKey(lessonId)) {
            callback.onDataReceived(mCacheDataResult.get(lessonId));
        } else {
            // The lesson must have been registered under this id with registerObject, and the cast
            // assumes it is a BaseLesson.
            BaseLesson lesson = (BaseLesson)
                    DataManager.getInstance().getObjectById(lessonId);

            String lessonUrl = lesson.getPath();
            if(lessonUrl.startsWith("http")) {
                lessonUrl = lesson.getPath()
                        + "/course/course_app.exml";
            } else {
                lessonUrl = "http://www.elearn-portal.example/lms/course/eb/"
                        + lesson.getPath()
                        + "/course/course_app.exml";
            }

            EBLog.d(TAG, "lessonUrl=" + lessonUrl);

            try {
                HttpClient.getInstance().request(lessonUrl, new HttpClient.OnResponseListener() {
                    @Override
                    public void onResponse(Response response) throws Exception {
                        try {
                            Persister serializer = new Persister();
                            // Simple XML's Persister maps the response body straight onto
                            // LessonDataResult.
                            LessonDataResult result = serializer.read(LessonDataResult.class, response.body().byteStream());
                            if(result == null) {
                                callback.onDataReceived(null);
                            } else {
                                // Uses the URL of the request that produced this response rather
                                // than lessonUrl; removing the file name leaves the course
                                // directory with its trailing slash, e.g.
                                // ".../abc/course/course_app.exml" becomes ".../abc/course/".
                                result.setRootUrl(
                                        response.request().urlString()
                                                .replace("course_app.exml", ""));
                                result.lessonId = lessonId;

                                // Cached only after the root URL and lesson id are set, so every
                                // cached entry is complete.
                                mCacheDataResult.put(lessonId, result);
                                callback.onDataReceived(result);
                            }
                        } catch(Exception e) {
                            EBLog.e(TAG, "Exception", e);

                            // error
                            callback.onDataReceived(null);
                        }
                    }
                });
            } catch (IOException e) {
                // An IOException from starting the request is also reported as null.
                e.printStackTrace();
                callback.onDataReceived(null);
            }
        }
    }

    /**
     * Wraps the callback-based profile call in a Bolts task: success stores the profile and copies
     * its name into AppSettings before completing, so continuations see both updated; failure
     * shows a long toast, logs, and faults the task with the RetrofitError.
     */
    public Task<Void> reloadUserProfile() {
        final Task.TaskCompletionSource tcs = Task.create();

        ServiceManager.getInstance().getProfileMobile(AppSettings.getUserId(),

                new Callback<GetProfileMobileResult>() {
                    @Override
                    public void success(GetProfileMobileResult result, retrofit.client.Response response) {
                        mUserProfile = result;
                        AppSettings.setUserName(mUserProfile.name);
                        tcs.setResult(null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(App.getAppContext(), "Failed to fetch user profile data",
                                Toast.LENGTH_LONG).show();
                        EBLog.e(TAG, error.getMessage());
                        tcs.setError(error);
                    }
                });

        return tcs.getTask();
    }

    /**
     * Rebuilds mLevels from the server's list, converting each XML entry with Level.fromXMLData,
     * and completes the task only after the list is rebuilt; on failure the list keeps its
     * previous contents.
     */
    public Task<Void> loadLevels() {
        final Task.TaskCompletionSource tcs = Task.create();

        ServiceManager.getInstance().getLevelList(AppSettings.getUserId(), new Callback<LevelListResult>() {
            @Override
            public void success(LevelListResult levelListResult, retrofit.client.Response response) {
                EBLog.d(TAG, "getLevelList success " + levelListResult.levels.size());

                mLevels.clear();

                for (LevelListResult.Level l : levelListResult.levels) {
                    Level level = Level.fromXMLData(l);
                    mLevels.add(level);
                }

                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                EBLog.d(TAG, "getLevelList failure " + error.getMessage());

                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Like loadLevels, but also starts fetchThemesAsync on every level and completes only after
     * all of those tasks end.
     */
    public Task<Void> reloadDataAsync() {
        final Task.TaskCompletionSource tcs = Task.create();

        ServiceManager.getInstance().getLevelList(AppSettings.getUserId(), new Callback<LevelListResult>() {
            @Override
            public void success(LevelListResult levelListResult, retrofit.client.Response response) {
                EBLog.d(TAG, "getLevelList success " + levelListResult.levels.size());

                mLevels.clear();

                List<Task<Void>> tasks = new ArrayList<>();

                for (LevelListResult.Level l : levelListResult.levels) {
                    Level level = Level.fromXMLData(l);
                    // Levels are added before their themes arrive, so a reader of getLevelList can
                    // see levels whose themes are still loading.
                    mLevels.add(level);

                    tasks.add(level.fetchThemesAsync());
                }

                // whenAll faults if any theme fetch faults, and that error, which Bolts aggregates
                // when several fail, is passed on to the returned task.
                Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if(task.isFaulted()) {
                            EBLog.e(TAG, "ReloadData failed");
                            task.getError().printStackTrace();

                            tcs.setError(task.getError());
                        } else {
                            EBLog.i(TAG, "ReloadData success");
                            tcs.setResult(null);
                        }

                        return null;
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                EBLog.d(TAG, "getLevelList failure " + error.getMessage());

                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Level> getLevelList() {
        return mLevels;
    }
}
