/*
 * Opens a Couchbase Lite database named triary once per process and hands it out through a lazily
 * created singleton. If the name check fails or opening throws, the error is logged and
 * getDatabase returns null, so callers must handle a missing database.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;

public class DatabaseManager {
    private static DatabaseManager mInstance = null;
    static String TAG = "DatabaseManager";
    Manager manager;
    Database database;

    public static synchronized DatabaseManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new DatabaseManager(context);
        }
        return mInstance;
    }

    private DatabaseManager(Context context) {
        try {
            manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
            String dbname = "triary";
            if (!Manager.isValidDatabaseName(dbname)) {
                Log.e(TAG, "Bad database name");
                return;
            }
            database = manager.getDatabase(dbname);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
    public Database getDatabase() {
        return database;
    }
}
