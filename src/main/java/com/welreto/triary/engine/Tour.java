/*
 * Parses one tour from a JSON object and exposes its fields read-only for display. Keys are read
 * in a fixed order and copied only when present; the first exception stops parsing and is logged,
 * so later fields keep their starting values. A tour counts as valid only when it has a non-empty
 * cover photo URL.
 */
package com.welreto.triary.engine;

import android.util.Log;

import com.welreto.triary.property.PropertyDefine;

import java.text.DateFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Tour {

    private int mCommentsCount;
    private  String mCoverPhotoUrl = "";
    private String mEndDate;
    private boolean mIsPublished;
    private int mLikesCount;
    private String mStartDate;
    private String mTourID;
    private String mTourSummary;
    private String mTourTitle;
    private String mTourUrl;
    private String mUserID;
    /**
     * Stays empty unless publish_time parses, which hasPublishTime relies on.
     */
    private String mPublishTime = "";

    private String mUserAvatarUrl = "";
    private String mUserName = "";
    private String mSource = "";
    private boolean mIsExternalTour = false;
    private boolean mHasUserData = false;
    private static final String TAG = "Tour";

    public Tour(JSONObject tour){
        getData(tour);
    }

    /**
     * String fields without an initializer stay null when their key is absent, and the counts stay
     * 0.
     */
    private void getData(JSONObject tour){
        try{
            if(tour.has("_id"))
                mTourID = tour.getString("_id");
            if(tour.has("user"))
                mUserID = tour.getString("user");
            if(tour.has("title"))
                mTourTitle = tour.getString("title");
            if(tour.has("start_date"))
                mStartDate = tour.getString("start_date");
            if(tour.has("cover_photo")){
                mCoverPhotoUrl = tour.getString("cover_photo");
            }
            if(tour.has("likes_count"))
                mLikesCount = tour.getInt("likes_count");
            if(tour.has("comments_count"))
                mCommentsCount = tour.getInt("comments_count");
            // The UTC timestamp is reformatted with the pattern MM-dd HH:mm E in the device
            // locale; a parse failure throws out of this block and skips the url and source keys.
            if(tour.has("publish_time")) {
                String strTime = tour.getString("publish_time");
                DateFormat df = PropertyDefine.DATE_TIME_UTC_FORMATTER2;
                df.parse(strTime);

                DateTime dateTime = new DateTime(df.parse(strTime));
                mPublishTime = dateTime.toString("MM-dd HH:mm E", Locale.getDefault());
            }
            // Having a url key is what marks a tour as external; nothing else sets the flag.
            if(tour.has("url")) {
                mTourUrl = tour.getString("url");
                mIsExternalTour = true;
            }
            if(tour.has("source"))
                mSource = tour.getString("source");

        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Validity rests only on the cover photo: a tour without cover_photo, or with an empty one, is
     * invalid.
     */
    public boolean isValidTour(){
        return  hasCoverPhoto();
    }

    public String getCoverPhotoUrl(){
        return mCoverPhotoUrl;
    }

    public String getTourTitle() {
        return mTourTitle;
    }

    public String getTourStartDate() {
        return  mStartDate;
    }

    public int getTourLikesCount() { return mLikesCount; }

    public int getTourCommentCount() { return mCommentsCount; }

    public String getUserID() { return mUserID; }

    public String getTourID() {return mTourID;}

    public String getPublishTime() {return mPublishTime;}

    public String getTourUrl() { return mTourUrl; }

    public boolean isIsExternalTour() { return mIsExternalTour; }

    public boolean hasCoverPhoto() {
        return mCoverPhotoUrl.length() > 0;
    }

    public boolean hasPublishTime() { return  mPublishTime.length() > 0;  }

    public String getTourUserAvatarUrl(){ return  mUserAvatarUrl; }

    public boolean hasUserAvatar() {
        return mUserAvatarUrl.length() > 0;
    }

    public boolean hasUserData() {return mHasUserData;}

    public String getUserName() {return mUserName;}

    public String getSource() { return mSource; }

    public boolean hasSource() { return mSource.length() > 0; }

}
