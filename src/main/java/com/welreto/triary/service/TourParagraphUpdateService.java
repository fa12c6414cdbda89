package com.welreto.triary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyWebService;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.util.TriaryLog;
import com.welreto.triary.webctl.GooglePlaceManager;
import com.welreto.triary.webctl.ParagraphManager;
import com.welreto.triary.webctl.ParagraphsObj;
import com.welreto.triary.webctl.TourManager;
import com.welreto.triary.webctl.TourObj;
import com.welreto.triary.webctl.UploadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends every server write of the tour editor. Requests are handled one at a time, in the order
 * they were started, on the IntentService worker thread. Each request with a function_id is
 * answered to every registered handler: what = function id, obj = Bundle {"errorcode", "unique"},
 * or obj = null when the server gave no reply. Server ids and urls found here are written back
 * into StoreObject and the edit record is saved.
 */
public class TourParagraphUpdateService extends IntentService {

	private static final String LOG_TAG = "TourParagraphUpdateService";

	public static final int CREATE_UPDATE_TOUR = 0;
	public static final int DELETE_TOUR = 1;
	public static final int CREATE_UPDATE_PARAGRAPH = 2;
	public static final int DELETE_PARAGRAPH = 3;
	public static final int FINISH_TOUR = 5;
	/** No reply, or no readable status: answered with obj null, which the page shows as 99. */
	private static final int NO_REPLY = 99;

	/** Raised when a request meets no network; NetworkStateReceiver clears it and restarts us. */
	public static boolean bCheckupdateForNetworkConnected = false;

	private static final List<Handler> sCallbacks = new ArrayList<Handler>();

	public TourParagraphUpdateService() {
		super(LOG_TAG);
	}

	public static void registerCallback(Handler handler) {
		synchronized (sCallbacks) {
			sCallbacks.add(handler);
		}
	}

	public static void unregisterCallback(Handler handler) {
		synchronized (sCallbacks) {
			sCallbacks.remove(handler);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null)
			return;
		boolean checkNoUpdate = extras.getBoolean("check_no_update", false);
		int function = extras.getInt("function_id", -1);
		TourObj tour = (TourObj) extras.getSerializable("tour");
		ParagraphsObj para = (ParagraphsObj) extras.getSerializable("paragraph");
		TriaryLog.i(LOG_TAG, "check_no_update: " + checkNoUpdate + ", function_id: " + function);

		if (!isNetworkConnected()) {
			TriaryLog.i(LOG_TAG, "No network, wait for it.");
			bCheckupdateForNetworkConnected = true;
			if (!checkNoUpdate)
				reply(function, NO_REPLY, para);
			return;
		}

		if (checkNoUpdate) {
			// The editor may hold the tour in memory; otherwise read the edit record.
			if (StoreObject.mTourObj == null)
				StoreObject.loadFromFile(this);
			if (StoreObject.mTourObj != null) {
				int code = sendPending(StoreObject.mTourObj, false);
				TriaryLog.i(LOG_TAG, "check_no_update result: " + code);
				StoreObject.storeToFile(this);
			}
			return;
		}

		int code;
		switch (function) {
			case CREATE_UPDATE_TOUR:
				code = sendTour(tour, false);
				break;
			case DELETE_TOUR:
				code = status(TourManager.getInstance(this).deleteTour(tour.id));
				break;
			case CREATE_UPDATE_PARAGRAPH:
				code = sendParagraph(tour, para);
				break;
			case DELETE_PARAGRAPH:
				code = status(ParagraphManager.getInstance(this).deleteDayTour(para));
				break;
			case FINISH_TOUR:
				code = sendPending(tour, true);
				break;
			default:
				return;
		}
		// Saved before the reply: on 1 and 5 the page deletes the record when it gets the reply.
		StoreObject.storeToFile(this);
		reply(function, code, para);
	}

	/**
	 * Sends the paragraphs of the StoreObject list that have no server id or were changed since
	 * their last send (isFinish false), then the tour itself when it is unsent, changed, or being
	 * finished. Stops at the first error and returns it.
	 */
	private int sendPending(TourObj tour, boolean finish) {
		int code = 0;
		if (storedTour(tour) != null && StoreObject.ParagraphList != null) {
			for (int i = 0; i < StoreObject.ParagraphList.size(); i++) {
				ParagraphsObj p = StoreObject.ParagraphList.get(i);
				if (p.ParagraphId.isEmpty() || !p.isFinish) {
					code = sendParagraph(tour, p);
					if (code != 0)
						return code;
				}
			}
		}
		if (finish || tour.id.isEmpty() || !tour.isFinish)
			code = sendTour(tour, finish);
		return code;
	}

	/**
	 * Creates the tour when it has no id, uploads a local cover photo, then updates it (published
	 * when finishing with the public access level 3).
	 */
	private int sendTour(TourObj tour, boolean finish) {
		TourManager tm = TourManager.getInstance(this);
		TourObj stored = storedTour(tour);
		// A copy queued before the create reply still has an empty id.
		if (tour.id.isEmpty() && stored != null)
			tour.id = stored.id;
		if (tour.id.isEmpty()) {
			JSONObject res = tm.createTour(tour);
			int code = status(res);
			if (code != 0)
				return code;
			tour.id = res.optString("tour_id");
			if (stored != null)
				stored.id = tour.id;
			TriaryLog.i(LOG_TAG, "Tour created: " + tour.id);
		}

		PhotoObj cover = tour.cover_photo;
		if (cover != null && cover.url.isEmpty() && !cover.path.isEmpty()) {
			int code = upload(tour, cover);
			if (code != 0)
				return code;
			if (stored != null && stored.cover_photo != null && cover.path.equals(stored.cover_photo.path)) {
				stored.cover_photo.url = cover.url;
				stored.cover_photo.thumbnailUrl = cover.thumbnailUrl;
			}
		}

		// The tour spans its paragraphs' times.
		if (stored != null && StoreObject.ParagraphList != null && StoreObject.ParagraphList.size() > 0) {
			tour.startTimeSpan = Long.MAX_VALUE;
			tour.endTimeSpan = Long.MIN_VALUE;
			for (ParagraphsObj p : StoreObject.ParagraphList) {
				tour.startTimeSpan = Math.min(tour.startTimeSpan, p.timestampspan);
				tour.endTimeSpan = Math.max(tour.endTimeSpan, p.timestampspan);
			}
		}

		JSONObject res = (finish && tour.accessLevel == PropertyWebService.ACCESS_LEVEL_PUBLIC) ? tm.publishTour(tour) : tm.updateTour(tour);
		int code = status(res);
		if (code == 0 && stored != null)
			stored.isFinish = true;
		return code;
	}

	/**
	 * Uploads the paragraph's new local photos, creates its place when it has no server place id,
	 * then creates or updates the paragraph. Ids and urls go back into the StoreObject paragraph
	 * with the same unique id.
	 */
	private int sendParagraph(TourObj tour, ParagraphsObj para) {
		ParagraphsObj stored = storedParagraph(para.unique_id);
		if (para.ParagraphId.isEmpty() && stored != null)
			para.ParagraphId = stored.ParagraphId;
		TourObj storedTour = storedTour(tour);
		if (tour.id.isEmpty() && storedTour != null)
			tour.id = storedTour.id;
		int code = tour.id.isEmpty() ? sendTour(tour, false) : 0;
		if (code != 0)
			return code;
		para.tourId = tour.id;

		List<String> urls = new ArrayList<String>();
		List<String> thumbnails = new ArrayList<String>();
		if (para.photoObjList != null) {
			for (PhotoObj photo : para.photoObjList) {
				if (photo.url.isEmpty()) {
					code = upload(tour, photo);
					if (code != 0)
						return code;
				}
				urls.add(photo.url);
				thumbnails.add(photo.thumbnailUrl.isEmpty() ? photo.url : photo.thumbnailUrl);
			}
		}
		para.photoUrl = TextUtils.join(";", urls);
		para.thumbnailUrl = TextUtils.join(";", thumbnails);

		if (para.place != null && para.place.db_placd_id.isEmpty()) {
			JSONObject res = GooglePlaceManager.getInstance(this).create(para.place);
			code = status(res);
			if (code != 0)
				return code;
			para.place.db_placd_id = res.optString("place_id");
		}

		ParagraphManager pm = ParagraphManager.getInstance(this);
		boolean create = para.ParagraphId.isEmpty();
		JSONObject res = create ? pm.createParagraph(para) : pm.updateParagraph(para);
		code = status(res);
		if (code != 0)
			return code;
		if (create)
			para.ParagraphId = res.optString("paragraph_id");
		para.isFinish = true;
		TriaryLog.i(LOG_TAG, "Paragraph sent: " + para.ParagraphId);

		if (stored != null && stored != para) {
			stored.ParagraphId = para.ParagraphId;
			stored.tourId = para.tourId;
			stored.photoUrl = para.photoUrl;
			stored.thumbnailUrl = para.thumbnailUrl;
			if (stored.place != null && para.place != null && stored.place.place_id.equals(para.place.place_id))
				stored.place.db_placd_id = para.place.db_placd_id;
			if (stored.photoObjList != null && para.photoObjList != null) {
				for (PhotoObj s : stored.photoObjList) {
					for (PhotoObj p : para.photoObjList) {
						if (s.url.isEmpty() && !s.path.isEmpty() && s.path.equals(p.path)) {
							s.url = p.url;
							s.thumbnailUrl = p.thumbnailUrl;
						}
					}
				}
			}
			stored.isFinish = true;
		}
		return 0;
	}

	/** Uploads the photo file and then its compressed thumbnail, each with its own upload form. */
	private int upload(TourObj tour, PhotoObj photo) {
		UploadManager um = UploadManager.getInstance(this);
		String[] urls = new String[2];
		for (int i = 0; i < 2; i++) {
			JSONObject init = um.initiateDirectUpload(tour, photo);
			int code = status(init);
			if (code != 0)
				return code;
			urls[i] = um.DirectUpload(init, tour, photo, i == 1);
			if (urls[i] == null)
				return NO_REPLY;
		}
		TriaryLog.i(LOG_TAG, "Uploaded " + photo.path + ": " + urls[0] + " / " + urls[1]);
		photo.url = urls[0];
		photo.thumbnailUrl = urls[1];
		return 0;
	}

	/**
	 * StoreObject's tour when it is the same tour as the given one: a draft and a server tour
	 * under edit (modifyMode) never mix, and two known ids must match.
	 */
	private static TourObj storedTour(TourObj tour) {
		TourObj stored = StoreObject.mTourObj;
		if (stored == null || stored.modifyMode != tour.modifyMode)
			return null;
		if (!stored.id.isEmpty() && !tour.id.isEmpty() && !stored.id.equals(tour.id))
			return null;
		return stored;
	}

	private static ParagraphsObj storedParagraph(String unique) {
		if (StoreObject.ParagraphList != null) {
			for (int i = 0; i < StoreObject.ParagraphList.size(); i++) {
				if (StoreObject.ParagraphList.get(i).unique_id.equals(unique))
					return StoreObject.ParagraphList.get(i);
			}
		}
		return null;
	}

	private static int status(JSONObject res) {
		return res == null ? NO_REPLY : res.optInt("status", NO_REPLY);
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static void reply(int function, int errorcode, ParagraphsObj para) {
		Bundle bundle = null;
		if (errorcode != NO_REPLY) {
			bundle = new Bundle();
			bundle.putInt("errorcode", errorcode);
			bundle.putString("unique", para == null ? "" : para.unique_id);
		}
		synchronized (sCallbacks) {
			for (Handler handler : sCallbacks) {
				handler.sendMessage(handler.obtainMessage(function, bundle));
			}
		}
	}
}
