package com.welreto.triary;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Application class named in the manifest. It only hands out the shared analytics tracker.
 */
public class App extends Application {

    private Tracker mTracker;

    /**
     * The tracker is made on first use and then shared by every caller in this process.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
