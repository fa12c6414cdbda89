/*
 * Fetches billboard notices from Billboard.svc through a lazily created singleton. The service URL
 * is built once in the constructor from the non-HTTPS site setting, so later changes to that
 * setting have no effect on this instance. The session key and device language are read fresh on
 * each read() call, and a failure is logged and yields null.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.Utility;

import org.json.JSONObject;

public class BillBoardManager {
    private final static String LOG_TAG = "BillBoardManager";
    private static BillBoardManager mInstance = null;
    Context mContext;
    SettingsPreference mSp;
    String server;
    private BillBoardManager(Context context){
        mContext = context;
        mSp = SettingsPreference.getInstance(mContext);
        // Built once here and reused for every read().
        server = mSp.getWebServiceSite() + "travelapi/Billboard.svc/";
    }

    public static synchronized BillBoardManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new BillBoardManager(context);
        }
        return mInstance;
    }

    public JSONObject read() {
        JSONObject reqJson = new JSONObject();
        JSONObject resJson = null;
        try {
            reqJson.put("session_key", mSp.getSessionKey());
            String lan = Utility.getCurrentLanguage(mContext);
            Log.i(LOG_TAG,"language: "+lan);
            reqJson.put("language", lan);
            String function = "Read";
            Http http = new Http();
            resJson = http.Request(server + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            http.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resJson;
    }
}
