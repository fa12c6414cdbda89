/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton with typed getters
 * and setters for session, login, account, server, language and filter values. Creating the
 * singleton checks a stored schema version; when it is missing or not 2 the store is cleared. In
 * every case defaults are then written for missing keys and the tour id is erased. Reads fall back
 * to per-key defaults such as "DEFAULT", "", null, 0 or true, and most writes use apply(), so
 * values land in memory at once and on disk later.
 */
package com.welreto.triary.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.util.TriaryLog;

import java.util.Locale;

/**
 * Stores the application settings in the default shared preferences.
 */
public class SettingsPreference {
	private static final String LOG_TAG = "SettingsPreference";
	/**
	 * Schema version checked by checkSharedPrefVer; any stored value other than 2 causes a full
	 * clear when the singleton is created.
	 */
	private static final int CURRENT_SHARED_PREF_VER = 2;
	private static SettingsPreference mInstance = null;
	private static SharedPreferences mSp = null;

	public static SettingsPreference getInstance(Context context) {
		if (mInstance == null) {
			// Double-checked locking: only the first caller builds the instance, and context
			// arguments passed later are ignored.
			synchronized (SettingsPreference.class) {
				if (mInstance == null) {
					mInstance = new SettingsPreference(context);
				}
			}
		}
		return mInstance;
	}

	private SettingsPreference(Context context) {
		mSp = PreferenceManager.getDefaultSharedPreferences(context);
		// Clean and reinit when the stored version is missing or differs.
		if(true != checkSharedPrefVer()){
			cleanSettingPreference();
		}
		// Runs after a clear as well, writing the defaults again. The default setters only add
		// missing keys, except that the tour id is emptied on every run.
		initSettingsPreference();
	}
	
	public void initSettingsPreference(){
		setDefaultSessionKey();
        setDefaultTourId();
        setDefaultSharedPrefVersion();
        setDefaultBillboardViewedId();
	}
	
	/**
	 * Removes every key, including login tokens, version code and First Launch, then restores the
	 * defaults. apply() updates the in-memory map at once, so the contains() checks in the default
	 * setters see an empty store.
	 */
	public void cleanSettingPreference() {
		SharedPreferences.Editor editor = mSp.edit();
        editor.clear();
        editor.apply();
        initSettingsPreference();
	}

	private void setDefaultBillboardViewedId() {
		// Create default id if not existed.
		if (!mSp.contains("BillboardId")) {
			TriaryLog.i(LOG_TAG, "setDefaultBillboardViewedId()");
			mSp.edit().putString("BillboardId", "").apply();
		}
	}

	private void setDefaultSharedPrefVersion() {
		// Create default shared pref version if not existed.
		if (!mSp.contains("shared_pref_ver")) {
			TriaryLog.i(LOG_TAG, "setDefaultSharedPrefVersion()");
			mSp.edit()
					.putInt("shared_pref_ver", CURRENT_SHARED_PREF_VER)
					.apply();
		}
	}

	private boolean checkSharedPrefVer() {
		// A missing key reads as -1 and fails. For example, a stored 1 gives false and a stored 2
		// gives true.
		return (mSp.getInt("shared_pref_ver", -1) != -1)
				&& (mSp.getInt("shared_pref_ver", -1) == CURRENT_SHARED_PREF_VER);
	}

	private void setDefaultSessionKey() {
		// Create default session_key if not existed.
		if (!mSp.contains("SessionKey")) {
			TriaryLog.i(LOG_TAG, "setDefaultSessionKey()");
			mSp.edit().putString("SessionKey", "DEFAULT").apply();
		}
	}

	private void setDefaultTourId() {
		String tourID = mSp.getString("TourId", "");
		// Erase last time session.
		if (!tourID.isEmpty()) {
			mSp.edit().putString("TourId", "").apply();
		}
	}

	public void setGooglePlusMail(String email) {
		mSp.edit().putString("Google+ Mail", email).apply();
	}

	public String getGooglePlusMail() {
		return mSp.getString("Google+ Mail", "DEFAULT");
	}
	
	public int getServerIndex() {
		return mSp.getInt("ServerIndex", 1);
	}

	public void setServerIndex(int input) {
		Log.i(LOG_TAG, "setServerIndex() - " + input);
		mSp.edit().putInt("ServerIndex", input).apply();
	}

	/**
	 * The server index is used directly as an array position, so setServerIndex must store an
	 * index within PropertyDefine's site arrays or this throws ArrayIndexOutOfBoundsException.
	 */
	public String getWebServiceSite() {
		return PropertyDefine.WEB_SERVER_SITE_DEFAULT_VALUE[getServerIndex()];
	}
	
	public String getHttpsWebServiceSite() {
		return PropertyDefine.WEB_SERVICE_HTTPS_DEFAULT_VALUE[getServerIndex()];
	}

	/**
	 * Uses commit(), which writes synchronously. Passing NONE writes nothing and leaves the
	 * previous mode in place.
	 */
	public void setLoginMode(StatusCtl.LOGIN_MODE mode) {
		if (mode == StatusCtl.LOGIN_MODE.EMAIL_REGISTER) {
			mSp.edit().putString("Login Mode", "User Mail").commit();
		} else if (mode == StatusCtl.LOGIN_MODE.FACEBOOK) {
			mSp.edit().putString("Login Mode", "Facebook").commit();
		} else if (mode == StatusCtl.LOGIN_MODE.GOOGLEPLUS) {
			mSp.edit().putString("Login Mode", "GooglePlus").commit();
		}
	}

	public StatusCtl.LOGIN_MODE getLoginMode() {
		// A missing or unrecognised label falls through to NONE.
		String loginMode = mSp.getString("Login Mode", "DEFAULT");
		switch (loginMode) {
		case "User Mail":
			return StatusCtl.LOGIN_MODE.EMAIL_REGISTER;
		case "Facebook":
			return StatusCtl.LOGIN_MODE.FACEBOOK;
		case "GooglePlus":
			return StatusCtl.LOGIN_MODE.GOOGLEPLUS;
		default:
			return StatusCtl.LOGIN_MODE.NONE;
		}
	}

	public String getFacebookToken() {
		return mSp.getString("Facebook Token", "DEFAULT");
	}

	public void setFacebookToken(String input) {
		mSp.edit().putString("Facebook Token", input).apply();
	}

	public String getFacebookUserId() {
		return mSp.getString("Facebook User ID",
				"DEFAULT");
	}

	public void setFacebookUserId(String input) {
		mSp.edit().putString("Facebook User ID", input).apply();
	}

	public String getGoogleToken() {
		return mSp.getString("Google Token", "DEFAULT");
	}

	public void setGoogleToken(String input) {
		mSp.edit().putString("Google Token", input).apply();
	}

	public String getGoogleUserId() {
		return mSp.getString("Google User ID", "DEFAULT");
	}

	public void setGoogleUserId(String input) {
		mSp.edit().putString("Google User ID", input).apply();
	}

	public String getSessionKey() {
		String key = mSp.getString("SessionKey", "DEFAULT");
		Log.i(LOG_TAG, "getSessionKey()");
		return key;
	}

	public void setSessionKey(String input) {
		Log.i(LOG_TAG, "setSessionKey()");
		TriaryLog.i(LOG_TAG, "setSessionKey()");
		mSp.edit().putString("SessionKey", input).apply();
	}

	public int getDbVersion() {
		return mSp.getInt("DB_VERSION", 0);
	}

	public void setDbVersion(int input) {
		mSp.edit().putInt("DB_VERSION", input).apply();
	}

	public void setEmail(String input) {
		mSp.edit().putString("Email", input).apply();
	}

	public String getEmail() {
		return mSp.getString("Email", "DEFAULT");
	}

	public void setUserId(String id) {
		mSp.edit().putString("User ID", id).apply();
	}

	public String getUserId() {
		return mSp.getString("User ID", "");
	}

	public void setUserId2(String id) {
		mSp.edit().putString("User ID 2", id).apply();
	}

	/**
	 * Unlike getUserId, this returns null rather than an empty string when unset.
	 */
	public String getUserId2() {
		return mSp.getString("User ID 2", null);
	}

	public void setFirstLaunch(boolean b) {
		mSp.edit().putBoolean("First Launch", b).apply();
	}

	/**
	 * Defaults to true, so a cleared store counts as a first launch again.
	 */
	public boolean getFirstLaunch() {
		return mSp.getBoolean("First Launch", true);
	}

	public void setVersionCode(int vc) {
		mSp.edit().putInt("Version Code", vc).apply();
	}

	public int getVersionCode() {
		return mSp.getInt("Version Code", 0);
	}

	/**
	 * Only zh_CN and zh_TW are stored; while unset they default to true when the device language
	 * starts with zh. For example, on an English device an unset zh_TW gives false. Every other
	 * language is reported as selected.
	 */
	public boolean getLanguageSelected(String language) {

		boolean result = true;
		if (language.equals("zh_CN")) {
			result = mSp.getBoolean(
					"iso639_zh_cn",
					Locale.getDefault().getLanguage()
							.startsWith("zh"));
		}
		if (language.equals("zh_TW")) {
			result = mSp.getBoolean(
					"iso639_zh_tw",
					Locale.getDefault().getLanguage()
							.startsWith("zh"));
		}
		return result;
	}

	public void setLanguageSelected(String language, boolean select) {
		if (language.equals("zh_CN")) {
			mSp.edit().putBoolean("iso639_zh_cn", select).apply();
		}
		if (language.equals("zh_TW")) {
			mSp.edit().putBoolean("iso639_zh_tw", select).apply();
		}
	}

	public void setBillboardId(String input) {
		mSp.edit().putString("BillboardId", input).apply();
	}

	public String getBillboardId() {
		return mSp.getString("BillboardId", "");
	}

	/**
	 * Only the triary source has a stored flag, defaulting to false; other sources always read
	 * false and setTourSourceFilter ignores them.
	 */
	public boolean getTourSourceFilter(String source) {
		boolean result = false;
		if (source.equals("triary")) {
			result = mSp.getBoolean("source_filter_triary", false);
		}
		return result;
	}

	public void setTourSourceFilter(String source, boolean select) {
		if (source.equals("triary")) {
			mSp.edit()
					.putBoolean("source_filter_triary", select)
					.apply();
		}
	}

	/**
	 * SharedPreferences keeps listeners only weakly, so callers must hold their own reference for
	 * callbacks to keep arriving.
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener lis) {
		mSp.registerOnSharedPreferenceChangeListener(lis);
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener lis) {
		mSp.unregisterOnSharedPreferenceChangeListener(lis);
	}
}
