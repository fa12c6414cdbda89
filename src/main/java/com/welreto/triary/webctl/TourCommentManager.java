/*
 * Sends tour comment requests to the comment web service as JSON POST bodies that carry the stored
 * session key, and returns the parsed reply. A single instance is built on the first getInstance
 * call and fixes the service URL from settings at that moment. create posts to the base URL and
 * read posts to its Read path; both return null when any step throws.
 */
package com.welreto.triary.webctl;

import android.content.Context;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class TourCommentManager {

	static TourCommentManager mInstance = null;
	Context mContext = null;
	String mServer = null;
	SettingsPreference mSp;

	private TourCommentManager(Context context) {
		mContext = context;
		mSp = SettingsPreference.getInstance(mContext);
		mServer = mSp.getWebServiceSite() + "travelapi/TourComment.svc/";
	}

	/**
	 * Only the first caller's context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized TourCommentManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TourCommentManager(context);
		}
		return mInstance;
	}

	public JSONObject create(String tour_id, String comment) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", tour_id);
			req.put("comment", comment);
			Http http = new Http();
			res = http.Request(mServer, Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public JSONObject read(String tourId) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", tourId);
			Http http = new Http();
			res = http.Request(mServer + "Read", Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
}
