package com.welreto.triary.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Album record. id -1 and an empty name mean not filled from MediaStore yet. photoCount is counted
 * separately from photoList and need not match its size.
 */
public class AlbumObj {
	private static final String LOG_TAG = "AlbumObj";

    public String name;
    public String urlCoverPhoto;
    public long id;
    public List<PhotoObj> photoList;
    public int photoCount;
	
	public AlbumObj() {
		name = "";
		id = -1;
		photoList = new ArrayList<PhotoObj>();
		photoCount = 0;
	}
	
	/**
	 * Logs the album's name and id, then each photo in photoList. Albums from getAlbumList have
	 * no photos, so only the separators, name and id appear.
	 */
	public void dump() {
		Log.i(LOG_TAG, "======");
		Log.i(LOG_TAG, "Name: " + name);
		Log.i(LOG_TAG, "Id: " + id);
		for (int i = 0 ; i < photoList.size() ; i++) {
			Log.i(LOG_TAG, "Photo name: " + photoList.get(i).name);
			Log.i(LOG_TAG, "Photo id: " + photoList.get(i).id);
			Log.i(LOG_TAG, "Photo path: " + photoList.get(i).path);
			Log.i(LOG_TAG, "Photo dateTaken: " + photoList.get(i).dateTaken);
			Log.i(LOG_TAG, "Photo latitude: " + photoList.get(i).latitude);
		}
		Log.i(LOG_TAG, "======");
	}
}
