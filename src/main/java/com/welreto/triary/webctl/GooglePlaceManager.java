/*
 * Sends a place description to the GooglePlace web service as a POST and returns the server's JSON
 * reply. A single instance, built on the first getInstance call, fixes the service URL from the
 * web service site in settings. create reads the current session key on every call and sends it
 * beside a nested google_place object that holds the place fields.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Database;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class GooglePlaceManager {
    private static final String LOG_TAG = "GooglePlaceManager";
    private static GooglePlaceManager mInstance = null;
    
    private Context mContext = null;
    private String server = null;
    Database mDb;
    SettingsPreference mSp;
    
    private GooglePlaceManager(Context c)
    {
        mContext = c;
        server = SettingsPreference.getInstance(mContext).getWebServiceSite() + "travelapi/GooglePlace.svc/";
        mSp = SettingsPreference.getInstance(mContext);
    }
    
    /**
     * The Context passed on the first call is the one kept; later arguments are ignored because
     * the instance already exists.
     */
    public static synchronized GooglePlaceManager getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new GooglePlaceManager(c);
        }
        return mInstance;
    }
    
    /**
     * Returns the parsed reply, or null when building the body or the request itself throws; if
     * reading status afterwards throws, the reply already received is still returned.
     */
    public JSONObject create(GooglePOIData obj) {
    	Log.i(LOG_TAG, "Create google place");
    	JSONObject req = new JSONObject();
    	JSONObject res = null;
    	try {
    		
    		// The place fields are nested one level down, so the top-level body carries only the
    		// session key and this object.
    		JSONObject reqinside = new JSONObject();
    		reqinside.put("place_id", obj.place_id);
    		reqinside.put("name", obj.name);
    		reqinside.put("types", obj.types);
    		reqinside.put("latitude", obj.latitude);
    		reqinside.put("longitude", obj.longitude);
    		reqinside.put("scope", obj.scope);
    		reqinside.put("formatted_address", obj.formatted_address);
    		reqinside.put("formatted_phone_number", obj.formatted_phone_number);
    		reqinside.put("international_photo_number", obj.international_photo_number);
    		reqinside.put("website", obj.website);
    		
			req.put("session_key", SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("google_place", reqinside);
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST, req.toString());
	        // close is skipped when Request throws, since the jump goes straight to the catch.
	        http.close();
	        Log.i(LOG_TAG, "return status: " + res.getInt("status"));
	        
		} catch (Exception e) {
			Log.i(LOG_TAG, "exception createplace: " + e.toString());
		}
    	
    	return res;
    	
    }
    
    
    
}
