/*
 * Reads one place from the Place web service by posting its id and the current session key to the
 * Read endpoint and returning the parsed reply. The single instance fixes the service URL at
 * construction and also takes the database from DatabaseManager at that time.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Database;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class PlaceManager {
    private static final String LOG_TAG = "GooglePlaceManager";
    private static PlaceManager mInstance = null;

    private Context mContext = null;
    private String server = null;
    Database mDb;
    SettingsPreference mSp;

    private PlaceManager(Context c) {
	mContext = c;
	server = SettingsPreference.getInstance(mContext).getWebServiceSite()
		+ "travelapi/Place.svc/";

	DatabaseManager dm = DatabaseManager.getInstance(mContext);
	mDb = dm.getDatabase();
	mSp = SettingsPreference.getInstance(mContext);
    }

    public static synchronized PlaceManager getInstance(Context c) {
	if (mInstance == null) {
	    mInstance = new PlaceManager(c);
	}
	return mInstance;
    }

    /**
     * Returns null if building or sending the request throws; a missing status field is logged,
     * but the reply is still returned.
     */
    public JSONObject read(String dbPlaceId) {
	Log.i(LOG_TAG, "read place");
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {

	    req.put("session_key", SettingsPreference.getInstance(mContext)
		    .getSessionKey());
	    req.put("place_id", dbPlaceId);

	    Http http = new Http();
	    res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();
	    Log.i(LOG_TAG, "return status: " + res.getInt("status"));

	} catch (Exception e) {
	    Log.i(LOG_TAG, "exception createplace: " + e.toString());
	}

	return res;

    }

}
