/*
 * Creates, reads and deletes paragraph replies through the ParagraphComment web service. Each call
 * builds a JSON body with a session key, sends it with a fresh Http object and returns the parsed
 * reply; any exception is printed and the method returns null or whatever reply had already
 * arrived. create and read take the session key from settings, while delete takes it from the
 * ParagraphCommentObj it is given.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;

import org.json.JSONObject;

public class ParagraphCommentManager {

	static final String LOG_TAG = "ParagraphCommentManager";
	static ParagraphCommentManager mInstance = null;
	Context mContext;
	String server;
	SettingsPreference mSp;

	public static synchronized ParagraphCommentManager getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new ParagraphCommentManager(c);
		}

		return mInstance;
	}

	private ParagraphCommentManager(Context c) {
		mContext = c;
		mSp = SettingsPreference.getInstance(mContext);
		server = mSp.getWebServiceSite()
				+ "travelapi/ParagraphComment.svc/";
	}

    public JSONObject create(String paragraphId, String comment)
    {
    	JSONObject req = new JSONObject();
    	JSONObject res = null;
    	try {
			req.put("session_key", mSp.getSessionKey());
			req.put("paragraph_id", paragraphId);
			req.put("comment", comment);
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST, req.toString());
	        http.close();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return res;
    }
    
    /**
     * Same request as the String overload, but paragraph_id goes into the JSON as a number rather
     * than a string.
     */
    public JSONObject create(long paragraphId, String comment)
    {
    	JSONObject req = new JSONObject();
    	JSONObject res = null;
    	try {
			req.put("session_key", mSp.getSessionKey());
			req.put("paragraph_id", paragraphId);
			req.put("comment", comment);
			Http http = new Http();
			res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST, req.toString());
	        http.close();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return res;
    }

    public JSONObject read(String paragraphId)
    {
    	JSONObject req = new JSONObject();
    	JSONObject res = null;
    	try {
			req.put("session_key", mSp.getSessionKey());
			req.put("paragraph_id", paragraphId);
			Http http = new Http();
			// Posts to the Read endpoint under the service root rather than to the root itself.
			res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST, req.toString());
	        http.close();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return res;
    }

    
    public JSONObject delete(ParagraphCommentObj pObj) {
		
		JSONObject req = new JSONObject();
		JSONObject res = null;
		try {
			req.put("session_key", pObj.sessionKey);
			req.put("reply", pObj.reply);

			Http http = new Http();
			
			// The reply value forms the URL path and the session key the query string, and both
			// are repeated in the body.
			res = http.Request(server + pObj.reply + "?session_key=" + pObj.sessionKey, Http.HTTP_REQUEST_METHOD.DELETE,
					req.toString());
			
			http.close();
			// Reading status or description throws if either key is missing; the catch then still
			// returns the reply.
			Log.i(LOG_TAG, "return status: " + res.getInt("status"));
	        Log.i(LOG_TAG, "return status des: " + res.getString("description"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
    
    
}
