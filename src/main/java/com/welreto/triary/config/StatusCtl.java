package com.welreto.triary.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welreto.triary.service.TourParagraphUpdateService;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.util.FacebookUtil;
import com.welreto.triary.util.GoogleUtility;

/**
 * The Runtime status holder
 * 
 */
public class StatusCtl {

	public enum LOGIN_MODE {
		NONE, EMAIL_REGISTER, FACEBOOK, GOOGLEPLUS
	}

	/**
	 * Runtime-only state, reset to these values in every new process.
	 */
	public static LOGIN_MODE sLoginMode = LOGIN_MODE.NONE;
	public static boolean IsLoggedIn = false;
	public static boolean IsAvatarPic = true;

	/**
	 * Returns a path inside the app-private files directory. The photo directory is not created
	 * here.
	 */
	public static String getAvatarPhotoPath(Context context) {
		return context.getFilesDir().toString() + "/photo/Avatar.png";
	}

	/**
	 * Inform both the two SNS to clean their own user data
	 */
	public static void cleanLoginStatus() {
		IsLoggedIn = false;
		StatusCtl.sLoginMode = StatusCtl.LOGIN_MODE.NONE;
		FacebookUtil.cleanUserData();
		GoogleUtility.cleanUserData();
	}

	public static void switchUser(String email, Context context) {
		// The stored email is "DEFAULT" when none is set, so the first real email always counts as
		// a user switch.
		if (!email
				.equals(SettingsPreference.getInstance(context).getEmail())) {
			SettingsPreference.getInstance(context).setEmail(email);
			// Another user: free the local cached store object.
			StoreObject.freeStoreObject(context);
		} else {
			// Same user: let the update service check the tour paragraphs.
			Intent intent = new Intent(context,
					TourParagraphUpdateService.class);
			Bundle bundle = new Bundle();
			// Passes check_no_update=true to the update service.
			bundle.putBoolean("check_no_update", true);
			intent.putExtras(bundle);
			context.startService(intent);
		}
	}
}
