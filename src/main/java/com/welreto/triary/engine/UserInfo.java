/*
 * Holds one user's profile as strings, each starting as an empty string in the constructor and
 * returned to that state by resetAll. Only a non-empty ID counts as loaded data. The birthday,
 * hometown and current-city getters turn the literal text "null" into an empty string. Sexuality
 * is normalised by Factory.transformSexuality as it is stored.
 */
package com.welreto.triary.engine;

public class UserInfo {
	private String mNickName;
	private String mUserID;

	private String mUserMail;
	private String mUserAvatarUrl;
	private String mUserBirthday, mUserHomeTown, mUserCurrentCity, mUserSexuality;

    public UserInfo()
	{
		mNickName = "";
		mUserID = "";
		mUserAvatarUrl = "";
		mUserBirthday = "";
		mUserHomeTown = "";
		mUserCurrentCity = "";
		mUserSexuality = "";

        mUserMail = "";
	}

    /**
     * Only the ID is checked, so a profile with a nickname or mail but no ID still reports no
     * data.
     */
    public boolean hasSetData() { return mUserID.length() > 0; }

	public void setUserNickName( String s ) { mNickName = s; }
	public String getNickName() { return mNickName; }

	public void setUserID( String s ) { mUserID = s; }
	public String getUserID()	{ return mUserID; }

	public void setAvatarUrl( String s ) { mUserAvatarUrl = s; }
	public String getAvatarUrl() { return mUserAvatarUrl; }

	public void setBirthday( String s ) { mUserBirthday = s; }
	public String getBirthday() {
		// An empty value and the four-letter text "null" both come back as empty, so a field
		// stored as "null" never reaches callers; hometown and current city follow the same rule.
		if(mUserBirthday.equals("") || mUserBirthday.equals("null"))
			return "";
		return mUserBirthday;
	}

	public void setHometown( String s ) { mUserHomeTown = s; }
	public String getHometown() {
		if(mUserHomeTown.equals("") || mUserHomeTown.equals("null"))
			return "";
		return mUserHomeTown;
	}

	public void setCurrentCity( String s ) { mUserCurrentCity = s; }
	public String getCurrentCity() {
		if(mUserCurrentCity.equals("") || mUserCurrentCity.equals("null"))
			return "";
		return mUserCurrentCity;
	}

	public void setSexuality( String sexuality ) {
		// The stored value is whatever Factory.transformSexuality returns for the input, so
		// getSexuality need not echo what was passed in.
		mUserSexuality = Factory.transformSexuality( sexuality );
	}

	public String getSexuality() {	return mUserSexuality; }

    public void setMail( String m ) { mUserMail = m; }
    public String getMail() { return mUserMail; }

    /**
     * Matches the constructor field for field, so hasSetData reports false afterwards.
     */
    public void resetAll() {
        mNickName = "";
        mUserID = "";
        mUserAvatarUrl = "";
        mUserBirthday = "";
        mUserHomeTown = "";
        mUserCurrentCity = "";
        mUserSexuality = "";
        mUserMail = "";
    }

}
