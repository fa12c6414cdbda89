/*
 * Keeps the signed-in user's session state and profile in process-wide static fields and runs the
 * app's one-time startup. init() sets up logging, preferences, screen properties and a local photo
 * folder, checks the stored session key with the account service, then starts a billboard reader
 * thread, all only on its first call. loadingUserData() then fills the shared UserInfo and avatar
 * from preferences, a local avatar file and the profile service, and reports to an optional
 * Handler. The static getters and setters read and write that same UserInfo, and cleanUserData()
 * clears it so the next load starts over.
 */
package com.welreto.triary.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.property.PropertyScreen;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.util.TriaryLog;
import com.welreto.triary.util.Utility;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.BillBoardManagerThread;
import com.welreto.triary.webctl.ErrorCode;
import com.welreto.triary.webctl.UserProfileManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Factory {

    /**
     * Message codes that loadingUserData sends to the caller's Handler.
     */
    public static final int MSG_FINISH_LOADING = 0;
    public static final int MSG_FAIL_LOADING = 1;
    /**
     * Return codes of init(); INIT_CONNECT_FAILED means the session check threw.
     */
    public static final int INIT_SUCCESS = 1;
    public static final int INIT_CONNECT_FAILED = -1;
    /**
     * Set even when the session check fails, so later init() calls skip all setup and return
     * INIT_SUCCESS.
     */
    private static boolean bInit = false;
    private static final String LOG_TAG = "Factory";
    public static Factory mInstance = null;
    /**
     * Set after a full successful load so loadingUserData skips reloading; only cleanUserData
     * clears it.
     */
    private static boolean sIsFinishLoading = false;

    private static Bitmap sUserAvatar = null;
    private static UserInfo sUserInfo = new UserInfo();

    private Context mContext = null;
    private Activity mActivity = null;
    private boolean mIsAlreadyFromServer = false;

    private Factory(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    public static boolean isFinishLoading() {
        return sIsFinishLoading;
    }

    /**
     * Resets the loaded flag and deletes the local avatar file, so the next loadingUserData
     * rereads everything and downloads the avatar again. bInit is left set, so init() does not
     * rerun its setup.
     */
    public void cleanUserData() {
        sIsFinishLoading = false;
        sUserAvatar = null;
        Utility.delAvatarImage(mContext);
        sUserInfo.resetAll();

         SettingsPreference.getInstance(mContext).cleanSettingPreference();
         StoreObject.freeStoreObject(mContext);
    }

    /**
     * Double-checked creation: only the first call's context and activity are kept, and arguments
     * of later calls are ignored.
     */
    public static Factory getInstance(Context context, Activity activity) {
        if (mInstance == null) {
            synchronized (Factory.class) {
                if (mInstance == null) {
                    mInstance = new Factory(context, activity);
                }
            }
        }

        return mInstance;
    }

    public int init() {
        int retval = INIT_SUCCESS;
        if (!bInit) {

            TriaryLog.initLog(mContext);
            SettingsPreference.getInstance(mContext);
            PropertyScreen.init(mActivity);
            // getFilesDir returns an existing app directory, so a single mkdir is enough to create
            // the photo folder under it.
            File photofolder = new File(mContext.getFilesDir() + "/photo");
            if (!photofolder.exists()) {
                photofolder.mkdir();
            }
            try {
                String sessionKey = SettingsPreference.getInstance(mContext).getSessionKey();
                // Cleared before the check so that a rejected, absent or failed session leaves the
                // user logged out.
                StatusCtl.IsLoggedIn = false;
                // "DEFAULT" marks that no session key is stored. A non-zero status from the server
                // replaces the key with "DEFAULT". A null response keeps the key but leaves
                // IsLoggedIn false.
                if (!sessionKey.equals("DEFAULT")) {
                    JSONObject res = AccountManager.getInstance(mContext).extendSessionkey(sessionKey);
                    if (res != null) {
                        if (res.getInt("status") != ErrorCode.EC_SUCCESS) {
                            SettingsPreference.getInstance(mContext).setSessionKey("DEFAULT");
                        }else {
                            // The login mode is restored from preferences only when the server
                            // accepts the key.
                            StatusCtl.sLoginMode = SettingsPreference.getInstance(mContext).getLoginMode();
                            StatusCtl.IsLoggedIn = true;
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception from the session check lands here, including a JSONException when
                // the response has no status field.
                retval = INIT_CONNECT_FAILED;
                e.printStackTrace();
            }

            bInit = true;
            // The billboard reader runs on its own thread, so init() returns without waiting for
            // it.
            readBillBoard();
        }
        return retval;
    }

    private void readBillBoard() {
        BillBoardManagerThread bThread = new BillBoardManagerThread(mContext);
        bThread.start();
    }


    /**
     * Runs the three loads in order on the caller's thread. On success the finished flag blocks
     * later reloads; on any exception the flag stays false, the Handler gets MSG_FAIL_LOADING and
     * then still gets MSG_FINISH_LOADING, so a receiver sees both. A call after a finished load
     * sends only MSG_FINISH_LOADING.
     */
    public void loadingUserData(Handler callback) {

        if (!sIsFinishLoading) {
            try {
                loadMail();
                loadAvatar();
                loadUserOtherData();
                
                // loadFromServer may have set this so that loadUserOtherData just above skipped a
                // second profile read; resetting it lets a load after cleanUserData read the
                // profile again.
                mIsAlreadyFromServer = false;
                sIsFinishLoading = true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception in loadingUserData", e);
                if (callback != null) {
                    Message msg = new Message();
                    msg.what = MSG_FAIL_LOADING;
                    callback.sendMessage(msg);
                }
            }
        }

        if (callback != null) {
            Message msg = new Message();
            msg.what = MSG_FINISH_LOADING;
            callback.sendMessage(msg);
        }
    }

    private void loadAvatar() throws JSONException {

        if(!loadFromLocalFile()) {
            loadFromServer();//本地没有才从网络获取
        }

    }
    
    private void loadMail() {
        sUserInfo.setMail(SettingsPreference.getInstance(mContext).getEmail());
    }

    /**
     * Reads the profile at most once per load, skipping when loadFromServer already did. Any
     * non-negative status counts as success; a missing user object or id throws JSONException up
     * to loadingUserData. Optional fields are copied only when present as strings, so absent or
     * non-string values leave the previous ones in place.
     */
    private void loadUserOtherData() throws JSONException{

        if(!mIsAlreadyFromServer) {
            JSONObject res = UserProfileManager.getInstance(mContext).read();
            if (res != null) {
                if (res.getInt("status") >= 0) {
                    JSONObject userData = res.getJSONObject("user");
                    String uid = userData.getString("id");
                    if ((uid!=null) && (uid.length()!=0)) {
                        sUserInfo.setUserID(uid);
                        SettingsPreference.getInstance(mContext).setUserId(uid);
                        if (userData.has("nick_name") && (userData.get("nick_name") instanceof String)) {
                            sUserInfo.setUserNickName(userData.getString("nick_name"));
                        }
                        if (userData.has("avatar_url") && (userData.get("avatar_url") instanceof String)) {
                            sUserInfo.setAvatarUrl(userData.getString("avatar_url"));
                        }
                        if (userData.has("gender") && (userData.get("gender") instanceof String)) {
                            sUserInfo.setSexuality(userData.getString("gender"));
                        }

                        if (userData.has("current_city") && (userData.get("current_city") instanceof String)) {
                            sUserInfo.setCurrentCity(userData.getString("current_city"));
                        }
                        if (userData.has("hometown") && (userData.get("hometown") instanceof String)) {
                            sUserInfo.setHometown(userData.getString("hometown"));
                        }
                        if (userData.has("birthday") && (userData.get("birthday") instanceof String)) {
                            sUserInfo.setBirthday(userData.getString("birthday"));
                        }

                        // Null here means no local avatar file was loaded, so the avatar is
                        // downloaded from the profile's URL and saved where loadFromLocalFile
                        // looks next time.
                        if (sUserAvatar == null) {
                            sUserAvatar = Utility.GetURLBitmap(sUserInfo.getAvatarUrl());
                            Utility.storeAvatarImage(sUserAvatar, mContext);//save avatar to local path
                        }

                    }
                }
            }
        }
    }

    /**
     * Maps "M" or "Male" to "Male" and "F" or "Female" to "Female"; matching is case-sensitive, so
     * "m", null or any other value gives an empty string.
     */
    public static String transformSexuality(String sexuality) {
        if (sexuality == null) {
            return "";
        }
        if (sexuality.equals("M") || sexuality.equals("Male")) {
            return "Male";
        }
        if (sexuality.equals("F") || sexuality.equals("Female")) {
            return "Female";
        }
        return "";

    }

    // ----------- getter of user data ----------------
    public String getUserUid() {
        // Falls back to the id saved in preferences while no profile id is held in memory.
        if(sUserInfo.getUserID().length() == 0){
            return SettingsPreference.getInstance(mContext).getUserId();
        }else{
            return sUserInfo.getUserID();
        }

    }

    public static Bitmap getUserAvatar() {
        return sUserAvatar;
    }

    public static String getUserNickname() {
        return sUserInfo.getNickName();
    }

    public static String getUserSexuality() {
        return sUserInfo.getSexuality();
    }

    public static String getsUserCurCity() {
        return sUserInfo.getCurrentCity();
    }

    public static String getsUserHometown() {
        return sUserInfo.getHometown();
    }

    public static String getsUserBirthday() {
        return sUserInfo.getBirthday();
    }
    // --------------------------------------------------

    // ----------- setter of user data ------------------
    public static void setUserUid(String uid) {
        sUserInfo.setUserID(uid);
    }

    public static void setUserAvatar(Bitmap avatar) {
        sUserAvatar = avatar;
    }

    public static void setUserNickname(String nickname) {
        sUserInfo.setUserNickName(nickname);
    }

    public static void setsUserCurCity(String sUserCurrentCity) {
        sUserInfo.setCurrentCity(sUserCurrentCity);
    }

    public static void setsUserHometown(String sUserHometown) {
        sUserInfo.setHometown(sUserHometown);
    }

    public static void setsUserBirthday(String sUserBirthday) {
        sUserInfo.setBirthday(sUserBirthday);
    }

    public static void setUserSexuality(String userSexuality) {
        sUserInfo.setSexuality(userSexuality);
    }
    // ----------------------------------------------------

    public String getUserMail() {
        // Same fallback as getUserUid, using the stored email.
        if(sUserInfo.getMail().length() == 0){
            return SettingsPreference.getInstance(mContext).getEmail();
        }
        return sUserInfo.getMail();
    }

    public static void setUserMail(String mail) {
        sUserInfo.setMail(mail);
    }

    public static String getsUserAvatarUrl() {
        return sUserInfo.getAvatarUrl();
    }

    public static void setUserAvatarUrl(String sUserAvatarPath) {
        sUserInfo.setAvatarUrl(sUserAvatarPath);
    }

    public static UserInfo getUserInfo() {
        return sUserInfo;
    }

//---------------------Private Functions-------------------------
    private boolean loadFromLocalFile() {

        // Returns true as soon as the avatar file exists, whatever the decode gives, so loadAvatar
        // then skips the server path.
        File avatarFile = new File(Utility.getAvatarPath(mContext));
        if(!avatarFile.exists()) {
            return false;
        }
        sUserAvatar = Utility.getBitmapFromPath(avatarFile.getAbsolutePath());

        return true;
    }

    /**
     * Fetches the profile, which also downloads and saves the avatar, and sets the flag that keeps
     * loadingUserData from reading the profile twice.
     */
    private void loadFromServer() throws JSONException {
        loadUserOtherData();
        mIsAlreadyFromServer = true;
    }

}
