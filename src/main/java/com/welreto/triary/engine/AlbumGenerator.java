/*
 * Builds the device's photo album list from the MediaStore image table and looks up stored
 * thumbnails by image id. It works through one shared instance that holds the first context passed
 * in. getAlbumList groups image rows into AlbumObj entries by bucket id and counts them, while the
 * thumbnail lookups query the thumbnail table. filterPhotoByTime works only on an album's
 * in-memory photo list and runs no query.
 */
package com.welreto.triary.engine;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.welreto.triary.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AlbumGenerator {
	
	private static final String LOG_TAG = "AlbumGenerator";
	private Context mContext = null;
	public static AlbumGenerator mInstance = null;
	
	private AlbumGenerator(Context context) {
		mContext = context;
	}
	
	/**
	 * Later calls ignore their context argument and return the existing instance; synchronized
	 * stops two simultaneous first callers from creating two instances.
	 */
	public static synchronized AlbumGenerator getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AlbumGenerator(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Returns one album per distinct bucket id, in the order each bucket first appears in the
	 * cursor; a null cursor yields an empty list. Example: rows with bucket ids 5, 7, 5 give
	 * bucket 5 with photoCount 2, then bucket 7 with photoCount 1.
	 */
	public List<AlbumObj> getAlbumList() {
		List<AlbumObj> albumlist = new ArrayList<AlbumObj>();
		
		int columnBId;
		long albumId;

		//Albums
		String[] projection = new String[] {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATA
		};
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				                                            projection,
		                                                    null,
		                                                    null, null);
		if (cursor != null) {
			Log.i(LOG_TAG, "cursor count: " + cursor.getCount());
			while (cursor.moveToNext()) {
				columnBId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				albumId = cursor.getLong(columnBId);
				int index = -1;
				for (int i = 0 ; i < albumlist.size() ; i++) {
					if (albumlist.get(i).id == albumId) {
						index = i;
						break;
					}
				}
				
				if (index != -1) {
					//find in the current list
					//only update photo count
					albumlist.get(index).photoCount++;
				} else {
					//not in the current list yet, add a new album
					String albumName = null;
					int columnBDisplay = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					albumName = cursor.getString(columnBDisplay);
					AlbumObj album = new AlbumObj();
					album.id = albumId;
					album.name = albumName;
					// The cover is the file path of the first row seen for this bucket, so which
					// photo it is follows the provider's default row order, since no sort order is
					// passed.
					album.urlCoverPhoto = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// The row that creates the album is its first photo, so counting starts at 1
					// here and later rows add to it.
					album.photoCount++;
					albumlist.add(album);
				}
				
			}
		}
		
		for (int i = 0 ; i < albumlist.size() ; i ++) {
			albumlist.get(i).dump();
		}
		
		if (cursor != null) {
			cursor.close();
		}
		return albumlist;
	}
	
	/**
	 * Only bmap is filled from Utility; id and path keep the ThumbnailObj defaults of -1 and an
	 * empty string.
	 */
	public ThumbnailObj getphotoThumbnail(String path, int width, int height) {
		ThumbnailObj thumbnailObj = new ThumbnailObj();
		thumbnailObj.bmap = Utility.getphotoThumbnail(path, width, height);
		
		return thumbnailObj;
	}
	
	/**
	 * Returns the path of the last matching thumbnail row read, or null when no row matches or the
	 * query gives no cursor.
	 */
	public String getphotoThumbnailPath(long id) {
		String thumbnailPath = null;
		String[] projection = new String[] {
				MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.DATA
		};
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
		                                                    projection,
		                                                    "image_id=?",
		                                                    new String[]{String.valueOf(id)},
		                                                    null);
		if (cursor != null) {
			Log.i(LOG_TAG, "cursor count: " + cursor.getCount());
			while (cursor.moveToNext()) {
				int columnPath = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				thumbnailPath = cursor.getString(columnPath);
				Log.i(LOG_TAG, "thumbnail path: " + thumbnailPath);
			}
			cursor.close();
		}
		
		return thumbnailPath;
	}
	
	/**
	 * Like getphotoThumbnailPath but also records the thumbnail row id; bmap stays null, and with
	 * no match the defaults of id -1 and an empty path remain.
	 */
	public ThumbnailObj getphotoThumbnail(long id) {
		String[] projection = new String[] {
				MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.DATA
		};
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				                                            projection,
				                                            "image_id=?",
				                                            new String[]{String.valueOf(id)},
				                                            null);
		ThumbnailObj thumbnailObj = new ThumbnailObj();
		if (cursor != null) {
			Log.i(LOG_TAG, "cursor count: " + cursor.getCount());
			while (cursor.moveToNext()) {
				int columnId = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
				int columnPath = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				thumbnailObj.id = cursor.getLong(columnId);
				thumbnailObj.path = cursor.getString(columnPath);
				Log.i(LOG_TAG, "thumbnail path: " + thumbnailObj.path);
			}
			cursor.close();
		}
		
		return thumbnailObj;
	}
	
	//get filtered photo list by time
	public AlbumObj filterPhotoByTime(AlbumObj albumObj, long timeMs) {
		// Keeps photos whose dateTaken lies in the inclusive window from now minus timeMs up to
		// now, adding the same PhotoObj references; only id and name are copied from the source
		// album. Example: timeMs 3600000 at now 10000000 keeps dateTaken 6400000 through 10000000.
		AlbumObj retAlbumObj = new AlbumObj();
		retAlbumObj.id = albumObj.id;
		retAlbumObj.name = albumObj.name;
		long time = System.currentTimeMillis();
		for (int i = 0 ; i < albumObj.photoList.size() ; i ++) {
			if (albumObj.photoList.get(i).dateTaken <= time && albumObj.photoList.get(i).dateTaken >= time - timeMs) {
				retAlbumObj.photoList.add(albumObj.photoList.get(i));
			}
		}
		
		return retAlbumObj;
	}
}
