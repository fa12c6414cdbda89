/*
 * Pages through a given list of photos with a counter and a check box, but checking or unchecking
 * never adds or removes entries; it clears or sets bRemoveFlag on the matching entry in the shared
 * StoreObject.ChoosePhotoList. A page's box starts checked only when a matching entry exists and
 * is not flagged for removal. The image comes from the local path when there is one, otherwise
 * from the photo's url, and containPhotoInList matches on the same key.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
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
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.ui.StoreObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class SingleSelectPhotoInParagraphAdapter extends PagerAdapter {
	private static final String LOG_TAG = "PhotoInParaAdapter";
	private LayoutInflater	mLayoutInflater = null;
	
	private List<PhotoObj> mPhotoObjList = null;
	
	private Context mContext = null;
	private ImageLoader mImageLoader = null;

	public SingleSelectPhotoInParagraphAdapter(Context context, List<PhotoObj> list) {
		mPhotoObjList = list;
		mContext = context;
		
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mPhotoObjList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View v = mLayoutInflater.inflate(R.layout.singlephotoitem, null);
		PhotoView photoView = (PhotoView) v.findViewById(R.id.singlephoto_photoview);
		TextView tvNum = (TextView)v.findViewById(R.id.singlephoto_tvnum);
		tvNum.setText((position+1) + " / " + mPhotoObjList.size());
		CheckBox cb = (CheckBox) v.findViewById(R.id.singlephoto_cb);	
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(LOG_TAG, "Check position:" + position);
				PhotoObj photo = mPhotoObjList.get(position);
				if(StoreObject.ChoosePhotoList == null) {
					StoreObject.ChoosePhotoList = new ArrayList<PhotoObj>();
				}
				// Checking and unchecking both look the photo up, and leave the list alone if no
				// entry matches.
				int pos = containPhotoInList(StoreObject.ChoosePhotoList, photo);
				// A photo absent from the shared list cannot be checked into it here; the toggle
				// then only changes the box itself.
				if(isChecked) {
					if (pos >= 0)
						StoreObject.ChoosePhotoList.get(pos).bRemoveFlag = false;
				} else {
					if (pos >= 0)
						StoreObject.ChoosePhotoList.get(pos).bRemoveFlag = true;
				}
				
				Log.i(LOG_TAG, 
						"StoreObject.ChoosePhotoList size: " + StoreObject.ChoosePhotoList.size());
			}
		});
		// With no shared list yet there is nothing to match, so idx is -1 and the box starts
		// unchecked.
		int idx = StoreObject.ChoosePhotoList == null ? -1
				: containPhotoInList(StoreObject.ChoosePhotoList, mPhotoObjList.get(position));
		if(idx >= 0) {
			// An entry unchecked earlier keeps bRemoveFlag true, so its page reopens unchecked.
			if(!StoreObject.ChoosePhotoList.get(idx).bRemoveFlag){
				cb.setChecked(true);
			}else {
				cb.setChecked(false);
			}
		}
		else {
			cb.setChecked(false);
		}
		
		String photo_path = "file://";
		//remote url or local url
		if(mPhotoObjList.get(position).path != null 
				&& !mPhotoObjList.get(position).path.isEmpty()) {
			photo_path += mPhotoObjList.get(position).path;
		}
		else {
			photo_path = mPhotoObjList.get(position).url;
		}
		
		ImageLoader.getInstance().displayImage(photo_path, photoView);
		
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
	 * Returns the index of the first match or -1; the key is chosen from the searched photo, not
	 * from the list entries.
	 */
	private int containPhotoInList(List<PhotoObj> list, PhotoObj photo){
		for(int i = 0; i < list.size(); i++) {
			// A remote photo without a local path is matched by its url, as the page shows it.
			if (photo.path != null && !photo.path.isEmpty() ? photo.path.equals(list.get(i).path)
					: photo.url.equals(list.get(i).url))
				return i;
		}
		return -1;
	}
}
