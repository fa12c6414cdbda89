/*
 * Sets, queries and clears the current user's like on a paragraph through the ParagraphLike web
 * service, each call using a fresh Http object and the session key from settings. The long-id
 * methods also keep an in-memory map from paragraph id to liked state: create and delete write it
 * and read(long) consults it before asking the server. The String-id methods go straight to the
 * server and leave the map alone.
 */
package com.welreto.triary.webctl;

import android.content.Context;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.rest.Http;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParagraphLikeManager {
    
    private static ParagraphLikeManager mInstance = null;
    Context mContext;
    String server;
    SettingsPreference mSp;
    /**
     * Session key the map was filled under; read(long) compares it with the current key on every
     * call.
     */
    String session_key_cache;
    /**
     * Keys are boxed Long ids from the long overloads, so a String id never matches an entry.
     */
    Hashtable<Object, Boolean> map;

    public static synchronized ParagraphLikeManager getInstance(Context c) {
	if (mInstance == null) {
	    mInstance = new ParagraphLikeManager(c);
	}

	return mInstance;
    }

    private ParagraphLikeManager(Context c) {
	mContext = c;
	mSp = SettingsPreference.getInstance(mContext);
	server = mSp.getWebServiceSite() + "travelapi/ParagraphLike.svc/";
	session_key_cache = mSp.getSessionKey();
	map = new Hashtable<Object, Boolean>();
    }

    public JSONObject create(String paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {
	    req.put("session_key", mSp.getSessionKey());
	    req.put("paragraph_id", paragraphId);

	    Http http = new Http();
	    res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }

    public JSONObject create(long paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {
	    req.put("session_key", mSp.getSessionKey());
	    req.put("paragraph_id", paragraphId);

	    Http http = new Http();
	    res = http.Request(server, Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();
	    // Records true once the request returns without an exception; the reply's status is not
	    // checked.
	    map.put(paragraphId, true);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }

    /**
     * Uses the liked flag of the Read reply; a negative status, a null liked field or any
     * exception yields false.
     */
    public boolean read(String paragraphId) {
	JSONObject req = new JSONObject();

	boolean ret = false;
	try {
	    req.put("session_key", mSp.getSessionKey());
	    req.put("paragraph_id", paragraphId);

	    Http http = new Http();
	    JSONObject res = http.Request(server + "Read",
		    Http.HTTP_REQUEST_METHOD.POST, req.toString());
	    http.close();

	    if(res.getInt("status") >= 0
		&& !res.isNull("liked"))
	        ret = res.getBoolean("liked");
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return ret;
    }

    /**
     * Same Read request as read(String), but hands back the whole reply instead of a flag.
     */
    public JSONObject readEx(String paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;

	try {
	    req.put("session_key", mSp.getSessionKey());
	    req.put("paragraph_id", paragraphId);

	    Http http = new Http();
	    res = http.Request(server + "Read", Http.HTTP_REQUEST_METHOD.POST,
		    req.toString());
	    http.close();

	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }

    /* Liked state is cached per paragraph id; the cache is cleared when the session key changes. */
    public boolean read(long paragraphId) {
	
	if(!session_key_cache.equals(mSp.getSessionKey()))
	{
	    session_key_cache = mSp.getSessionKey();
	    map.clear();
	}

	boolean ret = false;
	// The cached value is used only while logged in; when logged out the server is asked every
	// time, though the answer is still stored.
	if(StatusCtl.IsLoggedIn && map.containsKey(paragraphId))
	{
	    ret = map.get(paragraphId);
	}
	else
        {
            JSONObject req = new JSONObject();
            try {
        	req.put("session_key", mSp.getSessionKey());
        	req.put("paragraph_id", paragraphId);

        	Http http = new Http();
        	JSONObject res = http.Request(server + "Read",
        		Http.HTTP_REQUEST_METHOD.POST, req.toString());
        	http.close();

        	// Here liked means a non-empty likes array: status 0 with one element gives true and
        	// stores 42→true, so a second logged-in read(42) returns true without a request; an
        	// empty array gives false.
        	if (res.getInt("status") >= 0) {
        	    if (!res.isNull("likes")) {
        		JSONArray ja = res.getJSONArray("likes");
        		if (ja.length() != 0)
        		    ret = true;
        	    }
        	}
            } catch (Exception e) {
        	e.printStackTrace();
            }
            
            // Stored even when the request threw, so a failure is cached as false until the
            // session key changes or create or delete overwrite it.
            map.put(paragraphId, ret);
        }

	return ret;
    }

    public JSONObject delete(String paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {
	    // The body is an empty JSON object; the id travels in the path and the session key in the
	    // query.
	    Http http = new Http();
	    res = http.Request(
		    server + paragraphId + "?session_key="
			    + mSp.getSessionKey(),
		    Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
	    http.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }

    public JSONObject delete(long paragraphId) {
	JSONObject req = new JSONObject();
	JSONObject res = null;
	try {
	    Http http = new Http();
	    res = http.Request(
		    server + paragraphId + "?session_key="
			    + mSp.getSessionKey(),
		    Http.HTTP_REQUEST_METHOD.DELETE, req.toString());
	    http.close();
	    
	    // Marks the paragraph unliked in the map once the DELETE returns without an exception.
	    map.put(paragraphId, false);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }
}
