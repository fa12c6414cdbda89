/*
 * Wraps the tour web service: creating, reading, updating, publishing and deleting tours, listing
 * the latest tours and a user's tours, and posting sample tours. Each call builds a JSON request,
 * sends it through a new Http instance and returns the parsed reply, or null if an exception is
 * thrown before the reply is assigned. readTour also copies the returned tour into the local
 * document database through dbPush, which inserts or updates a document keyed by the tour's _id.
 * One shared instance, created on the first getInstance call, holds the service URL, the database
 * and the settings taken from that first context.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.google.gson.Gson;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.property.PropertyWebService;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.TriaryLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourManager {

	final static String LOG_TAG = "TourManager";

	static TourManager mInstance = null;

	ParagraphManager mParagraphManager = null;
	GooglePlaceManager mGooglePlaceManager = null;
	UserProfileManager mUserProfileManager = null;
	Context mContext = null;
	String server = null;

	/**
	 * Local document store, read and written here only by __dbPush to cache tours fetched from the
	 * server.
	 */
	Database mDb;
	SettingsPreference mSp;

	private TourManager(Context context) {
		mGooglePlaceManager = GooglePlaceManager.getInstance(context);
		mParagraphManager = ParagraphManager.getInstance(context);
		mContext = context;
		server = SettingsPreference.getInstance(mContext).getWebServiceSite()
				+ "travelapi/Tour.svc/";
		DatabaseManager dm = DatabaseManager.getInstance(mContext);
		mDb = dm.getDatabase();
		mSp = SettingsPreference.getInstance(mContext);
	}

	public static synchronized TourManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TourManager(context);
		}
		return mInstance;
	}

	/**
	 * Sends only the session key, title and access level; the other TourObj fields go out only
	 * through updateTour.
	 */
	public JSONObject createTour(TourObj tour) {
		TriaryLog.i(LOG_TAG, "createTour");

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd",
					Locale.US);

			req.put("session_key",
					SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("title", tour.title);
			req.put("access_level", tour.accessLevel);

			// request
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

			// res is already assigned at this point. If the reply lacks status, or res is null,
			// the exception is caught below and the reply is still returned.
			TriaryLog.i(LOG_TAG,
					"return status: " + res.getInt("status"));
			if (res.has("msg")) {
				TriaryLog.i(LOG_TAG,
						"return status msg: " + res.getString("msg"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public JSONObject readTour(String id) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("session_key", mSp.getSessionKey());
			req.put("tour_id", id);
			Http http = new Http();
			res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST,
					req.toString());
			http.close();

			// Caches the tour locally only when the reply carries a tour object; other replies are
			// returned without touching the database.
			if (res.has("tour"))
				dbPush(res.getJSONObject("tour"));
			
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Needs no session key; only the tour id is posted to TourUpdateTime.
	 */
	public JSONObject readTourUpdateTime(long tour_id) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("tour_id", tour_id);
			Http http = new Http();
			res = http.Request(server + "TourUpdateTime",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;

	}

	/**
	 * Also sends no session key; publish_time is passed through exactly as given.
	 */
	public JSONObject readLatestExternalTours(String publish_time) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			req.put("publish_time", publish_time);
			Http http = new Http();
			res = http.Request(server + "LatestExternalTours",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * languages is always an empty array, and sources holds triary only when that filter is on in
	 * settings. search and country_id are left out when null or empty. For example, with the
	 * filter off, search "" and countryId "FR", the body is {languages:[], sources:[],
	 * publish_time:..., country_id:"FR"}.
	 */
	public JSONObject readLatestTours(String publish_time, String search, String countryId) {

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {

			// languages
			JSONArray langs = new JSONArray();
			req.put("languages", langs);

			// source
			JSONArray sources = new JSONArray();
			if (mSp.getTourSourceFilter("triary"))
				sources.put("triary");
			req.put("sources", sources);

			req.put("publish_time", publish_time);
			if (search != null && search.length() > 0) {
				req.put("search", search);
			}
			if (countryId != null && countryId.length() > 0) req.put("country_id", countryId);
			Http http = new Http();
			res = http.Request(server + "LatestTours",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public JSONObject updateTour(TourObj tour) {
		TriaryLog.i(LOG_TAG, "updateTour");

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd",
					Locale.US);

			req.put("session_key",
					SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("title", tour.title);
			// Dates go out as yyyy.MM.dd from the millisecond spans in the device's default time
			// zone, so the same span can give a different day on devices set to different zones.
			req.put("start_date",
					formatter.format(new Date(tour.startTimeSpan)));
			req.put("end_date",
					formatter.format(new Date(tour.endTimeSpan)));
			req.put("summary", tour.summary);
			req.put("access_level", tour.accessLevel);
			// thumbnailUrl is preferred over url, and cover_photo is omitted when neither is set.
			if (tour.cover_photo != null &&
					tour.cover_photo.thumbnailUrl != null &&
					!tour.cover_photo.thumbnailUrl.equals("")) {
				req.put("cover_photo", tour.cover_photo.thumbnailUrl);
				Log.i(LOG_TAG, "put cover_photo thumbnailUrl: " + tour.cover_photo.thumbnailUrl);
			}
			else if (tour.cover_photo != null &&
					tour.cover_photo.url != null &&
					!tour.cover_photo.url.equals("")) {
				req.put("cover_photo", tour.cover_photo.url);
				Log.i(LOG_TAG, "put cover_photo url: " + tour.cover_photo.url);				
			}

			// request
			Http http = new Http();
			// An update is a PUT to the tour id appended to the service URL; for example, id 17
			// targets .../Tour.svc/17.
			res = http.Request(server + tour.id,
					Http.HTTP_REQUEST_METHOD.PUT, req.toString());
			http.close();

			TriaryLog.i(LOG_TAG,
					"return status: " + res.getInt("status"));
			if (res.has("msg")) {
				TriaryLog.i(LOG_TAG,
						"return status msg: " + res.getString("msg"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * The id goes in the URL path and in the body, and the session key goes in the query string
	 * and the body. A reply without description throws inside the try, yet the reply is still
	 * returned.
	 */
	public JSONObject deleteTour(String id) {
		TriaryLog.i(LOG_TAG, "deleteTour");

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			req.put("session_key",
					SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("id", id);

			Http http = new Http();
			res = http
					.Request(server + id
							+ "?session_key="
							+ SettingsPreference.getInstance(mContext)
									.getSessionKey(),
							Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
			http.close();

			TriaryLog.i(LOG_TAG,
					"return status: " + res.getInt("status"));
			TriaryLog.i(LOG_TAG,
					"return status des: " + res.getString("description"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Same request as deleteTour(String), with the id taken from the TourObj.
	 */
	public JSONObject deleteTour(TourObj tour) {
		TriaryLog.i(LOG_TAG, "deleteTour");

		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			req.put("session_key",
					SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("id", tour.id);

			Http http = new Http();
			res = http
					.Request(server + tour.id
							+ "?session_key="
							+ SettingsPreference.getInstance(mContext)
									.getSessionKey(),
							Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
			http.close();

			TriaryLog.i(LOG_TAG,
					"return status: " + res.getInt("status"));
			TriaryLog.i(LOG_TAG,
					"return status des: " + res.getString("description"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Sets the caller's tour to public before updating, so the object stays public even if the
	 * request fails.
	 */
	public JSONObject publishTour(TourObj tour) {
		tour.accessLevel = PropertyWebService.ACCESS_LEVEL_PUBLIC;
		return updateTour(tour);
	}

	/**
	 * Forwards to __dbPush; a null argument is ignored there.
	 */
	public void dbPush(JSONObject jso) {
		__dbPush(jso);
	}

	/**
	 * Upserts the JSON into the local database under its _id, converting it to a HashMap with Gson
	 * for putProperties. The passed JSON is changed in place. A missing _id or any store failure
	 * is only logged.
	 */
	private void __dbPush(JSONObject jso) {
		if (jso == null)
			return;

		try {
			String docID = jso.getString("_id");
			Document doc = mDb.getDocument(docID);

			if (doc == null) {
				doc = mDb.createDocument();

				doc.putProperties(new Gson()
						.fromJson(jso.toString(), HashMap.class));

			} else {
				String id = jso.getString("_id");
				// _id is taken out before the update and put back afterwards, so the caller's
				// object keeps it.
				jso.remove("_id");
				// _rev is set to the current revision id so that the write builds on that
				// revision. It stays in the caller's JSON afterwards.
				if (doc.getCurrentRevision() != null) {
					jso.put("_rev", doc.getCurrentRevisionId());
				}

				doc.putProperties(new Gson()
						.fromJson(jso.toString(), HashMap.class));

				jso.put("_id", id);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Talks to the user service on the HTTPS site instead of the tour service; the local server
	 * variable hides the field.
	 */
	public JSONObject GetUserTours(String uid) {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			String sessionKey = SettingsPreference.getInstance(mContext)
					.getSessionKey();
			String server = SettingsPreference.getInstance(mContext)
					.getHttpsWebServiceSite() + "travelapi/User.svc/";

			req.put("session_key", sessionKey);
			req.put("uid", uid);

			// request
			Http http = new Http();
			res = http.Request(server + "GetUserTours",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in GetUserTours()", e);
		}
		return res;
	}

	/**
	 * Same request shape as GetUserTours, aimed at GetUserTourLikes.
	 */
	public JSONObject GetUserTourLikes(String uid) {
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			String sessionKey = SettingsPreference.getInstance(mContext)
					.getSessionKey();
			String server = SettingsPreference.getInstance(mContext)
					.getHttpsWebServiceSite() + "travelapi/User.svc/";

			req.put("session_key", sessionKey);
			req.put("uid", uid);

			// request
			Http http = new Http();
			res = http.Request(server + "GetUserTourLikes",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in GetUserTourLikes()", e);
		}
		return res;
	}

	/**
	 * Posts three sample tours in turn. The first is private with a title, dates and summary; the
	 * second is friends-only with a title and summary; the third is public with only an access
	 * level. Each reply's tour_id is stored, and a non-positive id is logged. A reply without
	 * tour_id throws, which ends the loop silently, so later samples are not posted.
	 */
	public void generateTestTour() {

		String server = SettingsPreference.getInstance(mContext)
				.getHttpsWebServiceSite() + "travelapi/";
		String server_tour = server + "Tour.svc/";

		JSONObject req_test_tour[] = { new JSONObject(), new JSONObject(),
				new JSONObject() };
		long[] test_tour_id = { 0, 0, 0 };
		String sessionKey = SettingsPreference.getInstance(mContext)
				.getSessionKey();
		String test_tour_title = "Sample test";
		String test_tour_summary = "Sample summary";
		long test_tour_start_date_span = Calendar.getInstance()
				.getTimeInMillis();
		long test_tour_end_date_span = Calendar.getInstance().getTimeInMillis();

		try {

			// request
			Http http = new Http();

			// test tour1
			req_test_tour[0].put("session_key", sessionKey);
			req_test_tour[0].put("title", test_tour_title + "0");
			req_test_tour[0]
					.put("start_time_span", test_tour_start_date_span);
			req_test_tour[0]
					.put("end_time_span", test_tour_end_date_span);
			req_test_tour[0].put("summary", test_tour_summary);
			req_test_tour[0]
					.put("access_level", PropertyWebService.ACCESS_LEVEL_PRIVATE);

			// test tour2
			req_test_tour[1].put("session_key", sessionKey);
			req_test_tour[1].put("title", test_tour_title + "1");
			req_test_tour[1].put("summary", test_tour_summary);
			req_test_tour[1]
					.put("access_level", PropertyWebService.ACCESS_LEVEL_FRIEND);

			// test tour3
			req_test_tour[2].put("session_key", sessionKey);
			req_test_tour[2]
					.put("access_level", PropertyWebService.ACCESS_LEVEL_PUBLIC);

			for (int i = 0; i < 3; i++) {
				JSONObject res = http.Request(server_tour,
						Http.HTTP_REQUEST_METHOD.POST, req_test_tour[i]
								.toString());
				test_tour_id[i] = res.getInt("tour_id");
				if (test_tour_id[i] <= 0) Log.d(LOG_TAG, "Fail to create test tour");
			}

		} catch (Exception e) {
			// Do nothing

		}

	}

}
