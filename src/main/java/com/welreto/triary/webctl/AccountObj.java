/*
 * Mutable holder for account data that UI code fills in and AccountManager turns into request
 * bodies; its fields are public and set directly. Most strings default to empty, while the
 * social-login fields, facebook_user and birthday start as null.
 */
package com.welreto.triary.webctl;

import android.util.Log;

import org.json.JSONObject;

public class AccountObj {
    private static final String LOG_TAG = "AccountObj";
    public String email = "";
    public String password = "";
    public String firstname = "";
    public String middlename = "";
    public String lastname = "";
    public String name = "";
    public String nickname = "";
    public String avatarurl = "";
    public String sexuality = "";
    public String createtime = "";
    public String sessionKey = "";
    public String facebook_appid;
    public String facebook_token;
    public JSONObject facebook_user;
    public String facebook_user_id;
    public String base64Img = "";
    /**
     * AccountManager tests isFacebookLogin before isGooglePlusLogin, so setting both selects the
     * Facebook fields.
     */
    public boolean isFacebookLogin = false;
    public String google_token;
    public String google_user_id;
    public boolean isGooglePlusLogin = false;
    public String google_avatar_url;
    public String google_display_name;
    public String current_city = "";
    public String hometown = "";
    public String birthday;

    @Override
    public String toString() {
        // Joins the first ten profile fields with ';' in declaration order; tokens, the session
        // key and the location fields are left out.
        return email + ";" + password + ";" + firstname + ";" + middlename + ";" + lastname + ";" +
                name + ";" + nickname + ";" + avatarurl + ";" + sexuality + ";" + createtime;
    }

    public void dump() {
        // same fields as toString(), with the password masked
        String str = email + ";***;" + firstname + ";" + middlename + ";" + lastname + ";" +
                name + ";" + nickname + ";" + avatarurl + ";" + sexuality + ";" + createtime;
        Log.i(LOG_TAG,""+str);
    }
}
