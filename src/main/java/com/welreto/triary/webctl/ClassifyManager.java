/*
 * Requests continent and country lists from two endpoints, continent.svc and country.svc, whose
 * URLs are fixed when the singleton is built. Each read sends the session key, the language of the
 * passed Context and a showPriority of 1. It returns the JSON reply, or null after the failure is
 * logged.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.Utility;

import org.json.JSONObject;

public class ClassifyManager {
    private final static String LOG_TAG = "ClassifyManager";
    String serverContinent = null;
    String serverCountry = null;
    private static ClassifyManager mInstance = null;
    Context mContext;
    SettingsPreference mSp;
    private ClassifyManager(Context context){
        mContext = context;
        mSp = SettingsPreference.getInstance(mContext);
        serverContinent = mSp.getWebServiceSite() + "travelapi/continent.svc/";
        serverCountry = mSp.getWebServiceSite() + "travelapi/country.svc/";
    }

    public static synchronized ClassifyManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new ClassifyManager(context);
        }
        return mInstance;
    }

    public JSONObject readContinent(Context context, int showPriority) {
        JSONObject reqJson = new JSONObject();
        JSONObject resJson = null;
        try {
            reqJson.put("session_key", mSp.getSessionKey());
            String lan = Utility.getCurrentLanguage(context);
            Log.i(LOG_TAG,"language: "+lan);

            reqJson.put("language", lan);
            reqJson.put("showPriority", 1);
            String function = "Read";
            Http http = new Http();
            resJson = http.Request(serverContinent + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            http.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resJson;
    }

    public JSONObject readCountry(Context context, int showPriority, String continentId) {
        JSONObject reqJson = new JSONObject();
        JSONObject resJson = null;
        try {
            reqJson.put("session_key", mSp.getSessionKey());
            String lan = Utility.getCurrentLanguage(context);
            Log.i(LOG_TAG,"language: "+lan);

            reqJson.put("language", lan);
            reqJson.put("showPriority", 1);

            // locationId is added only for a non-null, non-empty id, so a missing or empty
            // continent id requests countries without a location filter.
            if (continentId != null && !continentId.isEmpty()) {
                reqJson.put("locationId", continentId);
            }
            String function = "Read";
            Http http = new Http();
            resJson = http.Request(serverCountry + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            http.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resJson;
    }
}
