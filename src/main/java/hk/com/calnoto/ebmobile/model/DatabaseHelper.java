/*
 * Opens the app's local SQLite database through OrmLite and creates its tables when the database
 * is first created. getInstance returns one lazily built shared helper bound to the application
 * context. onCreate builds the level, theme, module and lesson tables from their annotated model
 * classes.
 */
package hk.com.calnoto.ebmobile.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.utils.EBLog;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "eb.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper mInstance = null;

    public DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper on the first call with the application context, so it does not hold on to
     * an Activity. Later calls return that same object.
     */
    public static DatabaseHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(App.getAppContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            EBLog.i(TAG, "onCreate");
            // If any table cannot be created, the error is logged and rethrown unchecked. Opening
            // the database then fails instead of going on with a partial schema.
            TableUtils.createTable(connectionSource, Level.class);
            TableUtils.createTable(connectionSource, Theme.class);
            TableUtils.createTable(connectionSource, Module.class);
            TableUtils.createTable(connectionSource, Lesson.class);
        } catch (SQLException e) {
            EBLog.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    public static void initialize() {
        /* no-op */
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

}
