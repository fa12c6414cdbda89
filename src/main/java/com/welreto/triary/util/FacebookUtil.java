package com.welreto.triary.util;

/**
 * The Facebook profile of the current sign-in, filled by LoginDialog and read back when the
 * travel API login follows the registration.
 */
public class FacebookUtil {

    public static String sUserEmail = null;
    public static String sUserNickname = null;
    public static String sUserID = null;

    public static void cleanUserData() {
        sUserEmail = null;
        sUserNickname = null;
        sUserID = null;
    }
}
