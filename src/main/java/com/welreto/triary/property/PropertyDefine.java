/*
 * Gathers app-wide constants: keys for stored settings, login-mode values, base web-service
 * addresses, date formats, size and time limits, message codes, profile action names, and local
 * folder and file names. Nothing is computed at run time except the format objects and a few
 * products of constants.
 */
package com.welreto.triary.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PropertyDefine {

	public static final String		DB_VERSION_KEY = "DB_VERSION";

	public static final String		USER_ID_KEY = "User ID";
	public static final String		USER_NAME_KEY = "User Name";
	public static final String		EMAIL_KEY = "Email";
	public static final String		FACEBOOK_TOKEN_KEY = "Facebook Token";
	public static final String		FACEBOOK_USER_ID_KEY = "Facebook User ID";
	public static final String		GOOGLE_TOKEN_KEY = "Google Token";
	public static final String		GOOGLE_USER_ID_KEY = "Google User ID";
	public static final String		GOOGLE_PLUS_MAIL_KEY = "Google+ Mail";
	/**
	 * The three values that follow are the possible login modes.
	 */
	public static final String		LOGIN_MODE_KEY = "Login Mode";
	public static final String		LOGIN_MODE_FACEBOOK_VALUE = "Facebook";
	public static final String		LOGIN_MODE_USER_MAIL_VALUE = "User Mail";
	public static final String		LOGIN_MODE_GOOGLE_PLUS_VALUE = "GooglePlus";
	public static final String		VERSION_CODE_KEY = "Version Code";
	public static final String		FIRST_LAUNCH_KEY = "First Launch";
	public static final String		SESSIONKEY_KEY = "SessionKey";
	public static final String		TOUR_ID_KEY = "TourId";
	public static final String		USER_ID_KEY2 = "User ID 2";
	public static final String		BILLBOARD_ID_KEY = "BillboardId";

	public static final String 		WEB_SERVER_SITE_KEY = "WebService";
	public static final String 		WEB_SERVICE_HTTPS_KEY = "WebServiceHttps";
	/**
	 * Each entry ends with a slash, while the paths in PropertyWebService have none at the start,
	 * so joining a base and a path leaves exactly one slash between them.
	 */
	public static final String		WEB_SERVER_SITE_DEFAULT_VALUE[] = 
	{
    "http://www.webservice.example/",
    "http://node.webservice.example/",
    "http://192.168.0.14:3000/",
	};

    /**
     * Matches the list above by index; only the first entry switches to https, and the other two
     * are the same as their plain counterparts.
     */
    public static final String		WEB_SERVICE_HTTPS_DEFAULT_VALUE[] = {
        "https://www.webservice.example/",
        "http://node.webservice.example/",
        "http://192.168.0.14:3000/",
    };

    public static final int 		SHAREPREF_VER = 2;
	public static final String		SHAREPREF_VER_KEY = "shared_pref_ver";

    /**
     * Labels run from most to least open; PropertyWebService codes public as 3 and private as 1,
     * so an index into this array is not the same number as an access-level code.
     */
    public static final String[]    ACCESS_LEVEL = {
            "Public",
            "Only for friends",
            "Private"
    };

	/**
	 * The patterns differ only in separators and precision: a comma between date and time, the
	 * same with seconds dropped, or dots in the date and a space before the time. SimpleDateFormat
	 * is not synchronized, so each shared instance needs one thread at a time or a lock.
	 */
	public static final SimpleDateFormat DATE_WITH_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
	public static final SimpleDateFormat DATE_WITH_TIME_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
	public static final SimpleDateFormat DATE_WITH_TIME_FORMAT3 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	public static final SimpleDateFormat DATE_WITHOUT_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DATE_ONLY_TIME_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * These three are not final, so they can be replaced at run time. The first fixes Locale.US.
	 * The second appends a numeric zone offset through Z. In the third, 'Z' is quoted, so it
	 * prints as a plain letter and the time stays in the formatter's own zone.
	 */
	public static DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public static DateFormat DATE_TIME_UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    public static DateFormat DATE_TIME_UTC_FORMATTER2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
	
	/**
	 * 200 * 1024 = 204800 bytes. NORMAL_PIC_SIZE is 4 * 1024 * 1024 = 4194304, computed as an int
	 * and then widened to long.
	 */
	public static final int			MAX_PICTURE_SIZE = 200 * 1024;
	public static final long 		NORMAL_PIC_SIZE = 4 * 1024 * 1024;
	public static final int			COMPRESS_PICTURE_QUALITY = 90;
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 still fits in an int before widening to long; THREE_DAY_MS
	 * then multiplies the long to get 259200000.
	 */
	public static final long        ONE_DAY_MS = 24 * 60 * 60 * 1000;
	public static final long        THREE_DAY_MS = 3 * ONE_DAY_MS;

    public static final long GROUPING_TIME_INTERVAL = 60 * 60 * 1000;       // One Hour
	

    /**
     * Markers for unset values: -1 for longs, the text "DEFAULT", and an empty string.
     */
    public static final long DEFAULT_VALUE_LONG = -1;
    public static final String DEFAULT_VALUE = "DEFAULT";
    public static final String NOT_SET = "";
    public static final int MAX_COUNTRY_PRIORITY = 3;
    public static final int SIZE_SHOW_COUNTRIES = 10;
    public static final int SIZE_ROW_SHOW_COUNTRIES = 5;

    public static final int GOOGLE_POI_NUM_THRESHOLD = 10;
    public static final int GOOGLE_POI_GET_TIME = 3;
    public static final int GOOGLE_POI_RADIUS = 1000;
    public static final int GOOGLE_POI_RADIUS_INCREASE = 1000;

    /**
     * Codes 0 and 1 appear in both groups, so a code identifies a message only when the receiver
     * knows which group it belongs to.
     */
    public static final int     MSG_GET_AREA = 0;
    public static final int     MSG_GET_COUNTRY = 1;

    public static final int     MSG_UPLOAD_AVATAR = 0;
    public static final int     MSG_MODIFY_NICKNAME = 1;
    public static final int     MSG_MODIFY_SEXUALITY = 2;
    public static final int     MSG_MODIFY_PASSWORD = 3;
    public static final int     MSG_STORE_AVATAR = 4;
    public static final int     MSG_MODIFY_CURRENT_CITY = 5;
    public static final int     MSG_MODIFY_HOMETOWN = 6;
    public static final int     MSG_MODIFY_BIRTHDAY = 7;

    public static final String SEXUALITY_MALE = "Male";
    public static final String SEXUALITY_FEMALE = "Female";

    public static final String ACTION_UPDATE_PROFILE = "update profile";
    public static final String ACTION_UPDATE_HOMETOWN = "update hometown";
    public static final String ACTION_UPDATE_CURRENT_CITY = "update current city";

    /**
     * Folder name for an edited tour, with a JSON backup file and photo and thumbnail subfolder
     * names after it.
     */
    public static final String ADDTOUR_EDIT_FOLDER = "EditTour";
    public static final String ADDTOUR_EDIT_BACKUP_JSON = "detail.json";
    public static final String ADDTOUR_EDIT_FOLDER_PHOTO = "Photo";
    public static final String ADDTOUR_EDIT_FOLDER_THUMBNAIL = "Thumbnail";

    public static final String AVATAR_PHOTO_FOLDER = "photo";
    public static final String AVATAR_PHOTO_FILE = "Avatar.png";

    public static final String DEFAULT_COUCH_DB_NAME = "triary";
}
