/*
 * Shows a grid of every image in the album chosen on the previous screen, found in
 * StoreObject.ChooseAlbumList by the "albumPosition" extra. The adapter is built over photoList, a
 * copy of StoreObject.ChoosePhotoList. Going Up or pressing the back bar button writes that list
 * back to ChoosePhotoList, while the done paths finish without writing it. Each onResume clears
 * the album's photoList and starts a GetPhotoTask that reads the MediaStore in descending
 * display-name order and adds the album's photos to that list. The task asks UIHandler to refresh
 * the grid after every 25 finds and once at the end; onPause cancels it.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.viewdefine.AllPhotoGridViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllPhotoInAlbumActivity extends AppCompatActivity implements AbsListView.OnScrollListener{

	private static final String LOG_TAG = "AllPhotoInAlbum";
	/**
	 * Batch size for grid refreshes. Example: with 60 matching photos, messages go out after the
	 * 25th and the 50th, and onPostExecute sends one more for the last 10.
	 */
	private static final int FIND_COUNT_TO_UPDATE_UI = 25;
	public static Map<String, Bitmap> gridviewBitmapCaches = new HashMap<String, Bitmap>();

	private UIHandler mUIHandler;

	private AlbumObj mAlbumObj = null;
	/**
	 * A separate list from StoreObject.ChoosePhotoList, so changes to it reach the shared
	 * selection only when a back path assigns it.
	 */
	private List<PhotoObj> photoList = null;
	private GridView mGvAll = null;
	private Button mButton = null;
	private ImageButton mBtnBack = null;
	private ImageButton mBtnDone = null;
	private Context mContext = null;
	/**
	 * Index into StoreObject.ChooseAlbumList taken from "albumPosition"; it is -1 until onCreate
	 * reads it.
	 */
	private int position = -1;
	private AllPhotoGridViewAdapter mAdapter;
	private GetPhotoTask mGetPhotoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.left_slide_in, R.anim.center);
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);  ///assign the UP button
			ab.setTitle(R.string.allphoto_ab_title);
		}
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		// getExtras is null when the intent has no extras, so this screen expects to be started
		// with the bundle that AlbumListActivity builds; a missing key yields 0.
		position = bundle.getInt("albumPosition");
		Log.i(LOG_TAG, "position: " + position);
		setContentView(R.layout.allphoto);
		initView();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_all_photo, menu);
        return true;
    }

	private void initView() {
		// The position must lie within the shared album list filled by AlbumListActivity.
		mAlbumObj = StoreObject.ChooseAlbumList.get(position);
		photoList = new ArrayList<PhotoObj>();
		if(StoreObject.ChoosePhotoList != null && StoreObject.ChoosePhotoList.size() >0)
		{
			// Copies the references one by one: the list is new, but the PhotoObj instances are
			// shared with the old selection.
			for (PhotoObj photo : StoreObject.ChoosePhotoList) {
				photoList.add(photo);
			}
		}
		mGvAll = (GridView) findViewById(R.id.allphoto_gridview);
	}

	/**
	 * Runs on every onResume, each time building a new adapter, handler and task; the task reads
	 * the album again, so its list starts empty.
	 */
	private void fillPhotoGrid() {
		mAlbumObj.photoList.clear();
		mAdapter = new AllPhotoGridViewAdapter(mContext, position, photoList);
		mUIHandler = new UIHandler(mAdapter);
		mGvAll.setAdapter(mAdapter);
		mGetPhotoTask = new GetPhotoTask(this, mAlbumObj, mUIHandler);
		// The thread-pool executor lets this scan run alongside other AsyncTasks instead of
		// waiting behind them on the default serial executor.
		mGetPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private View.OnClickListener addTourBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Done finishes without saving, while back stores photoList as the shared selection
			// first.
			switch (v.getId()) {
			case R.id.allphoto_ab_done:
				finish();
				break;
			case R.id.allphoto_ab_back:  ///save the current selection before leaving
				StoreObject.ChoosePhotoList = photoList;
				finish();
			default:
				break;
			}
		}
	};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like the back bar button and publishes the copy as the new shared
                // selection.
                StoreObject.ChoosePhotoList = photoList;
                finish();
                bHandled = true;
                break;
            case R.id.all_photo_done:
                // Done leaves without assigning, so StoreObject.ChoosePhotoList keeps the list it
                // had before this screen.
                finish();
                bHandled = true;
                break;
            default:
                break;
        }
        return bHandled;
    }


    @Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		fillPhotoGrid();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (mGetPhotoTask.getStatus() != AsyncTask.Status.FINISHED &&
					mGetPhotoTask.getStatus() != AsyncTask.Status.PENDING) {
				mGetPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		default:
			// Flinging, or any scroll state other than idle, cancels an unfinished task, which
			// then stops at its next isCancelled check.
			if (mGetPhotoTask.getStatus() != AsyncTask.Status.FINISHED) {
				mGetPhotoTask.cancel(true);
			}
			break;
		}
	}

	/**
	 * Static, and a new one is made on every fill; each message, whatever it holds, only redraws
	 * the adapter it was built with.
	 */
	private static class UIHandler extends Handler {

		private AllPhotoGridViewAdapter mAdapter = null;

		public UIHandler(AllPhotoGridViewAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.center, R.anim.right_slide_out);
		// Pairs with fillPhotoGrid in onResume: each resume starts a new task and each pause
		// cancels it.
		mGetPhotoTask.cancel(true);
	}

	/**
	 * An inner class rather than a static one, so it can call the activity's
	 * getphotoThumbnailPath.
	 */
	private class GetPhotoTask extends AsyncTask<Void, Void, Void> {

		private Context mContext = null;
		private AlbumObj mAlbum = null;
		private UIHandler mUIHandler = null;
		/**
		 * Photos found since the last refresh message; it is reset to 0 after each message.
		 */
		private int countFind = 0;

		private GetPhotoTask(Context context, AlbumObj obj, UIHandler han) {
			mContext = context;
			mAlbum = obj;
			mUIHandler = han;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, 
					MediaStore.Images.Media.BUCKET_ID, 
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, 
					MediaStore.Images.Media.DATE_TAKEN, 
					MediaStore.Images.Media.LATITUDE, 
					MediaStore.Images.Media.LONGITUDE, 
					MediaStore.Images.Media.DATA
			};
			String orderBy = MediaStore.Images.Media.DISPLAY_NAME;
			// The query has no selection, so every image on external storage is read and the loop
			// keeps only those in this album's bucket.
			Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy + " DESC");		
			if (cursor != null)
			{
				// A task cancelled in onPause stops here, so it adds nothing to the list the next
				// task fills.
				while (!isCancelled() && cursor.moveToNext()) 
				{
					int columnBId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int columnDisplay = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					int columnPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					long albumId = cursor.getLong( columnBId);
					if( albumId == mAlbum.id) ///the photo belongs to this album
					{
						int columnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
						int columnDate = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
						int columnLa = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
						int columnLong = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
						PhotoObj photo = new PhotoObj();
						photo.id = cursor.getLong(columnId);
						photo.name = cursor.getString(columnDisplay);
						photo.path = cursor.getString(columnPath);
						photo.dateTaken = cursor.getLong(columnDate);
						photo.latitude = cursor.getDouble(columnLa);
						photo.longtitude = cursor.getDouble(columnLong);
						// One extra thumbnail query is made for each matching photo, on this
						// worker thread.
						photo.thumbnailPath = getphotoThumbnailPath(photo.id);
						// Photos are added on the worker thread, and the grid sees them when a
						// UIHandler message triggers a redraw.
						mAlbum.photoList.add(photo);
						++countFind;
						if (countFind == FIND_COUNT_TO_UPDATE_UI) {
							Message msg = mUIHandler.obtainMessage();
							mUIHandler.sendMessage(msg);
							countFind = 0;
						}
					}
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Sends the last partial batch; when the count is an exact multiple of 25 the loop has
			// already sent it. A cancelled task gets onCancelled instead of this call, so no final
			// refresh follows a cancel.
			if (countFind > 0) {
				Message msg = mUIHandler.obtainMessage();
				mUIHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns the thumbnail path for an image id; when several rows match the last one read wins,
	 * and null comes back when none match or the query returns no cursor.
	 */
	private String getphotoThumbnailPath(long id) {
		String[] projection = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA };
		String url = null;
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				projection, "image_id=?", new String[] { String.valueOf(id) },null);
		if (cursor != null)
		{
			while (cursor.moveToNext()) 
			{
				int columnPath = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				url = cursor.getString(columnPath);
			}
			cursor.close();
		}
		return url;
	}
}
