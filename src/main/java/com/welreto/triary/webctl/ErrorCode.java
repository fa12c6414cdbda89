/*
 * Integer status codes matched against the status field of web service replies. Zero means success
 * and each failure is negative, grouped by area in bands of ten: accounts from -10, tours -20,
 * paragraphs -30, tour likes and replies -50, paragraph likes and replies -60, flights -80,
 * replies -90, place tips -100, visited and wanted places -110 and -120, uploads -130, stored
 * places -140 and search options -160. ParagraphManager tests status == EC_SUCCESS, while
 * ParagraphLikeManager treats any status >= 0 as success.
 */
package com.welreto.triary.webctl;

public class ErrorCode 
{
	/**
	 * The only non-negative code here, so a status >= 0 test accepts it alone among these values.
	 */
	public static final int EC_SUCCESS = 0;
	//common error code
	public static final int EC_FAIL = -1;
	public static final int EC_TODO = -2;
	//triary errorcode
	public static final int EC_ACCOUNT_ALREADY_EXIST = -10;
	public static final int EC_ACCOUNT_DOES_NOT_EXIST = -11;
	public static final int EC_SESSION_KEY_DOES_NOT_EXIST = -12;
	public static final int EC_FRIEND_SOURCE_IS_NOT_SPECIFIED = -13;
	
	public static final int EC_TOUR_DOES_NOT_EXIST = -20;
	public static final int EC_TOUR_UPDATE_PERMISSION_DENIED = -21;
	public static final int EC_TOUR_DELETE_PERMISSION_DENIED = -22;
	public static final int EC_TOUR_ILLEGAL_DATE_RANGE = -23;
	
	public static final int EC_PARAGRAPH_TOUR_OWNER_NOT_MATCH = -30;
	public static final int EC_PARAGRAPH_DOES_NOT_EXIST = -31;
	public static final int EC_PARAGRAPH_OWNER_NOT_MATCH = -32;
	public static final int EC_PARAGRAPH_DELETE_PERMISSION_DENIED = -33;	
	public static final int EC_PARAGRAPH_TOUR_DOES_NOT_EXIST = -34;
	
	/**
	 * Inside each like/reply band, likes sit at the round value (-50, -60) and replies five lower
	 * (-55, -65), with the exists code first and the does-not-exist code one below it.
	 */
	public static final int EC_TOURLIKE_EXIST = -50;
	public static final int EC_TOURLIKE_DOES_NOT_EXIST = -51;
	public static final int EC_TOURREPLY_EXIST = -55;
	public static final int EC_TOURREPLY_DOES_NOT_EXIST = -56;
	
	public static final int EC_PARAGRAPHLIKE_EXIST = -60;
	public static final int EC_PARAGRAPHLIKE_DOES_NOT_EXIST = -61;
	public static final int EC_PARAGRAPHREPLY_EXIST = -65;
	public static final int EC_PARAGRAPHREPLY_DOES_NOT_EXIST = -66;
	
	public static final int EC_FLIGHT_EXIST = -80;
	public static final int EC_FLIGHT_DOES_NOT_EXIST = -81;
	public static final int EC_FLIGHT_PERMISSION_DENIED = -82;
	
	public static final int EC_REPLY_DOES_NOT_EXIST = -90;
	public static final int EC_REPLY_DELETE_PERMISSION_DENIED = -91;
	
	public static final int EC_PLACE_TIP_NOT_EXIST = -100;
	public static final int EC_PLACE_TIP_DELETE_PERMISSION_DENIED = -101;
	public static final int EC_PLACE_TIP_PLACE_NOT_EXIST = -102;	
	
	public static final int EC_VISITED_PLACE_NOT_EXIST = -110;	
	public static final int EC_WANNA_PLACE_NOT_EXIST = -120;
	
	public static final int EC_UPLOAD_TOUR_DOES_NOT_EXIST = -130; 
	public static final int EC_UPLOAD_PERMISSION_DENIED = -131; 
	public static final int EC_UPLOAD_TOO_MUCH_DATA = -132;
	
	public static final int EC_GOOGLE_PLACE_EXIST = -140;
	public static final int EC_GOOGLE_PLACE_DOES_NOT_EXIST = -141;
	
	/**
	 * Callers compare only the integer, so a new code must not reuse any value already listed.
	 */
	public static final int EC_PLACE_NO_SEARCH_OPTION = -160;
	
}
