/*
 * Serializable tour record passed to the tour and upload managers; a new tour starts private, with
 * empty strings and zero time spans.
 */
package com.welreto.triary.webctl;

import android.util.Log;

import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyWebService;

import java.io.Serializable;
import java.util.UUID;

public class TourObj implements Serializable {

	private static final String LOG_TAG = "TourObj";

	private static final long serialVersionUID = 495736070513892671L;

	public String uuid = "";
	public String id = "";
	public String title = "";
	public long startTimeSpan = 0;
	public long endTimeSpan = 0;
	public String summary = "";
	public int accessLevel = PropertyWebService.ACCESS_LEVEL_PRIVATE;
	public PhotoObj cover_photo = null;
	public boolean isFinish = false;
	public boolean modifyMode = false;

	/**
	 * Replaces uuid with a fresh random UUID on each call.
	 */
	public void updateUUID() {
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Logs isFinish and, when a cover photo is set, its url.
	 */
	public void dump() {
		Log.i(LOG_TAG, "isFinish: " + isFinish);
		if (cover_photo != null)
			Log.i(LOG_TAG, "cover_photo url: " + cover_photo.url);		
	}
}
