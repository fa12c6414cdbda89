// Stand-in for the Facebook SDK's GraphRequest (not served here): the "me" request answers with the
// local account of FacebookSdk ({"id", "name", "email"}), delivered on the main looper like the
// real asynchronous request.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Answers on the main looper (a test idles it); a request without a token gets a null user. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null && FacebookSdk.LOCAL_USER_ID.equals(accessToken.getUserId())) {
                    try {
                        me = new JSONObject()
                                .put("id", FacebookSdk.LOCAL_USER_ID)
                                .put("name", FacebookSdk.LOCAL_USER_NAME)
                                .put("email", FacebookSdk.LOCAL_USER_EMAIL);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(GraphRequest.this));
                }
            }
        });
    }
}
