/*
 * Holds one area's id, name, tour counts, country code and cover URL, and formats them for display
 * on buttons and badges. Areas sort by an adjustable priority, lowest value first.
 */
package com.welreto.triary.engine;

import android.content.Context;
import android.util.Log;

public class AreaObj implements Comparable<AreaObj>{
    private String mName;
    private String mId;
    private String mCapital;
    /**
     * Every constructor leaves the default of 1; setPriority is the only way to change it.
     */
    private int mPriority = 1;
    private int mTotalTourCount = 0;
    private int mNewTourCount = 0;
    private String mCountryCode = "";
    private String mCoverUrl = "";

    public final static String LOG_TAG = "AreaObj";

    public AreaObj(String iAreaId, String iAreaName) {
        mName = iAreaName;
        mId = iAreaId;
    }

    public AreaObj(String iAreaId, String iAreaName, String iCountryCode, int iTotalCount, int iNewCount){
        mName = iAreaName;
        mId = iAreaId;
        mNewTourCount = iNewCount;
        mTotalTourCount = iTotalCount;
        mCountryCode = iCountryCode;
    }

    public AreaObj(String iAreaId, String iAreaName, String iCountryCode, int iTotalCount, int iNewCount, String iCoverUrl){
        mName = iAreaName;
        mId = iAreaId;
        mNewTourCount = iNewCount;
        mTotalTourCount = iTotalCount;
        mCountryCode = iCountryCode;
        mCoverUrl = iCoverUrl;
    }

    public String getUrl() {
        return mCoverUrl;
    }

    /**
     * The cover URL defaults to empty, so only the six-argument constructor given a non-empty URL
     * makes this true.
     */
    public boolean hasCoverPhoto() {
        return mCoverUrl.length() > 0;
    }

    public String getCapital() {
        return mCapital;
    }
    public String getAreaName() {
        return mName;
    }

    public String getAreaId() {
        return mId;
    }
    public void dump() {
        Log.i(LOG_TAG, "Id: " + mId);
        Log.i(LOG_TAG, "Name: " + mName);
    }

    public void setPriority(int iPriority) {
        mPriority = iPriority;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getTourCount() {
        return mTotalTourCount;
    }

    public int getNewTourCount() {
        return mNewTourCount;
    }

    public String getShowingTextOnButton() {
        String retString = "";
        retString = mName;
        return retString;
    }

    public String getShowingCountString() {
        String retString = "";
        // Example: 12 total tours gives "( 12 )".
        retString = "( " + mTotalTourCount + " )";
        return retString;
    }

    /**
     * Badge text for new tours: 0 gives an empty string, 5 gives "  5  " padded with two spaces on
     * each side, and anything above 99 is capped as " 99+ ".
     */
    public String getNewAddString() {
        String retString = "";
        if (mNewTourCount == 0) return "";
        if (mNewTourCount > 99) return " 99+ ";
        retString = "  " + mNewTourCount + "  ";

        return retString;
    }

    /**
     * Resolves a drawable whose resource name is the lowercased country code, such as "fr" for
     * "FR"; getIdentifier returns 0 when no such drawable exists, the same result as an empty
     * code.
     */
    public int getImageId(Context iContext) {
        if (mCountryCode.length() == 0) {
            return 0;
        }
        else {
            return iContext.getResources().getIdentifier(mCountryCode.toLowerCase(), "drawable", iContext.getPackageName());
        }
    }

    /**
     * Sorts by ascending priority: priorities 1 and 3 compare as -2, so the area with priority 1
     * comes first.
     */
    @Override
    public int compareTo(AreaObj another) {
        return mPriority - another.getPriority();
    }
}
