/*
 * Wraps the user calls of the web service's User.svc endpoint. Each public method builds a JSON
 * body from an AccountObj or a session key, posts it through a new Http instance that it closes
 * afterwards, and returns the JSON reply unchanged. The base URL is read from SettingsPreference
 * on every call, not cached. Login and session extension also write shared state: on a success
 * status with a non-empty session key they store the key in SettingsPreference and set
 * StatusCtl.IsLoggedIn. Every method catches its own exceptions, so callers get null or the reply
 * already received rather than a throw.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.Calculate;

import org.json.JSONObject;

public class AccountManager {
    private final static String LOG_TAG = "AccountManager";
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile AccountManager mInstance = null;
    private Context mContext = null;
    private AccountManager(Context context) {
        mContext = context;
    }

    /**
     * Only the Context passed on the first call is stored; contexts passed on later calls are
     * ignored.
     */
    public static AccountManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AccountManager.class) {
                if (mInstance == null) {
                    mInstance = new AccountManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Picks the credentials by flag, tested in order, so Facebook wins if both social flags are
     * set; the plain path sends the email with Calculate.calHash of the password instead of the
     * password itself. If Request yields null, the getInt below throws and the catch returns null.
     */
    public JSONObject loginAccount(AccountObj acc) {
        JSONObject retVal = null;
        JSONObject reqJson = new JSONObject();
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() +"travelapi/User.svc/";
        String method = "Login";
        try {
            if (acc.isFacebookLogin) {
                reqJson.put("email", acc.email);
                reqJson.put("facebook_appid",acc.facebook_appid);
                reqJson.put("facebook_token",acc.facebook_token);
                reqJson.put("facebook_user_id",acc.facebook_user_id);
            } else if (acc.isGooglePlusLogin) {
                reqJson.put("email", acc.email);
                reqJson.put("google_token", acc.google_token);
                reqJson.put("google_user_id", acc.google_user_id);
            } else {
                reqJson.put("email", acc.email);
                reqJson.put("password_hash", Calculate.calHash(acc.password));
            }
            Log.i(LOG_TAG, "Command: " + server);

            Http rest = new Http();
            retVal = rest.Request(server + method, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();

            String sessionkey=null;
            String id=null;
            // A reply without a status field throws here, which skips storing the session and
            // returns the reply as received.
            Log.i(LOG_TAG, "status: " + retVal.getInt("status"));
            if(retVal.getInt("status")==ErrorCode.EC_SUCCESS) {
                // getString throws when a success reply lacks session_key, so the caller gets the
                // reply but nothing is stored and the user is not marked logged in.
                sessionkey=retVal.getString("session_key");
                // user_id is optional: when it is absent, null is what reaches setUserId2 below.
                id=retVal.optString("user_id", null);
                Log.i(LOG_TAG, "session_key received");
                // A success response with an empty key stores nothing and leaves
                // StatusCtl.IsLoggedIn unchanged.
                if(sessionkey==null || sessionkey.equals("")) {
                    return retVal;
                }
                // The key is persisted before StatusCtl.IsLoggedIn is raised, so code that sees the
                // flag can already read the key.
                SettingsPreference.getInstance(mContext).setSessionKey(sessionkey);
                SettingsPreference.getInstance(mContext).setUserId2(id);
                StatusCtl.IsLoggedIn=true;
            }
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Sends a larger registration payload for each provider: Facebook adds the whole facebook_user
     * object, Google adds the avatar URL and display name, and the plain path adds name and
     * nickname. It posts to the User.svc root with no method name appended, unlike the other calls
     * here, and stores nothing; the caller reads the status from the reply.
     */
    public JSONObject createAccount(AccountObj acc) {
        JSONObject retVal = null;
        JSONObject reqJson = new JSONObject();
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() +"travelapi/User.svc/";
        try {
            if (acc.isFacebookLogin) {
                reqJson.put("email", acc.email);
                reqJson.put("facebook_appid",acc.facebook_appid);
                reqJson.put("facebook_token",acc.facebook_token);
                reqJson.put("facebook_user", acc.facebook_user);
                reqJson.put("facebook_user_id", acc.facebook_user_id);
            } else if (acc.isGooglePlusLogin) {
                reqJson.put("email", acc.email);
                reqJson.put("avatar_url", acc.google_avatar_url);
                reqJson.put("displayName", acc.google_display_name);
                reqJson.put("google_token", acc.google_token);
                reqJson.put("google_user_id", acc.google_user_id);
            } else {
                reqJson.put("email", acc.email);
                reqJson.put("password_hash", Calculate.calHash(acc.password));
                reqJson.put("name", acc.name);
                reqJson.put("nick_name", acc.nickname);
            }

            Http rest = new Http();
            retVal = rest.Request(server, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();

            Log.i(LOG_TAG, "return status: " + retVal.getInt("status"));
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Exchanges the given key for a new one through ExtendSession. On success with a non-empty
     * key, the new key replaces the stored one and IsLoggedIn is set; otherwise the stored state
     * is left as it was.
     */
    public JSONObject extendSessionkey(String sessionKey) {
        JSONObject retVal = null;
        JSONObject reqJson = new JSONObject();
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() +"travelapi/User.svc/";
        String method = "ExtendSession";
        try {
            reqJson.put("session_key", sessionKey);
            Http rest = new Http();
            retVal = rest.Request(server + method, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
            if (retVal == null) {
                retVal = null;
                Log.e(LOG_TAG, "extendSessionkey() res = null");
                return retVal;
            }

            String sessionkey = null;
            if (retVal.getInt("status") == ErrorCode.EC_SUCCESS) {
                sessionkey = retVal.getString("session_key");
                Log.i(LOG_TAG, "session_key received");
            }
            // sessionkey is still null after any non-success status, so this one check covers both
            // a failed call and an empty key.
            if (sessionkey != null && !sessionkey.isEmpty()) {
                SettingsPreference.getInstance(mContext).setSessionKey(sessionkey);
                StatusCtl.IsLoggedIn = true;
            }
            Log.i(LOG_TAG, "return status: " + retVal.getInt("status"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Posts the image as a base64 string together with the account's session key, then passes the
     * reply's avatar_url to Factory. A reply without avatar_url throws inside the try, so Factory
     * is not updated, but the reply is still returned.
     */
    public JSONObject uploadAvatarPhoto(AccountObj acc) {
        JSONObject retVal = null;
        JSONObject reqJson = new JSONObject();
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() +"travelapi/User.svc/";
        String method = "UploadAvatar";
        try {
            reqJson.put("session_key", acc.sessionKey);
            reqJson.put("base64Img", acc.base64Img);

            Http rest = new Http();
            retVal = rest.Request(server + method, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
            Factory.setUserAvatarUrl(retVal.getString("avatar_url"));
        } catch (Exception e) {
            Log.e(LOG_TAG,e.toString());
        }
        return retVal;
    }

    /**
     * This and the next two methods post to the same Update method. Each body holds session_key
     * plus exactly one field, and that field is the only difference between the requests.
     */
    public JSONObject updateUserNickname(AccountObj acc) {
        JSONObject reqJson = new JSONObject();
        JSONObject retVal = null;
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() + "travelapi/User.svc/";
        String function = "Update";
        try {
            reqJson.put("session_key", acc.sessionKey);
            reqJson.put("nick_name", acc.nickname);
            Http rest = new Http();
            retVal = rest.Request(server + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    public JSONObject updateUserSexuality(AccountObj acc) {
        JSONObject reqJson = new JSONObject();
        JSONObject retVal = null;
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() + "travelapi/User.svc/";
        String function = "Update";
        try {
            reqJson.put("session_key", acc.sessionKey);
            reqJson.put("gender", acc.sexuality);
            Http rest = new Http();
            retVal = rest.Request(server + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    public JSONObject updateUserPassword(AccountObj acc) {
        JSONObject reqJson = new JSONObject();
        JSONObject retVal = null;
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() + "travelapi/User.svc/";
        String function = "Update";
        try {
            reqJson.put("session_key", acc.sessionKey);
            // Uses the same Calculate.calHash as loginAccount and createAccount, so all three send
            // the password in the same hashed form.
            reqJson.put("password_hash", Calculate.calHash(acc.password));
            Http rest = new Http();
            retVal = rest.Request(server + function, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
        } catch (Exception e) {
        }
        return retVal;
    }
    /**
     * updateType is matched against AccountManagerThread's UPDATE_CURRENT_CITY, UPDATE_HOMETOWN
     * and UPDATE_BIRTHDAY. Any other value sends a body carrying only session_key.
     */
    public JSONObject updateUserInfo(AccountObj acc, int updateType) {
        JSONObject retVal = null;
        JSONObject reqJson = new JSONObject();
        String server = SettingsPreference.getInstance(mContext).getHttpsWebServiceSite() +"travelapi/User.svc/";
        String method = "Update";
        try {
            reqJson.put("session_key", acc.sessionKey);
            switch(updateType) {
                case AccountManagerThread.UPDATE_CURRENT_CITY:
                    reqJson.put("current_city", acc.current_city);
                    break;
                case AccountManagerThread.UPDATE_HOMETOWN:
                    reqJson.put("hometown", acc.hometown);
                    break;
                case AccountManagerThread.UPDATE_BIRTHDAY:
                    reqJson.put("birthday", acc.birthday);
                    break;
            }
            Http rest = new Http();
            retVal = rest.Request(server + method, Http.HTTP_REQUEST_METHOD.POST, reqJson.toString());
            rest.close();
        } catch (Exception e) {
        }
        return retVal;
    }
}
