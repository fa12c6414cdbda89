// Stand-in for the Facebook SDK's FacebookSdk (not served here). Nothing is contacted: the stand-in
// signs in one local account, described by the constants below (see login.LoginManager and
// GraphRequest).
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    /** The local account every login signs in. */
    public static final String LOCAL_USER_ID = "100000000000001";
    public static final String LOCAL_USER_NAME = "Local Facebook User";
    public static final String LOCAL_USER_EMAIL = "user@facebook.example";

    private static volatile Context applicationContext;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    /** Keeps the application context and reads the app id: manifest meta-data
     * "com.facebook.sdk.ApplicationId", else the string resource "app_id". */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        String id = null;
        try {
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.get("com.facebook.sdk.ApplicationId") != null) {
                id = String.valueOf(ai.metaData.get("com.facebook.sdk.ApplicationId"));
            }
        } catch (Exception ignored) {
            // no meta-data: fall back to the resource
        }
        if (id == null) {
            int res = applicationContext.getResources().getIdentifier("app_id", "string",
                    applicationContext.getPackageName());
            id = res != 0 ? applicationContext.getString(res) : "local-app";
        }
        applicationId = id;
    }

    /** The app id read by sdkInitialize (null before it). */
    public static String getApplicationId() {
        return applicationId;
    }
}
