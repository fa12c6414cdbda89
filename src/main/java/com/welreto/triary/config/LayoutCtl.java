/*
 * Captures the display size in pixels and in dp from the first activity passed to getInstance and
 * keeps it in public static fields that the getters return. Only the first call builds the
 * instance and reads the display. Later calls reuse it and ignore their activity argument, and
 * nothing here refreshes the values afterwards.
 */
package com.welreto.triary.config;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Holds the screen size of the display, in pixels and in dp.
 */
public class LayoutCtl {

    private static final String LOG_TAG = "LayoutCtl";

    public static LayoutCtl mInstance = null;
    /**
     * These stay -1 until the first getInstance call fills them.
     */
    public static int ScreenWidth = -1;
    public static int ScreenHeight = -1;
    public static int ScreenWidthDp = -1;
    public static int ScreenHeightDp = -1;

    private Activity mActivity = null;

    private LayoutCtl(Activity activity) {
        mActivity = activity;
        init();
    }

    public static synchronized LayoutCtl getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new LayoutCtl(activity);
        }
        return mInstance;
    }

    /**
     * Pixel sizes come from the default display's metrics, while the dp sizes come from the
     * resource configuration.
     */
    private void init() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;
        Configuration configuration = mActivity.getResources()
                .getConfiguration();
        ScreenWidthDp = configuration.screenWidthDp;
        ScreenHeightDp = configuration.screenHeightDp;
        Log.i(LOG_TAG, "(w,h) = (" + ScreenWidth + "," + ScreenHeight + ")");
        Log.i(LOG_TAG, "(w,h) in dp = (" + ScreenWidthDp + "," + ScreenHeightDp
                + ")");
    }

    // Define by pixel
    public int getScreenWidthInPixel() {
        return ScreenWidth;
    }

    public int getScreenHeightInPixel() {
        return ScreenHeight;
    }

    public int getScreenWidthInDP() {
        return ScreenWidthDp;
    }

    public int getScreenHeightInDP() {
        return ScreenHeightDp;
    }

}
