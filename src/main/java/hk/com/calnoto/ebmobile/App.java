package hk.com.calnoto.ebmobile;

import android.app.Application;
import android.content.Context;

import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.manager.ServiceManager;
import hk.com.calnoto.ebmobile.model.DatabaseHelper;

/**
 * The application: keeps its context for the static helpers and starts the managers once.
 */
public class App extends Application {
    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers start, so anything they reach through getAppContext during init
        // gets this context and not null.
        mContext = getApplicationContext();

        ServiceManager.getInstance().init();
        DataManager.getInstance().init();
        DatabaseHelper.initialize();
    }
}
