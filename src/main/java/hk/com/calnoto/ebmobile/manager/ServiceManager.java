/*
 * Central access point to the learning portal's web services and to file downloads, kept as one
 * lazily created instance. setServer builds a Retrofit REST adapter with an XML converter and full
 * logging for a chosen server. Every service wrapper forwards to that adapter, or fails the
 * callback at once with "Service unavailable" if no server is set yet, so init or setServer must
 * run first. getServerLocations uses its own adapter on the default endpoint, so it works before
 * any server is chosen. Downloads run as AsyncTasks on the shared thread pool, tracked by URL so a
 * repeated request returns the running task, and a task is dropped from tracking when it ends or
 * is cancelled.
 */
package hk.com.calnoto.ebmobile.manager;

import android.os.AsyncTask;

import hk.com.calnoto.ebmobile.manager.internal.SimpleXMLConverter;
import hk.com.calnoto.ebmobile.service.GeneralStatusResult;
import hk.com.calnoto.ebmobile.service.GetCurrentMonthLessonStatMobileResult;
import hk.com.calnoto.ebmobile.service.GetLessonListByLevelIdGroupByModuleMobileResult;
import hk.com.calnoto.ebmobile.service.GetProfileMobileResult;
import hk.com.calnoto.ebmobile.service.LessonListByLevelIdResult;
import hk.com.calnoto.ebmobile.service.LessonListResult;
import hk.com.calnoto.ebmobile.service.LevelListResult;
import hk.com.calnoto.ebmobile.service.ListServerLocations;
import hk.com.calnoto.ebmobile.service.LoginResult;
import hk.com.calnoto.ebmobile.service.ModuleListResult;
import hk.com.calnoto.ebmobile.service.ServerLocation;
import hk.com.calnoto.ebmobile.service.ThemeListResult;
import hk.com.calnoto.ebmobile.utils.EBLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class ServiceManager {
    private static ServiceManager mInstance;

    /**
     * Endpoint used by init and by getServerLocations.
     */
    public static final String CalnotoServiceURL = "https://www.elearn-portal.example";

    /**
     * Null until setServer runs; every wrapper below checks it before forwarding.
     */
    private IEBService mService;
    /**
     * Base prefix for getURL, set together with mService.
     */
    private String mRootUrl;

    /**
     * Downloads in progress, keyed by URL: requestDownloadFile adds entries, and onPostExecute or
     * onCancelled removes them through removeDownloadTask or stopDownloadTask.
     */
    private HashMap<String, DownloadFileTask> mTasks = new HashMap<String, DownloadFileTask>();

    /**
     * Replaces the adapter, so calls made afterwards go to the chosen location's URL.
     */
    public void setServer(ServerLocation location) {
        RestAdapter restAdapter = new RestAdapter.Builder().
                setEndpoint(location.mUrl).
                setLog(EBLog.getInstance()).
                setLogLevel(RestAdapter.LogLevel.FULL).
                setConverter(new SimpleXMLConverter()).
                build();

        mRootUrl = location.mUrl;
        mService = restAdapter.create(IEBService.class);
    }

    /**
     * Builds the same adapter as the ServerLocation overload; init calls this one with the default
     * endpoint.
     */
    public void setServer(String url) {
        RestAdapter restAdapter = new RestAdapter.Builder().
                setEndpoint(url).
                setLog(EBLog.getInstance()).
                setLogLevel(RestAdapter.LogLevel.FULL).
                setConverter(new SimpleXMLConverter()).
                build();

        mRootUrl = url;
        mService = restAdapter.create(IEBService.class);
    }

    public void init() {
        setServer(CalnotoServiceURL);
    }

    /**
     * A separate adapter without logging, independent of mService, so the server list can be read
     * before setServer has been called.
     */
    public void getServerLocations(Callback<ListServerLocations> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().
                setEndpoint(CalnotoServiceURL).
                setConverter(new SimpleXMLConverter()).
                build();

        CalnotoService service = restAdapter.create(CalnotoService.class);

        service.listServers(callback);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ServiceManager getInstance() {
        if(mInstance == null) {
            mInstance = new ServiceManager();
        }

        return mInstance;
    }

    /**
     * Like each wrapper here, a missing service is reported through callback.failure,
     * synchronously on the caller's thread, instead of by throwing, so callers handle it on their
     * usual failure path.
     */
    public void login(String username, String password, Callback<LoginResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.login(username, password, callback);
    }

    /**
     * Used by DataManager.loadLevels and DataManager.reloadDataAsync.
     */
    public void getLevelList(String userId, Callback<LevelListResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getLevelList(userId, callback);
    }

    public void getThemeList(String userId, String levelId, Callback<ThemeListResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getThemeList(userId, levelId, callback);
    }

    public void getLessonListByLevelId(String userId, String levelId,
                                       Callback<LessonListByLevelIdResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getLessonListByLevelId(userId, levelId, callback);
    }

    public void getLessonListByLevelIdGroupByModuleMobile(String userId, String levelId,
                                       Callback<GetLessonListByLevelIdGroupByModuleMobileResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getLessonListByLevelIdGroupByModuleMobile(userId, levelId, callback);
    }

    /**
     * Used by DataManager.reloadUserProfile.
     */
    public void getProfileMobile(String userId, Callback<GetProfileMobileResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getProfileMobile(userId, callback);
    }

    public void getCurrentMonthLessonStatMobile(String userId, String levelId,
                                                Callback<GetCurrentMonthLessonStatMobileResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getCurrentMonthLessonStatMobile(userId, levelId, callback);
    }

    public void updateNameProfileMobile(String userId, String name, Callback<GeneralStatusResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.updateNameProfileMobile(userId, name, callback);
    }

    public void updatePasswordProfileMobile(String userId, String password,
                                       Callback<GeneralStatusResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.updatePasswordProfileMobile(userId, password, callback);
    }

    public void updateEmailProfileMobile(String userId, String email,
                                         Callback<GeneralStatusResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.updateEmailProfileMobile(userId, email, callback);
    }

    /**
     * time, status and score are sent as plain form fields alongside the data string.
     */
    public void updateUserLessonMobile(String userId, String lessonId, String data,
                                       int time, int status, int score,
                                       Callback<GeneralStatusResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.updateUserLessonMobile(userId, lessonId, data, time,
                status, score, callback);
    }

    public void getModuleList(String userId, String levelId, String themeId,
        Callback<ModuleListResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getModuleList(userId, levelId, themeId, callback);
    }

    public void getLessonList(String userId, String levelId, String themeId,
                              String moduleId, Callback<LessonListResult> callback) {
        if(mService == null) {
            callback.failure(RetrofitError.unexpectedError(null,
                    new Throwable("Service unavailable")));
            return;
        }

        mService.getLessonList(userId, levelId, themeId, moduleId, callback);
    }

    /**
     * Plain concatenation, so path needs its own leading slash when mRootUrl has no trailing one,
     * e.g. a root ending in ".example" plus "/a.mp3".
     */
    public String getURL(String path) {
        return mRootUrl + path;
    }

    // File downloading =========================================================================
    public interface FileDownloadListener {
        /**
         * Called from doInBackground, on a pool thread, with the resume percentage and the total
         * size in bytes.
         */
        void fileStartDownload(float progress, int bytes);
        /**
         * Delivered through onProgressUpdate, so it arrives on the main thread.
         */
        void fileDownloadUpdateProgress(float progress);
        /**
         * Called from the background thread on cancellation, on an early end of data, and on any
         * error.
         */
        void fileStopDownload();
        /**
         * Called from the background thread once the byte count reaches the total.
         */
        void fileFinishDownload();
    }

    /**
     * Returns null when no download for that URL is tracked.
     */
    public DownloadFileTask getTaskIfExisted(String url) {
        return mTasks.get(url);
    }

    /**
     * If the URL is already being downloaded, the running task is returned and the new file and
     * listener are ignored; to get events the caller has to set mListener on the returned task.
     */
    public DownloadFileTask requestDownloadFile(String url, File file, FileDownloadListener listener) {
        if(mTasks.containsKey(url)) {
            return mTasks.get(url);
        }

        DownloadFileParams params = new DownloadFileParams();
        params.mUrl = url;
        params.mFile = file;
        params.mListener = listener;

        DownloadFileTask task = new DownloadFileTask();
        task.mUrl = url;
        // The thread pool executor lets several downloads run at once rather than queue one by one
        // on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        // Stored after execute, on the caller's thread, keyed by the same URL as task.mUrl.
        mTasks.put(url, task);

        return task;
    }

    /**
     * cancel(false) does not interrupt the thread; the download loop sees isCancelled only after
     * its next chunk is written.
     */
    public void stopDownloadTask(DownloadFileTask task) {
        if(task == null) {
            return;
        }

        if(!task.isCancelled()) {
            task.cancel(false);
        }

        if(mTasks.containsKey(task.mUrl)) {
            mTasks.remove(task.mUrl);
        }
    }

    /**
     * Called from onPostExecute; cancel on a task that has already finished returns false and does
     * nothing, so here the effect is to drop the map entry.
     */
    public void removeDownloadTask(DownloadFileTask task) {
        if(task == null) {
            return;
        }

        if(!task.isCancelled()) {
            task.cancel(false);
        }

        if(mTasks.containsKey(task.mUrl)) {
            mTasks.remove(task.mUrl);
        }
    }

    /**
     * Only progress and finish callbacks read the task's mListener; start and stop callbacks go to
     * the listener captured in the task's params, which this leaves in place.
     */
    public void unSetFileDownloadListener(FileDownloadListener listener) {
        Set<String> keys = mTasks.keySet();

        for(String key : keys) {
            if(mTasks.get(key).mListener == listener) {
                mTasks.get(key).mListener = null;
            }
        }
    }

    /**
     * Carries the inputs from requestDownloadFile to doInBackground.
     */
    private class DownloadFileParams {
        public FileDownloadListener mListener;
        public String mUrl;
        public File mFile;
    }

    /**
     * The Integer result is the total size in bytes that doInBackground computed.
     */
    public static class DownloadFileTask extends AsyncTask<DownloadFileParams, Float, Integer> {
        public FileDownloadListener mListener;
        public String mUrl;

        private static final String TAG = "DownloadFileTask";

        private boolean isFinished = false;

        @Override
        protected Integer doInBackground(DownloadFileParams... params) {
            int total = 0,count,startPos = 0;
            HttpURLConnection conn = null;
            BufferedInputStream reader = null;
            BufferedOutputStream writer = null;
            // Only the first params element is used.
            DownloadFileParams param = params[0];

            // Copied here again, replacing the URL set in requestDownloadFile with the same value
            // and the listener with the one from params.
            mListener = param.mListener;
            mUrl = param.mUrl;

            try {
                conn = (HttpURLConnection) new URL(param.mUrl).openConnection();

                // resume after the bytes already on disk
                if(param.mFile.exists()) {
                    // E.g. 300000 bytes already on disk makes the request header "Range:
                    // bytes=300000-".
                    startPos = (int) (param.mFile.length());
                }

                // Must be set before getResponseCode, which sends the request; with nothing on
                // disk it asks for "bytes=0-", the whole file.
                conn.setRequestProperty("Range", "bytes=" + startPos + "-");
                conn.setDoInput(true);
                conn.setDoOutput(false);

                // a server that ignores the range sends the whole file, which replaces the bytes on disk
                if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    startPos = 0;
                }

                // For a 206 reply the content length covers only the remaining bytes, so the bytes
                // on disk are added back below; getContentLength returns -1 when the server gives
                // no length.
                total = conn.getContentLength();

                // E.g. 300000 on disk and 700000 remaining give total 1000000, and
                // fileStartDownload then reports 30.0.
                if(startPos > 0) {
                    total += startPos;
                }

                if(param.mListener != null) {
                    param.mListener.fileStartDownload(startPos * 100.0F / total,
                            total);
                }

                isFinished = false;

                reader = new BufferedInputStream(conn.getInputStream());

                FileOutputStream output;
                // A fresh download overwrites the file; a resumed one appends after the bytes
                // already there.
                if(startPos == 0) {
                    output = new FileOutputStream(param.mFile);
                } else {
                    output = new FileOutputStream(param.mFile, true);
                }

                EBLog.d(TAG, "Downloaded " + startPos + "/" + total + " " + param.mUrl);

                writer = new BufferedOutputStream(output, 1024);
                byte[] buffer = new byte[1024];

                // read returns -1 at end of stream; each chunk is written, counted and published
                // as a percentage of total, e.g. 500000 of 1000000 gives 50.0.
                while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
                    writer.write(buffer, 0, count);
                    startPos += count;

                    publishProgress(startPos * 100.0F / total);
                    if (isCancelled()) {
                        if(param.mListener != null) {
                            param.mListener.fileStopDownload();
                        }

                        // Closed here and again in finally; closing an already closed stream has
                        // no effect.
                        writer.close();
                        conn.disconnect();
                        break;
                    }
                }

                // Reaching the total counts as finished. A loop left through cancellation has
                // already sent fileStopDownload, so the else branch sends it only when the stream
                // ended early without cancellation.
                if (startPos >= total) {
                    writer.close();

                    if(mListener != null) {
                        mListener.fileFinishDownload();
                    }
                } else if(!isCancelled()) {
                    if(param.mListener != null) {
                        param.mListener.fileStopDownload();
                    }
                }
            } catch (MalformedURLException e) {
                // Each failure reports a stop; the partial file is left on disk, so a later
                // request resumes from its length.
                EBLog.e(TAG, "Error", e);

                if(param.mListener != null) {
                    param.mListener.fileStopDownload();
                }
            } catch(IOException e) {
                EBLog.e(TAG, "Error", e);

                if(param.mListener != null) {
                    param.mListener.fileStopDownload();
                }
            } catch(Exception e) {
                EBLog.e(TAG, "Error", e);

                if(param.mListener != null) {
                    param.mListener.fileStopDownload();
                }
            } finally {
                // Streams and connection are released on every path, including errors.
                try {
                    if(writer != null) {
                        writer.close();
                    }
                    if(reader != null) {
                        reader.close();
                    }
                } catch(IOException e) {
                    EBLog.e(TAG, "Error", e);
                }
                if(conn != null) {
                    conn.disconnect();
                }
            }

            EBLog.d(TAG, "download finished");

            // Returns 0 when the failure came before the content length was read.
            return total;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            ServiceManager.getInstance().stopDownloadTask(this);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Reads mListener at delivery time, so a listener cleared by unSetFileDownloadListener
            // gets no more progress.
            if(mListener != null) {
                mListener.fileDownloadUpdateProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            EBLog.d(TAG, "Downloaded " + result + " bytes");

            ServiceManager.getInstance().removeDownloadTask(this);
        }
    }

    /**
     * Retrofit interface: each method posts form-encoded fields to a portal path relative to the
     * current endpoint, and the XML-converted result is delivered asynchronously to its Callback.
     */
    private interface IEBService {
        @FormUrlEncoded
        @POST("/lms/mobile/loginMobile.pdo")
        void login(
                @Field("username") String username,
                @Field("password") String password,
                Callback<LoginResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getLevelListMobile.pdo")
        void getLevelList(@Field("userId") String id,
                          Callback<LevelListResult> callback);
        @FormUrlEncoded
        @POST("/lms/mobile/getThemeListMobile.pdo")
        void getThemeList(@Field("userId") String id,
                          @Field("levelId") String levelId,
                          Callback<ThemeListResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getLessonListByLevelIdMobile.pdo")
        void getLessonListByLevelId(@Field("userId") String id,
                          @Field("levelId") String levelId,
                          Callback<LessonListByLevelIdResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getLessonListByLevelIdGroupByModuleMobile.pdo")
        void getLessonListByLevelIdGroupByModuleMobile(@Field("userId") String id,
                                         @Field("levelId") String levelId,
                                         Callback<GetLessonListByLevelIdGroupByModuleMobileResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getModuleListMobile.pdo")
        void getModuleList(@Field("userId") String id,
                           @Field("levelId") String levelId,
                           @Field("themeId") String themeId,
                           Callback<ModuleListResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getLessonListMobile.pdo")
        void getLessonList(@Field("userId") String id,
                           @Field("levelId") String levelId,
                           @Field("themeId") String themeId,
                           @Field("moduleId") String moduleId,
                           Callback<LessonListResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getProfileMobile.pdo")
        void getProfileMobile(@Field("userId") String id,
                              Callback<GetProfileMobileResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/getCurrentMonthLessonStatMobile.pdo")
        void getCurrentMonthLessonStatMobile(@Field("userId") String id,
                                             @Field("levelId") String levelId,
                                             Callback<GetCurrentMonthLessonStatMobileResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/updateNameProfileMobile.pdo")
        void updateNameProfileMobile(@Field("userId") String id,
                                  @Field("name") String name,
                                  Callback<GeneralStatusResult> callback);
        @FormUrlEncoded
        @POST("/lms/mobile/updatePasswordProfileMobile.pdo")
        void updatePasswordProfileMobile(@Field("userId") String id,
                                  @Field("password") String password,
                                  Callback<GeneralStatusResult> callback);

        @FormUrlEncoded
        @POST("/lms/mobile/updateEmailProfileMobile.pdo")
        void updateEmailProfileMobile(@Field("userId") String id,
                                  @Field("email") String email,
                                  Callback<GeneralStatusResult> callback);

        /**
         * The int fields are sent as decimal text in the form body.
         */
        @FormUrlEncoded
        @POST("/lms/mobile/updateUserLessonMobile.pdo")
        void updateUserLessonMobile(@Field("userId") String id,
                                    @Field("lessonId") String lessonId,
                                    @Field("data") String data,
                                    @Field("time") int lessonTime,
                                    @Field("status") int lessonStatus,
                                    @Field("score") int lessonScore,
                                    Callback<GeneralStatusResult> callback);
    }

    /**
     * Read with a GET from the default endpoint to list the servers that can be passed to
     * setServer.
     */
    private interface CalnotoService {
        @GET("/site_eb.sxml")
        void listServers(Callback<ListServerLocations> callback);
    }
}
