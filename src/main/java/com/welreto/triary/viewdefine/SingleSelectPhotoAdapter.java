/*
 * Shows an album's photos one per ViewPager page, each with a "position / total" counter and a
 * check box that adds or removes that photo in the shared StoreObject.ChoosePhotoList.
 * instantiateItem inflates a page, restores the box from the shared list, attaches the listener
 * and loads the image from the photo's local path. containPhotoInList matches photos by path, so
 * two PhotoObj instances with the same path count as one, and the shared list is created on the
 * first toggle if it is still null.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.ui.StoreObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class SingleSelectPhotoAdapter extends PagerAdapter {
	private static final String LOG_TAG = "SingleSelectPhotoAdapter";
	private LayoutInflater	mLayoutInflater = null;
	
	private AlbumObj mAlbumObj = null;
	
	private Context mContext = null;
	private ImageLoader mImageLoader = null;

	public SingleSelectPhotoAdapter(Context context, AlbumObj albumObj) {
		mAlbumObj = albumObj;
		mContext = context;
		
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mAlbumObj.photoList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View v = mLayoutInflater.inflate(R.layout.singlephotoitem, null);
		PhotoView photoView = (PhotoView) v.findViewById(R.id.singlephoto_photoview);
		TextView tvNum = (TextView)v.findViewById(R.id.singlephoto_tvnum);
		// Positions are zero-based, so the first of twelve photos reads "1 / 12".
		tvNum.setText((position+1) + " / " + mAlbumObj.photoList.size());
		CheckBox cb = (CheckBox) v.findViewById(R.id.singlephoto_cb);	
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(LOG_TAG, "Check position:" + position);
				PhotoObj photo = mAlbumObj.photoList.get(position);
				if(StoreObject.ChoosePhotoList == null)
					StoreObject.ChoosePhotoList = new ArrayList<PhotoObj>();
				if(isChecked) {
					// Checking adds the photo only when no entry with the same path exists, so
					// repeated checks never duplicate it; unchecking removes only the first match
					// found.
					if (containPhotoInList(StoreObject.ChoosePhotoList, photo) == -1) {
						Log.i(LOG_TAG, "Check photo path: " + photo.path);
						StoreObject.ChoosePhotoList.add(photo);
					}
				} else {
					int pos = containPhotoInList(StoreObject.ChoosePhotoList, photo);
					if (pos != -1)
						StoreObject.ChoosePhotoList.remove(pos);
				}
				
				Log.i(LOG_TAG, 
						"StoreObject.ChoosePhotoList size: " + StoreObject.ChoosePhotoList.size());
			}
		});
		// The listener is attached before this, so setChecked may call it; it then finds the list
		// already in that state and changes nothing.
		if(StoreObject.ChoosePhotoList != null) {
			int pos = containPhotoInList(
					StoreObject.ChoosePhotoList,
					mAlbumObj.photoList.get(position));
			if (pos >= 0)
				cb.setChecked(true);
			else
				cb.setChecked(false);
		}
		else {
			cb.setChecked(false);
		}

		String filePath = mAlbumObj.photoList.get(position).path;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		photoView.setImageBitmap(bitmap);
		
		Log.i(LOG_TAG, "file://" + filePath);
		ImageLoader.getInstance().displayImage("file://" + filePath, photoView);
		
		((ViewPager) container).addView(v);
		
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	/**
	 * Linear scan returning the first index whose path equals the photo's path, or -1; the
	 * searched photo's path must be non-null.
	 */
	private int containPhotoInList(List<PhotoObj> list, PhotoObj photo){
		for(int i = 0; i < list.size(); i++) {
			if (photo.path.equals(list.get(i).path)) 
				return i;
		}
		return -1;
	}
}
