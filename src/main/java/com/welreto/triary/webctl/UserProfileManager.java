/*
 * Fetches user profile data as JSON from a remote user service over POST. One shared instance is
 * built on the first getInstance call. It builds the service base URL from the settings' HTTPS
 * site at that moment, so later changes to that setting do not reach it. Each read builds a JSON
 * request body, opens a new Http object, posts to an endpoint name appended to that base URL and
 * closes the object again.
 */
package com.welreto.triary.webctl;

import android.content.Context;

import com.couchbase.lite.Database;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class UserProfileManager {
	SettingsPreference mSp;
	Database mDb;

    private static final String LOG_TAG = "UserProfileManager";

	// static singleton class
	private static UserProfileManager mInstance = null;

    private Context mContext = null;
    private String server = null;

	// constructor can't call from outside
	private UserProfileManager(Context context) {
        this.mContext = context;

        this.server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() + "travelapi/User.svc/"; // User API

		DatabaseManager dm = DatabaseManager.getInstance(mContext);
		mDb = dm.getDatabase();

        mSp = SettingsPreference.getInstance(mContext);
	}

	/**
	 * Return singleton instance of UserProfileManager.
	 * 
	 * @param context
	 * @return the singleton instance.
	 */
	public static synchronized UserProfileManager getInstance(Context context) {
		if (mInstance == null) {
			// The context from the first call is kept for the instance's lifetime, and contexts
			// passed on later calls are ignored.
			mInstance = new UserProfileManager(context);
		}

		return mInstance;
	}

	public JSONObject read() {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
            // The session key is read again on each call, so the key current at request time is
            // sent.
            req.put("session_key", SettingsPreference.getInstance(this.mContext).getSessionKey());
            req.put("uid", "");
			Http http = new Http();
			res = http.Request(this.server + "GetUserInfo", Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is null if building the request or the HTTP call threw an exception.
		return res;
	}

	public JSONObject read(String id) {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
            req.put("id", id);
			Http http = new Http();
			res = http.Request(this.server + "Read", Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == null) {
			res = null;
		}
		return res;
	}

}
