package com.welreto.triary.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's log. Lines go to the Android log, so i() works before initLog has run too.
 */
public class TriaryLog {

    private static final String LOG_TAG = "TriaryLog";

    /**
     * Called once from Factory.init; marks in the log which package the following lines belong to.
     */
    public static void initLog(Context context) {
        Log.i(LOG_TAG, "initLog: " + context.getPackageName());
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
