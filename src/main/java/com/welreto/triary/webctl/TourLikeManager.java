/*
 * Creates, reads and deletes tour likes through the like web service, and records likes by user.
 * Each call builds a JSON body, sends it through a fresh Http instance and returns the parsed
 * reply. One shared instance fixes the service URL and settings handle on first use. The
 * TourLikeObj overloads take the session key and tour id from that object instead of from
 * settings. Every method returns null when an exception is thrown, and update always returns null.
 */
package com.welreto.triary.webctl;

import android.content.Context;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class TourLikeManager {

	private static TourLikeManager mInstance = null;
	private Context mContext = null;
	private String server = null;
	private SettingsPreference mSp;

	private TourLikeManager(Context context) {
		mContext = context;
		server = SettingsPreference.getInstance(mContext).getWebServiceSite()
				+ "travelapi/TourLike.svc/";
		mSp = SettingsPreference.getInstance(mContext);
	}

	public static synchronized TourLikeManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TourLikeManager(context);
		}
		return mInstance;
	}

	/**
	 * Posts to the base URL itself, so creating a like has no action path; the tour id goes out as
	 * a string here but as a long from the TourLikeObj overload.
	 */
	public JSONObject create(String tourId) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", tourId);
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public JSONObject create(TourLikeObj tObj) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", tObj.sessionKey);
			req.put("tour_id", tObj.tourId);
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public JSONObject update(TourLikeObj tObj) {
		return null;
	}

	public JSONObject read(long tourId) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", tourId);
			Http http = new Http();
			res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Deletion names the tour in the URL path and repeats the session key in both the query string
	 * and the body; for example, tour 42 targets .../TourLike.svc/42?session_key=<key>.
	 */
	public JSONObject delete(String tourId) {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", tourId);
			Http http = new Http();
			res = http.Request(server + tourId + "?session_key=" + mSp.getSessionKey(),
					Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public JSONObject delete(TourLikeObj tObj) {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", tObj.sessionKey);
			req.put("tour_id", tObj.tourId);
			Http http = new Http();
			res = http.Request(
					server + tObj.tourId + "?session_key=" + tObj.sessionKey,
					Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Unlike the other calls, this sends a user id instead of a session key and posts to the Like
	 * path.
	 */
	public JSONObject like(long userId, long tourId) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("user_id", userId);
			req.put("tour_id", tourId);
			Http http = new Http();
			res = http.Request(server + "Like", Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

}
