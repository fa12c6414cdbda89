/*
 * Lists the device's photo albums and opens one of them on tap. A GetAlbumListTask started from
 * onPostResume scans the MediaStore image table in the background. It groups the rows by bucket id
 * into AlbumObj entries in the shared StoreObject.ChooseAlbumList and posts each newly seen album
 * to UIHandler, which appends it to the adapter on the main thread. Tapping a row passes its
 * position as "albumPosition" to AllPhotoInAlbumActivity, which indexes the same shared list. The
 * list and the adapter receive albums in the same order, which keeps those positions aligned.
 * onPause cancels the task.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.viewdefine.AlbumListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表界面
 *
 */
public class AlbumListActivity extends Activity implements AbsListView.OnScrollListener{

	private static final String LOG_TAG = "AlbumListActivity";

	/**
	 * Static map from photo path to bitmap, shared by every instance of this activity; it is read
	 * in recycleBitmapCaches.
	 */
	public static Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();

	private UIHandler mUIHandler;
	private AlbumListAdapter mAdapter = null;
	private ListView mLvAlbum = null;
	/**
	 * Position of the most recently tapped row; it stays -1 until the first tap.
	 */
	private int mPosition = -1;
	private Context mContext = null;

    private GetAlbumListTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.left_slide_in, R.anim.center);
		mContext = this;
		setContentView(R.layout.albumlist);

		initView();
	}

	private void initView() {
		// A fresh list is made on every create, dropping albums from earlier visits; the task, and
		// later AllPhotoInAlbumActivity, use this same list object.
		StoreObject.ChooseAlbumList = new ArrayList<AlbumObj>();
		mAdapter = new AlbumListAdapter(mContext);

		mLvAlbum = (ListView) findViewById(R.id.albumlist);
		mLvAlbum.setAdapter(mAdapter);
		mLvAlbum.setOnItemClickListener(addTourViewListener);
        mUIHandler = new UIHandler(mAdapter);
        // Created here but not started; onPostResume starts it.
        mTask = new GetAlbumListTask(mContext, mUIHandler, StoreObject.ChooseAlbumList);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Checks the rows outside the visible window, first the rows above it and then the rows
		// below. Example: first=3, visible=5, total=12 checks rows 0-2 and 8-11.
		recycleBitmapCaches(0, firstVisibleItem);
		recycleBitmapCaches(firstVisibleItem + visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	private void recycleBitmapCaches(int fromPosition, int toPosition) {
		Bitmap delBitmap = null;
		int size = 0;
		for (int del = fromPosition; del < toPosition; del++) {
			// Keys the lookup on the path of the album's last photo, so each album in the range
			// needs at least one entry in photoList.
			size = StoreObject.ChooseAlbumList.get(del).photoList.size();
			delBitmap = gridviewBitmapCaches.get(StoreObject.ChooseAlbumList.get(del).photoList.get(size-1).path);
			// A found bitmap is only logged; the map itself is not changed here.
			if (delBitmap != null) {
				Log.d(LOG_TAG, "release position:" + del);
				Log.d(LOG_TAG, "release position:" + del + " DONE.");
			}
		}
	}

	private AdapterView.OnItemClickListener addTourViewListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
                                long id) {
			Log.i(LOG_TAG, "Press: " + position);
			mPosition = position;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The key must match the getInt call in AllPhotoInAlbumActivity.
			bundle.putInt("albumPosition", mPosition);
			intent.putExtras(bundle);
			intent.setClass(AlbumListActivity.this, AllPhotoInAlbumActivity.class);
			startActivity(intent);
			// Finishing here means leaving the photo screen does not come back to this list.
			AlbumListActivity.this.finish();
		}
	};

	/**
	 * Static nested, so it holds no reference to the activity, only to the adapter it was given.
	 */
	private static class UIHandler extends Handler {

		private AlbumListAdapter mAdapter = null;

		public UIHandler(AlbumListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			AlbumObj obj = (AlbumObj)msg.obj;
            // Each message carries exactly one newly found album, which is appended and then
            // redrawn.
            mAdapter.addAlbumObj(obj);
            mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.center, R.anim.right_slide_out);
        // Stops the scan whenever the screen leaves the foreground.
        mTask.cancel(true);
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only a task still in PENDING is started, so a task that has already run is not executed
        // again when the screen resumes.
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	private static class GetAlbumListTask extends AsyncTask<Void, Void, Void> {

		private Context mContext = null;
        private List<AlbumObj> mAlbumList;
		private UIHandler mUIHandler;

		/**
		 * The list passed in is the shared StoreObject list, and it is filled in place.
		 */
		private GetAlbumListTask(Context context, UIHandler handler, List<AlbumObj> list) {
			mContext = context;
            mUIHandler = handler;
            mAlbumList = list;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, 
					MediaStore.Images.Media.BUCKET_ID, 
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, 
					MediaStore.Images.Media.DATE_TAKEN, 
					MediaStore.Images.Media.LATITUDE, 
					MediaStore.Images.Media.LONGITUDE, 
					MediaStore.Images.Media.DATA
			};
			Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext()) 
				{
					int columnBId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					// The bucket id identifies the album a row belongs to.
					long albumId = cursor.getLong( columnBId);
					int index = -1;
					// Linear search over the albums found so far; with N images and A albums this
					// costs up to N*A comparisons.
					for (int i = 0; i < mAlbumList.size(); ++i)
					{
						if (mAlbumList.get(i).id == albumId)
						{
							index = i;
							break;
						}
					}
					if( index != -1)
					{
						///if the album is already exist.
						mAlbumList.get(index).photoCount++;
					}
					else
					{
						int columnBDisplay = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
						String albumName = cursor.getString( columnBDisplay);
						AlbumObj obj = new AlbumObj();
						obj.id = albumId;
						obj.name = albumName;
						// The cover is the first image seen for the bucket; the query gives no
						// sort order, so the provider's default order decides which one that is.
						obj.urlCoverPhoto = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						++obj.photoCount;
						// The object goes into the list on the worker thread, while UIHandler
						// passes the same object to the adapter on the main thread.
						mAlbumList.add(obj);
						///inform the UI Thread
						Message msg = mUIHandler.obtainMessage();
						// Only new albums are posted; later rows of the same bucket raise
						// photoCount on the already posted object and send no further message.
						msg.obj = obj;
						mUIHandler.sendMessage(msg);
					}
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
