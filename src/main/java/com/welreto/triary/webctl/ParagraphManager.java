/*
 * Creates, updates, deletes and reads paragraphs on the Paragraph web service. create and update
 * turn a ParagraphsObj into a JSON body holding the session key, a formatted timestamp, photo and
 * thumbnail URLs, the comment and, when known, a place id. update and delete address the paragraph
 * by ParagraphId in the URL path, so that field must be set before either acts. Each method
 * returns the parsed server reply, or null when an exception is thrown before one arrives.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.TriaryLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParagraphManager {
    private static final String LOG_TAG = "ParagraphManager";
    private static ParagraphManager mInstance = null;

    Context mContext;
    String server;
    SettingsPreference mSp;

    public static synchronized ParagraphManager getInstance(Context c) {
	if (mInstance == null) {
	    mInstance = new ParagraphManager(c);
	}

	return mInstance;
    }

    private ParagraphManager(Context c) {
	mContext = c;
	mSp = SettingsPreference.getInstance(mContext);
	server = mSp.getWebServiceSite() + "travelapi/Paragraph.svc/";
    }

    /**
     * Success means status equal to EC_SUCCESS; the reply then carries paragraph_id, and the
     * caller must store it, since dtour is not changed here.
     */
    public JSONObject createParagraph(ParagraphsObj dtour) {
	TriaryLog.i(LOG_TAG, "createParagraph");

	JSONObject req = new JSONObject();
	JSONObject res = null;
	// Rebuilds the service URL from the current settings on each call rather than using the field
	// fixed at construction.
	String server = SettingsPreference.getInstance(mContext)
		.getWebServiceSite()
		+ "travelapi/Paragraph.svc/";

	try {

	    Log.i(LOG_TAG, "tour_id: " + dtour.tourId);
	    
	    
	    // Locale.US keeps digits and separators fixed; the time zone is the device default, so one
	    // instant can format differently on devices set to different zones.
	    SimpleDateFormat formatter = new SimpleDateFormat(
		    "yyyy.MM.dd HH:mm:ss", Locale.US);

	    req.put("session_key", SettingsPreference.getInstance(mContext)
		    .getSessionKey());
	    req.put("tour_id", dtour.tourId);
	    // timestampspan is taken as milliseconds since the epoch, as java.util.Date expects.
	    req.put("ts", formatter.format(new Date(dtour.timestampspan)));
	    req.put("photo_urls", dtour.photoUrl);
	    req.put("thumbnail_urls", dtour.thumbnailUrl);
	    req.put("comment", dtour.comment);

	    // place_id is left out when there is no place or its db_placd_id is empty, so the server
	    // then gets no place link.
	    if (dtour.place != null && !dtour.place.db_placd_id.isEmpty()) {
		req.put("place_id", dtour.place.db_placd_id);
		Log.i(LOG_TAG, "Put place_id: " + dtour.place.db_placd_id);
	    }

	    Http http = new Http();
	    res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();
	    TriaryLog.i(LOG_TAG, "return status: " + res.getInt("status"));

	    if (res.getInt("status") == ErrorCode.EC_SUCCESS) {
		Log.i(LOG_TAG,
			"res.getLong(paragraph_id): "
				+ res.getLong("paragraph_id"));

		req.put("id", res.getLong("paragraph_id"));
		req.put("tour_id", dtour.tourId);
		req.put("local_photo_paths", dtour.localPhotoPath);
	    }

	} catch (JSONException e) {
	    Log.i(LOG_TAG, "exception createdaytour: " + e.toString());
	} catch (Exception e) {
	    TriaryLog.i(LOG_TAG, "exception: " + e.toString());
	}

	return res;

    }

    /**
     * Sends the same fields as createParagraph except tour_id, as a PUT to server + ParagraphId.
     */
    public JSONObject updateParagraph(ParagraphsObj dtour) {
	TriaryLog.i(LOG_TAG, "updateParagraph");

	JSONObject req = new JSONObject();
	JSONObject res = null;
	String server = SettingsPreference.getInstance(mContext)
		.getWebServiceSite()
		+ "travelapi/Paragraph.svc/";

	try {

	    SimpleDateFormat formatter = new SimpleDateFormat(
		    "yyyy.MM.dd HH:mm:ss", Locale.US);

	    req.put("session_key", SettingsPreference.getInstance(mContext)
		    .getSessionKey());

	    req.put("ts", formatter.format(new Date(dtour.timestampspan)));
	    req.put("photo_urls", dtour.photoUrl);
	    req.put("thumbnail_urls", dtour.thumbnailUrl);
	    req.put("comment", dtour.comment);

	    if (dtour.place != null && !dtour.place.db_placd_id.isEmpty()) {
		req.put("place_id", dtour.place.db_placd_id);
		Log.i(LOG_TAG, "Put place_id: " + dtour.place.db_placd_id);
	    }

	    Http http = new Http();
	    res = http.Request(server + dtour.ParagraphId,
		    Http.HTTP_REQUEST_METHOD.PUT, req.toString());
	    http.close();
	    TriaryLog.i(LOG_TAG, "return status: " + res.getInt("status"));
	} catch (Exception e) {
	    TriaryLog.i(LOG_TAG, "exception: " + e.toString());
	}

	return res;
    }

    /**
     * Sends a DELETE to server + ParagraphId with the session key both in the query string and in
     * the body.
     */
    public JSONObject deleteDayTour(ParagraphsObj dtour) {
	TriaryLog.i(LOG_TAG, "deleteDayTour");
	JSONObject req = new JSONObject();
	JSONObject res = null;
	String server = SettingsPreference.getInstance(mContext)
		.getWebServiceSite()
		+ "travelapi/Paragraph.svc/";
	try {

	    req.put("session_key", SettingsPreference.getInstance(mContext)
		    .getSessionKey());
	    req.put("id", dtour.tourId);

	    Http http = new Http();

	    res = http.Request(
		    server + dtour.ParagraphId
			    + "?session_key="
			    + SettingsPreference.getInstance(mContext)
				    .getSessionKey(),
		    Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
	    http.close();
	    TriaryLog.i(LOG_TAG, "return status: " + res.getInt("status"));
	    TriaryLog.i(LOG_TAG, "return status des: " + res.getString("description"));
	} catch (Exception e) {
	    TriaryLog.i(LOG_TAG, "exception: " + e.toString());
	}

	return res;
    }

    /* Reads one paragraph by its id */
    public JSONObject read(String paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {
	    req.put("session_key", mSp.getSessionKey());
	    req.put("paragraph_id", paragraphId);

	    Http http = new Http();
	    // Posts to the Read endpoint with the id in the body rather than in the path.
	    res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }

}
